/*
 * Shows a list of messages one at a time as HTML. A JavaFX WebView is embedded in the SWT dialog
 * through an FXCanvas, with Back and Next buttons, an "n/total" label and OK. createDialogArea
 * builds the canvas and label first; createButtonsForButtonBar then makes the buttons and calls
 * showMessage, which needs the label, buttons and browser to exist. Each showMessage schedules
 * readTimer on the SWT display. When it fires, it marks the message active at that moment as read
 * and, given a controller, merges it through MessageDao. Mailto links and links with target _blank
 * go to the system browser through AWT Desktop.
 */
package com.zennofen.gui.message;

import com.zennofen.controller.Controller;
import com.zennofen.dao.MessageDao;
import com.zennofen.domain.Message;
import com.zennofen.gui.Messages;
import com.zennofen.icons.Icons;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swt.FXCanvas;
import javafx.scene.Scene;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

/**
 * Dialog showing a list of messages as HTML in an embedded JavaFX web view.
 */
public final class CustomMessageDialog extends Dialog
{
	/**
	 * Keeps the JavaFX runtime alive after its last window closes, so later dialogs can embed
	 * JavaFX again; any exception here is ignored.
	 */
	static
	{
		try {
			Platform.setImplicitExit(false);
		} catch (final Exception ex) {
		}
	}

	/**
	 * Delay in milliseconds: 5 * 1000 means a message must be displayed for 5 seconds before it
	 * counts as read.
	 */
	protected static final int markReadDelay = 5 * 1000;
	
	private List<Message> messages;
	/**
	 * Zero-based index into messages of the message on screen.
	 */
	private int messageID = 0;
	private Button prevButton = null;
	private Button nextButton = null;
	Message activeMessage = null;
	/**
	 * The same Runnable is scheduled for every message; it reads activeMessage when it runs, not
	 * when it is scheduled.
	 */
	final Runnable readTimer;

	/**
	 * Constructor.
	 * 
	 * @param parentShell Parent shell
	 * @param messages the list of messages
	 * @param controller if not null, messages flagged as read are saved through the MessageDao
	 */
	public CustomMessageDialog(final Shell parentShell, List<Message> messages, Controller controller)
	{
		super(parentShell);
		setShellStyle(SWT.SHELL_TRIM | SWT.BORDER);
			
		this.messages = messages;

		readTimer = new Runnable() {
			@Override
			public void run() {
				// Messages already read are skipped, so the DAO merge happens only on the first
				// change to read.
				if ((null != activeMessage) && !activeMessage.isMsgRead()) {
					activeMessage.setMsgRead(true);
					
					// With a null controller the read flag changes only in memory.
					if (null != controller) {
						MessageDao messageDao = controller.getInjector().getInstance(MessageDao.class);
						messageDao.merge(activeMessage);
					}
				}
			}
		};
	}

	/**
	 * Region wrapping a WebView, whose preferred size is bound to the region's on each load so
	 * that the view fills it.
	 */
	protected class Browser extends Region
	{
		final WebView webView = new WebView();
		final WebEngine webEngine = webView.getEngine();

		public Browser()
		{
			getChildren().add(webView);
		}

		public void loadContent(String content)
		{
			webEngine.loadContent(content);
			webView.setMaxHeight(Double.MAX_VALUE);
			webView.setMaxWidth(Double.MAX_VALUE);
			webView.prefWidthProperty().bind(prefWidthProperty());
			webView.prefHeightProperty().bind(prefHeightProperty());
		}
		
		public WebEngine getEngine() {
			return webEngine;
		}
	}
	
	private FXCanvas fxCanvas;
	void addBrowser(Composite parent)
	{
		// The size hints are ignored; after the window is sized to the scene, the scene's width
		// and height become the canvas's preferred size.
		fxCanvas = new FXCanvas(parent, SWT.NONE) {
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				getScene().getWindow().sizeToScene();
				int width = (int)getScene().getWidth();
				int height = (int)getScene().getHeight();
				return new Point(width, height);
			}
		};

		browser = new Browser();
		// Links can only be hooked once a load has SUCCEEDED, because only then does the engine
		// have a document; each new load hooks its links again.
		browser.getEngine().getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
			 @Override public void changed(ObservableValue observable, Worker.State oldState, Worker.State newState) {
				 if (newState == Worker.State.SUCCEEDED) {
					 //Register a listener on all <a> elements
					 Document document = browser.getEngine().getDocument();
					 NodeList nodeList = document.getElementsByTagName("a");
					 for (int i = 0; i < nodeList.getLength(); i++) {
						 Node node = nodeList.item(i);
						 EventTarget eventTarget = (EventTarget) node;
						 eventTarget.addEventListener("click", new EventListener() {
							 @Override
							 public void handleEvent(Event evt) {
								 EventTarget target = evt.getCurrentTarget();
								 final HTMLAnchorElement anchorElement = (HTMLAnchorElement) target;
								 String tgtAttr = anchorElement.getAttribute("target");
								 // Only mailto links and target _blank links (case-insensitive),
								 // and only where Desktop is supported, are diverted; other links
								 // navigate inside the web view.
								 if ((anchorElement.getHref().startsWith("mailto:") || StringUtils.equalsIgnoreCase("_blank", tgtAttr)) 
										 && Desktop.isDesktopSupported()) {
									 // Stops the web view from following the link itself.
									 evt.preventDefault();
									 // The browse call is handed to the SWT UI thread rather than
									 // run inside the JavaFX event handler.
									 Display.getDefault().asyncExec(new Runnable() {
										 @Override
										 public void run() {
											 try {
												Desktop.getDesktop().browse(new URI(anchorElement.getHref()));
											} catch (IOException | URISyntaxException e) {
												// the link is silently not opened
 											}
										 }
									 });
								 }
							 }
						 }, false);						 
					 }
				 }
			 }
		 });
		
		//Figure out sizing for the dialog
		VBox root = new VBox();
		root.getChildren().add(browser);
		root.setMaxHeight(Double.MAX_VALUE);
		root.setMaxWidth(Double.MAX_VALUE);
		browser.setMaxWidth(Double.MAX_VALUE);
		browser.setMaxHeight(Double.MAX_VALUE);
		VBox.setVgrow(browser, Priority.ALWAYS);
		
		// Sizes chain down: the scene's size drives root's preferred size, root drives the
		// browser's, and the browser drives its WebView's.
		browser.prefWidthProperty().bind(root.prefWidthProperty());
		browser.prefHeightProperty().bind(root.prefHeightProperty());

		Scene scene = new Scene(root);

		root.prefWidthProperty().bind(scene.widthProperty());
		root.prefHeightProperty().bind(scene.heightProperty());

		fxCanvas.setScene(scene);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		fxCanvas.setLayoutData(gd);
		
		
	}

	private Label nrMsgLabel;

	private Button okButton;
	private Browser browser;
	
	/**
	 * Create the dialog area.
	 */
	@Override
	protected Control createDialogArea(final Composite parent)
	{
		final Composite container = (Composite) super.createDialogArea(parent);
		getShell().setImages(new Image[] {Icons.zennofen_icon16, Icons.zennofen_icon32});
		//Create an embedded browser
		
		Composite composite = new Composite(container, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// Initial size of the browser area in pixels, 810 by 610; the grid data still lets it grow
		// with the dialog.
		gd.widthHint = 810;
		gd.heightHint = 610;

		composite.setLayoutData(gd);
		composite.setLayout(new GridLayout(1, false));
		addBrowser(composite);
		
		nrMsgLabel = new Label(container, SWT.NONE);
		nrMsgLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		nrMsgLabel.setAlignment(SWT.CENTER);
		// Placeholder, replaced with "n/total" by the first showMessage call.
		nrMsgLabel.setText("XXXXXXXXXXX");  //$NON-NLS-1$

		return container;
	}

	/**
	 * Close the dialog.
	 */
	@Override
	public void okPressed()
	{
		close();
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent)
	{
		// The button bar is right-aligned and gets a new grid layout to hold Back, Next and OK.
		parent.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		parent.setLayout(new GridLayout(3, false));
		
		prevButton = new Button(parent, SWT.NONE);
		prevButton.setText(IDialogConstants.BACK_LABEL);
		prevButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent event)
			{
				// On the first message Back does nothing, besides being disabled.
				if (messageID > 0)
				{
					showMessage(messageID - 1);
				}
			}
		});

		nextButton = new Button(parent, SWT.NONE);
		nextButton.setText(IDialogConstants.NEXT_LABEL);
		nextButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent event)
			{
				// showMessage disables Next on the last message, which keeps the index passed
				// below within the list.
				if (messageID < messages.size())
				{
					showMessage(messageID + 1);
				}
			}
		});

		
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);

		getShell().setText(Messages.CustomMessageDialog_title);

		nextButton.setFocus();

		// The first message can only be shown here, once the buttons that showMessage enables and
		// disables exist.
		showMessage(messageID);
	}

	/**
	 * messages must hold at least one entry, because get would throw on an empty list. For
	 * example, with 3 messages, id 0 disables Back and shows "1/3"; id 2 disables Next, focuses OK
	 * and shows "3/3". A single message disables both buttons.
	 */
	private void showMessage(final int id)
	{
		messageID = id;

		if (messageID == 0) {
			prevButton.setEnabled(false);
			nextButton.setFocus();
		} else {
			prevButton.setEnabled(true);
		}
		
		if (messageID+1 == messages.size())
		{
			nextButton.setEnabled(false);
			okButton.setFocus();
		} else {
			nextButton.setEnabled(true);
		}

		activeMessage = messages.get(messageID);

		nrMsgLabel.setText(Integer.toString(messageID + 1) + "/" + messages.size());
		
		// Starts the 5-second read countdown for the message just shown.
		getShell().getDisplay().timerExec(markReadDelay, readTimer);
		
		// The content is chosen by the default locale's language code, such as "en".
		browser.loadContent(activeMessage.getLocalizedMessage(Locale.getDefault().getLanguage()));
	}
	
	public Browser getBrowser() {
		return browser;
	}
}

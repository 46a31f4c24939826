/*
 * Composite that lists message views in a DomainObjectTableViewer fed by the given list provider.
 * Its dialog provider builds, for a row, a CustomMessageDialog holding only that row's message.
 * The controller is passed on, so the dialog can store the read flag through MessageDao. The
 * viewer's default double-click listener is also registered. getMessageDao resolves MessageDao
 * from the controller's injector on each call.
 */
package com.zennofen.gui.message;

import com.zennofen.controller.Controller;
import com.zennofen.dao.GenericDao;
import com.zennofen.dao.MessageDao;
import com.zennofen.domain.Message;
import com.zennofen.gui.AutoPackingDialog;
import com.zennofen.gui.domainobject.DialogProvider;
import com.zennofen.gui.domainobject.DomainObjectTableViewer;
import com.zennofen.listprovider.DomainObjectListProvider;
import com.zennofen.views.MessageView;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public final class CustomMessages extends Composite
{
	private DomainObjectTableViewer<MessageView> viewer;
	private Controller controller;

	public CustomMessages(Composite parent, int style, Controller controller, DomainObjectListProvider<MessageView> listProvider)
	{
		super(parent, style);
		setLayout(new GridLayout(1, false));
		
		this.controller = controller;

		viewer = new DomainObjectTableViewer<MessageView>(this, SWT.NONE, listProvider, MessageView.class, controller, null);
		
		final GridData gd = AutoPackingDialog.getDefaultGridData();
		viewer.setLayoutData(gd);

	    viewer.setDialogProvider(new DialogProvider<MessageView>()
		{
			@Override
			public Dialog getDialog(final Shell shell, final MessageView object, Controller controller)
			{
				// The controller argument is ignored; the one stored in the constructor is used
				// instead.
				return getDomainObjectViewerDialog(shell, object);
			}
		});

	    viewer.addDefaultDoubleClickListener();
	}
	
	protected Dialog getDomainObjectViewerDialog(final Shell shell, final MessageView object)
	{
		// A one-element list makes the dialog show "1/1" with Back and Next both disabled.
		ArrayList<Message> singleMessage = new ArrayList<Message>();
		singleMessage.add(object.getMessage());
		return new CustomMessageDialog(shell, singleMessage, controller);
	}

	public GenericDao<Message> getMessageDao()
	{
		return controller.getInjector().getInstance(MessageDao.class);
	}
}

/*
 * Builds the SWT form for choosing, creating, saving and deleting import profiles and for editing
 * the working profile's date format, separators and per-property text mappings. The form holds one
 * working profile in the profileValue observable. Every widget binding observes a detail of that
 * value, so replacing the value re-targets all fields at once. The profile combo lists the
 * profiles from the list provider, and refresh() reloads it after each save, create or delete.
 * Choosing a profile in the combo, or deleting one, goes through clearAndSetValue to swap the
 * working profile and refill the mapping texts.
 */
package com.zennofen.gui;

import com.zennofen.controller.Controller;
import com.zennofen.dao.ApplicationSettingsDao;
import com.zennofen.domain.ImportProfile;
import com.zennofen.gui.domainobject.DomainObjectProperties;
import com.zennofen.importer.FileTypeDetector;
import com.zennofen.listprovider.DomainObjectListProvider;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.typed.BeanProperties;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.typed.ViewerProperties;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExportProfileViewer<T extends ImportProfile> extends Composite {

	private final Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * The single source for every binding; setValue here switches which bean all fields read and
	 * write.
	 */
	private final WritableValue<ImportProfile> profileValue = new WritableValue<ImportProfile>();
	private DataBindingContext bindingContext;
	private final Group grpProfile;
	private final Group grpMappings;
	private final DomainObjectListProvider<T> allProfiles;
	private final Class<? extends ImportProfile> clazz;
	private ComboViewer allProfilesViewer;
	/**
	 * Maps a bean property name to the mapping text that edits it; filled in the constructor and
	 * walked by clearAndSetValue.
	 */
	private Map<String, Text> allTexts = new HashMap<String, Text>();
	private Text textName;
	private List<T> currentProfiles;
	private final Controller controller;
	private String defaultDecimalSeparator;
	private String defaultSeparator;
	private Group grpFormat;
	/**
	 * Values shown in the field-separator combo; they must equal the profile's stored separator
	 * strings for the initial selection to match.
	 */
	private final String [] separators = new String [] {",", ".", ";", "\t", "|"};
	private final String [] decimalSeparators = new String [] {",", "."};
	private ComboViewer fieldSepView;
	private ComboViewer decimalSepView;

	
	private static final String separatorProperty = "separator";
	private static final String decimalSeparatorProperty = "decimalSeparator";
	
	/**
	 * Lower-cases inserted text as it is typed or pasted, so typing "DD.MM.YYYY" into the date
	 * format field stores "dd.mm.yyyy".
	 */
	private class LowerCaseVerifyListener implements VerifyListener {

		@Override
		public void verifyText(final VerifyEvent event) {
			if(event.text != null) {
				event.text = event.text.toLowerCase();
			}
		}
		
	}
	
	/**
	 * Removes every comma from inserted text, so pasting "a,b" into a mapping field inserts "ab";
	 * mapping values can never contain a comma.
	 */
	private class NoCommaVerifyListener implements VerifyListener {

		@Override
		public void verifyText(final VerifyEvent event) {
			if(event.text != null) {
				event.text = event.text.replaceAll(",", "");
			}
		}
		
	}
	
	public ExportProfileViewer(final Composite parent, final int style, final T profile, final DomainObjectListProvider<T> allProfiles, 
			final Class<T> clazz, final Controller controller) {
		this(parent, style, profile, allProfiles, clazz, controller, new FileTypeDetector.None());
	}
	
	public ExportProfileViewer(final Composite parent, final int style, T profile, final DomainObjectListProvider<T> allProfiles, 
			final Class<T> clazz, final Controller controller, final FileTypeDetector fileTypeDetector) {
		
		super(parent, style);
		
		this.allProfiles = allProfiles;
		this.clazz = clazz;
		this.controller = controller;
		
		defaultSeparator = ",";
		// The decimal separator defaults to the one in the JVM's default locale, for example ","
		// for German and "." for English.
		final DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
		final DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
		final char sep = symbols.getDecimalSeparator();
		defaultDecimalSeparator = Character.toString(sep);
		
		T tmpProfile = null;
		
		try {
			// With no profile given, a fresh instance of clazz is made by its no-argument
			// constructor and given the default date format and separators; it is not persisted.
			if(profile == null) {
				tmpProfile = clazz.getDeclaredConstructor().newInstance();
				tmpProfile.setDateFormat(ImportProfile.defaultDateFormat);
				tmpProfile.setSeparator(defaultSeparator);
				tmpProfile.setDecimalSeparator(defaultDecimalSeparator);
			}
			else {
				tmpProfile = profile;
			}
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			// instantiation failure is ignored
		}
		
		profile = tmpProfile;
		
		profileValue.setValue(profile);
		
		// The binding context has to exist before addProfileGroup, which binds the name field
		// through it.
		bindingContext = new DataBindingContext();
		
		setLayout(new GridLayout(1, false));
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		grpProfile = new Group(this, SWT.NONE);
		grpProfile.setText(Messages.ImportProfileViewer_importProfile);
		grpProfile.setLayout(new GridLayout(1, false));
		grpProfile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpProfile.setVisible(true);
		
		addProfileGroup();
		
		// grpFormat and grpMappings are created before their children so the vertical order is
		// profile, format, an empty spacer label, then mappings; the format widgets are added to
		// grpFormat further down.
		grpFormat = new Group(this, SWT.NONE);
		grpFormat.setText(Messages.ImportProfileViewer_inputFormat);
		grpFormat.setLayout(new GridLayout(2, false));
		grpFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpFormat.setVisible(true);
		
		@SuppressWarnings("unused") final Label lblEmpty = new Label(this, SWT.NONE);
		
		grpMappings = new Group(this, SWT.NONE);
		grpMappings.setText(Messages.ImportProfileViewer_columnTranslations);
		grpMappings.setLayout(new GridLayout(4, false));
		grpMappings.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpMappings.setVisible(true);
		
		final Label lblDateHint = new Label(grpFormat, SWT.NONE);
		lblDateHint.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		lblDateHint.setText(Messages.ImportProfileViewer_dateExamples);
		
		final Label lblDateFormat = new Label(grpFormat, SWT.NONE);
		lblDateFormat.setAlignment(SWT.RIGHT);
		lblDateFormat.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDateFormat.setText(Messages.ImportProfileViewer_dateFormat_text);
		
		final Text textDateFormat = new Text(grpFormat, SWT.BORDER);
		textDateFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textDateFormat.addVerifyListener(new LowerCaseVerifyListener());
		textDateFormat.setData("org.eclipse.swtbot.widget.key", Messages.ImportProfileViewer_dateFormat_text);
		
		// Binds the date format text to the working profile's dateFormat property on each
		// modification.
		bindingContext.bindValue(WidgetProperties.text(SWT.Modify).observe(textDateFormat),
				BeanProperties.value("dateFormat").observeDetail(profileValue));
		
		SepField retval = addSeparatorFields(Messages.ImportProfileViewer_separator_text, separators, 
				separatorProperty);
		
		fieldSepView = retval.viewer;
		// Preselects the profile's current separator; the match is by equals against the
		// separators array.
		fieldSepView.setSelection(new StructuredSelection(profile.getSeparator()));
		
		retval = addSeparatorFields(Messages.ImportProfileViewer_decimalSeparator_text, decimalSeparators, 
				decimalSeparatorProperty);
		
		decimalSepView = retval.viewer;
		decimalSepView.setSelection(new StructuredSelection(profile.getDecimalSeparator()));
		
		final List<DomainObjectProperties<T>> props = new ArrayList<DomainObjectProperties<T>>();
		// BeanGui fills props with the profile properties to offer, and each one becomes a label,
		// a text field and a binding in the four-column mappings group.
		final BeanGui<T> bg = new BeanGui<T>(controller.getFeatureManager());
		bg.getDomainObjectProperties(profile, props);
		
		for(final DomainObjectProperties<T> p : props) {
			final Label lblProperty = new Label(grpMappings, SWT.NONE);
			lblProperty.setAlignment(SWT.RIGHT);
			lblProperty.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			final String lblText = Messages.getTranslation(clazz, p.property);
			lblProperty.setText(lblText);
			
			final Text text = new Text(grpMappings, SWT.BORDER);
			text.addVerifyListener(new NoCommaVerifyListener());
			text.setData("org.eclipse.swtbot.widget.key", lblText);
			allTexts.put(p.property, text);
			// Whether hints are added is read from the application settings once per property row.
			final ApplicationSettingsDao applicationSettingsDao = controller.getInjector().getInstance(ApplicationSettingsDao.class);
			if (applicationSettingsDao.getApplicationSettings().isShowHints()){
				GuiUtils.addHintToGroup(grpMappings, text, bg, p);
			}
			final GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			// A fixed width hint keeps the mapping text fields from shrinking to their empty
			// preferred width.
			gd.widthHint = 150;
			text.setLayoutData(gd);
			
			final IObservableValue<String> widgetValue = WidgetProperties.text(SWT.Modify).observe(text);
			// observeDetail follows profileValue, so this text edits property p.property on
			// whichever profile is current.
			final IObservableValue<Object> beanValue = BeanProperties.value(p.property).observeDetail(profileValue);
			
			bindingContext.bindValue(widgetValue, beanValue);
		}
		

	}

	
	
	
	/**
	 * Builds the profile row in a six-column grid: the profile combo, name label, name text and
	 * New, Save and Remove buttons. It wires their listeners and loads the list.
	 */
	private void addProfileGroup() {
		
		final Composite composite = new Composite(grpProfile, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite.setLayout(new GridLayout(6, false));
		
		allProfilesViewer = new ComboViewer(composite, SWT.READ_ONLY);
		
		final Combo combo = allProfilesViewer.getCombo();
		final GridData gd = new GridData();
		gd.widthHint = 100;
		combo.setLayoutData(gd);
		
		final Label name = new Label(composite, SWT.NONE);
		name.setAlignment(SWT.RIGHT);
		name.setText(Messages.ImportProfileViewer_name);
		
		textName = new Text(composite, SWT.BORDER);
		
		bindingContext.bindValue(WidgetProperties.text(SWT.Modify).observe(textName),
				BeanProperties.value("importProfileName").observeDetail(profileValue));
		
		
		final Button btnNewProfile = new Button(composite, SWT.NONE);
		btnNewProfile.setText(com.zennofen.gui.Messages.ImportProfileViewer_new);
		
		
		
		
		final Button btnSave = new Button(composite, SWT.NONE);
		btnSave.setText(Messages.ImportProfileViewer_saveProfile);
		
		final Button btnDeleteProfile = new Button(composite, SWT.NONE);
		btnDeleteProfile.setText(com.zennofen.gui.Messages.ImportProfileViewer_remove);
		
		
		btnDeleteProfile.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent arg0) {
				
				// Uses the combo's selection, not the working profile, so the profile to delete
				// must be picked in the combo.
				final IStructuredSelection sel = (IStructuredSelection) allProfilesViewer.getSelection();
				
				if(sel == null) {
					showError();
					return;
				}
				
				final ImportProfile prof = (ImportProfile) sel.getFirstElement();
				
				if(prof == null) {
					showError();
					return;
				}
				
				if(!MessageDialog.openQuestion(
						getShell(), 
						Messages.ImportProfileViewer_confirmRemove_title, 
						Messages.ImportProfileViewer_confirmRemove_text)) {
					return;
				}
				
				// A failed removal is logged and reported, but the list is still refreshed and the
				// form cleared below.
				try {
					controller.getImportProfileDao().removeGeneric(prof);
				} catch (final Exception e) {
					log.error("Error removing object", e);
					controller.getErrorMessageHandler().showRemoveError();
				}
				refresh();
				// Clearing to null detaches every binding so the fields no longer edit the profile
				// that was just removed.
				clearAndSetValue(null);
			}

			private void showError() {
				MessageDialog.openWarning(getShell(), Messages.ImportProfileViewer_selectProfile_title, 
						Messages.ImportProfileViewer_selectProfile_text);
			}
			
		});
		
		btnSave.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(final SelectionEvent arg0) {
				ImportProfile prof = profileValue.getValue();
				
				// merge returns the stored instance, which replaces the working profile so later
				// edits apply to it. It is then selected after the list reloads.
				prof = controller.getImportProfileDao().merge(prof);
				
				profileValue.setValue(prof);
				refresh();
				allProfilesViewer.setSelection(new StructuredSelection(prof));
			}
		});
		
		btnNewProfile.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(final SelectionEvent arg0) {
				
				// New profiles always get the same translated name, so a second New is refused
				// until the first one is renamed.
				final String newName = Messages.ImportProfileViewer_newProfile;
				
				if(controller.getImportProfileDao().getByName(newName) != null) {
					final MessageDialog dialog = new MessageDialog(getShell(), 
							Messages.ImportProfileViewer_profileExists_title, 
							null, 
							NLS.bind(Messages.ImportProfileViewer_profileExists_text, newName), MessageDialog.ERROR, 
							new String[] {
									Messages.ImportProfileViewer_close
							}, 0);
					
					dialog.open();
					return;
				}
				
				try {
					final ImportProfile profile = clazz.getDeclaredConstructor().newInstance();
					profile.setImportProfileName(Messages.ImportProfileViewer_newProfile);
					profile.setSeparator(defaultSeparator);
					profile.setDecimalSeparator(defaultDecimalSeparator);
					profile.setDateFormat(ImportProfile.defaultDateFormat);
					
					// The new profile is persisted at once with default separators and date
					// format, then becomes the working profile; the combo selection is not
					// changed.
					controller.getImportProfileDao().persist(profile);
					refresh();
					profileValue.setValue(profile);
				} catch (InstantiationException | IllegalAccessException | NoSuchMethodException
						| InvocationTargetException ex) {
					controller.getErrorMessageHandler().showAddError();
				}
			}
		});
		
		// ObservableListContentProvider needs an observable list as input, which is why refresh()
		// wraps the provider's list in a WritableList.
		allProfilesViewer.setContentProvider(new ObservableListContentProvider());
		allProfilesViewer.setLabelProvider(new LabelProvider() {
			
			@Override
			public String getText(final Object element) {
				final ImportProfile prof = (ImportProfile) element;
				return prof.getImportProfileName();
			}
		});
		
		combo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(final SelectionEvent arg0) {
				final IStructuredSelection selection = (IStructuredSelection) allProfilesViewer.getSelection();
				// A selection with no element is ignored, so the working profile stays unchanged.
				final ImportProfile prof = (ImportProfile) selection.getFirstElement();
				
				if(prof == null) {
					return;
				}
				
				clearAndSetValue(prof);
			}
		});
		
		// Fills the combo once the content and label providers are set.
		refresh();
	}
	

	
	public Text getTextName() {
		return textName;
	}

	private void refresh() {
		currentProfiles = allProfiles.getList();
		// Each call re-reads the list from the provider and replaces the combo input with a new
		// WritableList typed to clazz.
		allProfilesViewer.setInput(new WritableList(currentProfiles, clazz));
	}

	public ComboViewer getAllProfilesViewer() {
		return allProfilesViewer;
	}
	


	public Text getTextByProperty(final String property) {
		return allTexts.get(property);
	}

	
	/**
	 * Sets the value to null first, so every binding lets go of the old bean before the new one is
	 * attached. clearSelection only removes the text highlight and keeps the text. With a non-null
	 * profile, each mapping text is then filled from its property read as a string by BeanUtils; a
	 * property that reads as null or cannot be read leaves that text as it was.
	 */
	private void clearAndSetValue(final ImportProfile prof) {
		profileValue.setValue(null);
		
		for(final Text c : allTexts.values()) {
			c.clearSelection();
		}
		
		profileValue.setValue(prof);
		
		if(prof == null) {
			return;
		}
		
		for(final String prop : allTexts.keySet()) {
			final Text c = allTexts.get(prop);
			
			try {
				final String s = BeanUtils.getProperty(prof, prop);
				
				if(s != null) {
					c.setText(s);
				}
			} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
				// unreadable property leaves the text unchanged
			}
		}
		
	}


	public T getImportProfile() {
		// Unchecked cast back to T; the value is either the profile built in the constructor, a
		// merged or new instance, or null after a delete.
		return (T) profileValue.getValue();
	}



	/**
	 * Shows the translated name for period, comma, semicolon and tab; any other value, such as
	 * "|", is shown as the raw string.
	 */
	private class PunctuationLabelProvider extends LabelProvider {
		
		@Override
		public String getText(final Object element) {
			final String s = (String) element;
			
			if(s.equals(".")) {
				return Messages.Punctuation_Period_Text;
			}
			
			if(s.equals(",")) {
				return Messages.Punctuation_Comma_Text;
			}
			
			if(s.equals(";")) {
				return Messages.Punctuation_Semicolon_Text;
			}
			
			if(s.equals("\t")) {
				return Messages.Punctuation_Tab_Text;
			}
			
			return s.toString();
		}
	}
	
	/**
	 * Holder that lets addSeparatorFields hand its combo viewer back to the constructor.
	 */
	private static class SepField {
		public ComboViewer viewer;
	}
	
	/**
	 * Adds a right-aligned label and a read-only combo as one row of the two-column format group.
	 * The combo lists the given values, and its single selection is bound to the named property of
	 * the working profile. For example, the property "separator" is read and written through the
	 * profile's getSeparator and setSeparator.
	 */
	private SepField addSeparatorFields(final String label, final String [] input, final String property) {
		
		
		final Label lblSeparator = new Label(grpFormat, SWT.NONE);
		lblSeparator.setAlignment(SWT.RIGHT);
		lblSeparator.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSeparator.setText(label);
		
		final ComboViewer comboSeparator = new ComboViewer(grpFormat, SWT.READ_ONLY);
		comboSeparator.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		comboSeparator.setContentProvider(ArrayContentProvider.getInstance());
		
		comboSeparator.setInput(input);
		comboSeparator.setLabelProvider(new PunctuationLabelProvider());
		
		final IObservableValue<String> widgetSeparatorValue = ViewerProperties.<ComboViewer, String>singleSelection().observe(comboSeparator);
		final IObservableValue<Object> beanSeparatorValue = BeanProperties.value(property).observeDetail(profileValue);
		
		bindingContext.bindValue(widgetSeparatorValue, beanSeparatorValue);
		
		final SepField retval = new SepField();
		retval.viewer = comboSeparator;
		return retval;
	}

}

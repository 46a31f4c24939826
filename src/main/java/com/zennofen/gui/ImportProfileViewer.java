/*
 * An SWT composite for choosing, editing, saving and removing import profiles, and for mapping the
 * column headers of a chosen import file onto profile properties. setFile stores the file and runs
 * findBestProfile, which calls reload(true) to detect the file type and fill headerList, then
 * selects the DAO's best match among the current profiles. reload recognises spreadsheets and .xml
 * by extension; any other file goes through a fixed chain of parsers, with CSV as the last
 * fallback, and only the groups that fit the detected type are shown. Every input widget is bound
 * through one DataBindingContext to detail properties of profileValue, so replacing that value
 * points all bindings at another profile. init must run once after construction, before setFile or
 * any other method that touches widgets.
 */
package com.zennofen.gui;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.collect.Ordering;
import com.google.common.io.Files;
import com.zennofen.btl91.Btl91Parser;
import com.zennofen.cbi.CBIBONParser;
import com.zennofen.cbi.CBIRIDParser;
import com.zennofen.ciri.CiriDOM128Parser;
import com.zennofen.ciri.CiriFBF128Parser;
import com.zennofen.ciri.CiriVME128Parser;
import com.zennofen.clieop.ClieopParser;
import com.zennofen.clieop.ClieopParserEventHandlerAdapter;
import com.zennofen.controller.Controller;
import com.zennofen.dao.ApplicationSettingsDao;
import com.zennofen.domain.ImportProfile;
import com.zennofen.dta.DTAParser;
import com.zennofen.dta.DTAParserEventHandlerAdapter;
import com.zennofen.dta_ch.DTACHParser;
import com.zennofen.gui.domainobject.DomainObjectProperties;
import com.zennofen.importer.CloseableParser;
import com.zennofen.importer.CsvImporter;
import com.zennofen.importer.FileTypeDetector;
import com.zennofen.importer.ImportFileType;
import com.zennofen.listprovider.DomainObjectListProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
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
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the concrete profile type; clazz is used to create new profiles reflectively and to look up
 * translated property labels.
 */
public class ImportProfileViewer<T extends ImportProfile> extends Composite {
	private static Logger log = LoggerFactory.getLogger(ImportProfileViewer.class);

	/**
	 * Header names of the current file, sorted naturally. reload replaces this reference with a
	 * sorted copy, so the mapping combos do not see the new list until reload resets their input
	 * at its end.
	 */
	private List<String> headerList = new ArrayList<String>();
	/**
	 * The profile being edited. All bindings observe detail properties of this value, so setting a
	 * new profile here makes every bound widget read from and write to that profile.
	 */
	private final WritableValue<ImportProfile> profileValue = new WritableValue<>();
	private DataBindingContext bindingContext;

	private Group grpProfile;

	private Group grpFormat;

	private Group grpMappings;
	private DomainObjectListProvider<T> allProfiles;

	private T profile;
	private final Class<? extends ImportProfile> clazz;
	private ComboViewer allProfilesViewer;
	/**
	 * Holds the mapping combos plus the two separator combos, keyed by property name;
	 * clearAndSetValue fills every entry from a loaded profile.
	 */
	private Map<String, ComboViewer> allCombos = new HashMap<String, ComboViewer>();
	/**
	 * Only the column-mapping combos; these are the ones whose items reload replaces with
	 * headerList.
	 */
	private Map<String, ComboViewer> allMappingCombos = new HashMap<String, ComboViewer>();
	private Text textName;

	private File file;
	/**
	 * Snapshot of allProfiles taken on each refresh and passed to getBestMatch.
	 */
	private List<T> currentProfiles;
	private final Controller controller;

	private final FileTypeDetector fileTypeDetector;

	/**
	 * Bean property names that are bound to the separator combos and also serve as their keys in
	 * allCombos.
	 */
	private final static String separatorProperty = "separator";
	private final static String decimalSeparatorProperty = "decimalSeparator";
	/**
	 * Taken from the default locale in init and given to profiles created with the New button.
	 */
	private String defaultDecimalSeparator;
	private String defaultSeparator;
	/**
	 * The order matters to guessSeparator: only a strictly longer header replaces the current
	 * guess, so on a tie the earlier separator wins.
	 */
	private final String[] separators = new String[] { ",", ".", ";", "\t", "|" };
	private final String[] decimalSeparators = new String[] { ",", "." };

	/**
	 * Last type detected by reload; it stays CSV until a reload decides otherwise.
	 */
	private ImportFileType fileType = ImportFileType.CSV;

	private ComboViewer fieldSepView;

	private ComboViewer decimalSepView;

	private Label fieldSepLabel;
	private Label decimalSepLabel;

	private Label lblWorksheetPicker;

	private ComboViewer comboWorksheetPicker;

	/**
	 * Worksheet name last read by reload, exposed through getSheetName.
	 */
	private String sheetName;

	/**
	 * Each is called with an Event whose data is the Boolean visibility, every time
	 * setGrpMappingsVisible runs.
	 */
	private List<Listener> mappingsVisibleListeners = new ArrayList<>();
	/**
	 * Lower-cases text as it is typed or pasted into the date format field, so typing "DD-MM-YYYY"
	 * stores "dd-mm-yyyy".
	 */
	private class LowerCaseVerifyListener implements VerifyListener {

		@Override
		public void verifyText(VerifyEvent event) {

			if (event.text != null) {
				event.text = event.text.toLowerCase();
			}

		}
	}

	public ImportProfileViewer(Composite parent, int style, T profile, DomainObjectListProvider<T> allProfiles, Class<T> clazz,
			Controller controller) {
		// Delegates with a FileTypeDetector.None instance as the header-based detector.
		this(parent, style, profile, allProfiles, clazz, controller, new FileTypeDetector.None());
	}

	public ImportProfileViewer(Composite parent, int style, T profile, DomainObjectListProvider<T> allProfiles, Class<T> clazz,
			Controller controller, FileTypeDetector fileTypeDetector) {
		super(parent, style);
		this.allProfiles = allProfiles;
		this.clazz = clazz;
		this.controller = controller;
		this.fileTypeDetector = fileTypeDetector;

		T tmpProfile = null;
		try {
			// Without a given profile, a fresh instance is made through the no-argument
			// constructor and given the default date format.
			if (profile == null) {
				tmpProfile = clazz.getDeclaredConstructor().newInstance();
				tmpProfile.setDateFormat(ImportProfile.defaultDateFormat);
			} else {
				tmpProfile = profile;
			}
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
		}
		this.profile = tmpProfile;
	}

	/**
	 * Builds every widget and binding. Fields such as bindingContext, allProfilesViewer and the
	 * separator viewers stay null until this runs.
	 */
	public void init() {

		// The value is set before any binding exists, so each binding starts out from this
		// profile's values.
		profileValue.setValue(profile);
		// Created before addProfileGroup, which binds the name field through it.
		bindingContext = new DataBindingContext();

		setLayout(new GridLayout(1, false));

		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		// Subclass hook; it runs first so any extra widgets sit above the profile group.
		createObjectSpecificWidgets();
		grpProfile = new Group(this, SWT.NONE);
		grpProfile.setText(Messages.ImportProfileViewer_importProfile);
		grpProfile.setLayout(new GridLayout(1, false));
		grpProfile.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// All groups start hidden; reload shows the ones that fit the detected file type.
		grpProfile.setVisible(false);

		addProfileGroup();

		grpFormat = new Group(this, SWT.NONE);
		grpFormat.setText(Messages.ImportProfileViewer_inputFormat);
		grpFormat.setLayout(new GridLayout(2, false));
		grpFormat.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpFormat.setVisible(false);

		// filler
		new Label(this, SWT.NONE);

		grpMappings = new Group(this, SWT.NONE);
		grpMappings.setText(Messages.ImportProfileViewer_columnTranslations);
		grpMappings.setLayout(new GridLayout(6, false));
		grpMappings.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// Goes through setGrpMappingsVisible so the mappings-visible listeners also see the
		// initial hidden state.
		setGrpMappingsVisible(false);

		Label lblDateHint = new Label(grpFormat, SWT.NONE);
		lblDateHint.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		lblDateHint.setText(Messages.ImportProfileViewer_dateExamples);
		Label lblDateFormat = new Label(grpFormat, SWT.NONE);
		lblDateFormat.setAlignment(SWT.RIGHT);
		lblDateFormat.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDateFormat.setText(Messages.ImportProfileViewer_dateFormat_text);

		Text textDateFormat = new Text(grpFormat, SWT.BORDER);
		textDateFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textDateFormat.addVerifyListener(new LowerCaseVerifyListener());
		textDateFormat.setData("org.eclipse.swtbot.widget.key", Messages.ImportProfileViewer_dateFormat_text);
		// SWT.Modify writes the profile's dateFormat on every keystroke rather than on focus loss.
		bindingContext.bindValue(WidgetProperties.text(SWT.Modify).observe(textDateFormat),
				BeanProperties.value("dateFormat").observeDetail(profileValue));

		lblWorksheetPicker = new Label(grpFormat, SWT.NONE);
		lblWorksheetPicker.setAlignment(SWT.RIGHT);
		lblWorksheetPicker.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblWorksheetPicker.setText(Messages.ImportProfileViewer_worksheet_text);

		comboWorksheetPicker = new ComboViewer(grpFormat, SWT.NONE);
		comboWorksheetPicker.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboWorksheetPicker.setContentProvider(ArrayContentProvider.getInstance());
		comboWorksheetPicker.setData("org.eclipse.swtbot.widget.key", Messages.ImportProfileViewer_worksheet_text);
		// Picking a sheet reads that sheet's header row again without guessing; any failure is
		// logged and shown as a spreadsheet error.
		comboWorksheetPicker.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent arg0) {
				try {
					reload(false);
				}catch (Exception e) {
					log.error("Cannot reload the worksheet", e);
					controller.getErrorMessageHandler().showExcelError();
				}
			}
		});
		// The field separator combo starts on ",". Changing it reloads with guessSeparator false,
		// so the chosen separator is used instead of a guessed one.
		SepField retval = addSeparatorFields(Messages.ImportProfileViewer_separator_text, separators, separatorProperty);
		fieldSepLabel = retval.label;
		fieldSepView = retval.viewer;
		defaultSeparator = ",";
		fieldSepView.setSelection(new StructuredSelection(defaultSeparator));
		fieldSepView.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent arg0) {
				reload(false);
			}
		});

		retval = addSeparatorFields(Messages.ImportProfileViewer_decimalSeparator_text, decimalSeparators, decimalSeparatorProperty);
		decimalSepLabel = retval.label;
		decimalSepView = retval.viewer;
		// The decimal separator defaults to the one the default locale formats numbers with, for
		// example "," where 1.5 is written 1,5; changing it does not trigger a reload.
		DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
		DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
		char sep = symbols.getDecimalSeparator();
		defaultDecimalSeparator = Character.toString(sep);
		decimalSepView.setSelection(new StructuredSelection(defaultDecimalSeparator));

		List<DomainObjectProperties<T>> props = new ArrayList<>();
		// BeanGui fills props with the profile's mappable properties; the loop builds one label
		// and one combo per entry in grpMappings.
		BeanGui<T> bg = new BeanGui<>(controller.getFeatureManager());
		bg.getDomainObjectProperties(profile, props);

		for (DomainObjectProperties<T> p : props) {

			Label lblProperty = new Label(grpMappings, SWT.NONE);
			lblProperty.setAlignment(SWT.RIGHT);
			lblProperty.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

			String lblText = Messages.getTranslation(clazz, p.property);

			lblProperty.setText(lblText);

			ComboViewer comboViewer = new ComboViewer(grpMappings, SWT.NONE);

			Combo combo = comboViewer.getCombo();
			combo.setData("org.eclipse.swtbot.widget.key", lblText);

			// The settings are looked up for each property; a hint is added next to the combo only
			// when hints are switched on.
			ApplicationSettingsDao applicationSettingsDao = controller.getInjector().getInstance(ApplicationSettingsDao.class);
			if(applicationSettingsDao.getApplicationSettings().isShowHints()) {
				GuiUtils.addHintToGroup(grpMappings, combo, bg, p);
			}

			// Registered in both maps: allCombos lets a loaded profile fill the combo,
			// allMappingCombos lets reload refresh its header items.
			allCombos.put(p.property, comboViewer);
			allMappingCombos.put(p.property, comboViewer);

			GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd.widthHint = 200;
			combo.setLayoutData(gd);

			comboViewer.setContentProvider(ArrayContentProvider.getInstance());
			// Starts with the initial headerList; reload later sets a fresh input on each combo.
			comboViewer.setInput(headerList);

			// The combo's text is bound, not its selection, so a mapped column name that is not
			// among the current headers stays in the profile.
			IObservableValue<String> widgetValue = WidgetProperties.text().observe(combo);
			IObservableValue<Object> beanValue = BeanProperties.value(p.property).observeDetail(profileValue);
			bindingContext.bindValue(widgetValue, beanValue);

		}
	}

	protected void createObjectSpecificWidgets() {

	}

	/**
	 * Builds the search button, the profile combo, the name field and the New, Save and Remove
	 * buttons. It needs grpProfile and bindingContext to exist already.
	 */
	private void addProfileGroup() {

		Composite compositeSearch = new Composite(grpProfile, SWT.NONE);
		compositeSearch.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		compositeSearch.setLayout(new RowLayout(SWT.HORIZONTAL));

		Button btnSearch = new Button(compositeSearch, SWT.NONE);
		btnSearch.setText(Messages.ImportProfileViewer_searchProfile);
		btnSearch.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Runs detection again with separator guessing and selects the best-matching
				// profile.
				findBestProfile();
			}
		});

		Composite composite = new Composite(grpProfile, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite.setLayout(new GridLayout(6, false));

		// Read-only, so the combo can only select existing profiles; names are edited in textName.
		allProfilesViewer = new ComboViewer(composite, SWT.READ_ONLY);
		Combo combo = allProfilesViewer.getCombo();
		GridData gd = new GridData();
		gd.widthHint = 100;
		combo.setLayoutData(gd);

		Label name = new Label(composite, SWT.NONE);
		name.setAlignment(SWT.RIGHT);
		name.setText(Messages.ImportProfileViewer_name);

		textName = new Text(composite, SWT.BORDER);

		bindingContext.bindValue(WidgetProperties.text(SWT.Modify).observe(textName),
				BeanProperties.value("importProfileName").observeDetail(profileValue));

		Button btnNewProfile = new Button(composite, SWT.NONE);
		btnNewProfile.setText(Messages.ImportProfileViewer_new);

		Button btnSave = new Button(composite, SWT.NONE);
		btnSave.setText(Messages.ImportProfileViewer_saveProfile);

		Button btnDeleteProfile = new Button(composite, SWT.NONE);
		btnDeleteProfile.setText(Messages.ImportProfileViewer_remove);
		btnDeleteProfile.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				
				// Remove: requires a selected profile and a confirmation. A failed DAO removal is
				// logged and shown, but the list is still refreshed and the editor cleared.
				IStructuredSelection sel = (IStructuredSelection) allProfilesViewer.getSelection();
				if (sel == null) {
					showError();
					return;
				}

				ImportProfile prof = (ImportProfile) sel.getFirstElement();
				if (prof == null) {
					showError();
					return;
				}

				if (!MessageDialog.openQuestion(getShell(), Messages.ImportProfileViewer_confirmRemove_title,
						Messages.ImportProfileViewer_confirmRemove_text))
					return;

				try {
					controller.getImportProfileDao().removeGeneric(prof);
				} catch (Exception e) {
					log.error("Error removing profile", e);
					controller.getErrorMessageHandler().showRemoveError();
				}
				refresh();
				// Clearing with null empties every combo and leaves profileValue empty.
				clearAndSetValue(null);
			}

			private void showError() {
				MessageDialog.openWarning(getShell(), Messages.ImportProfileViewer_selectProfile_title,
						Messages.ImportProfileViewer_selectProfile_text);
			}
		});

		btnSave.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {

				// Save: merge returns the instance that is then edited further, so it replaces
				// profileValue before the list is refreshed and that instance is selected again.
				ImportProfile prof = profileValue.getValue();
				prof = controller.getImportProfileDao().merge(prof);
				profileValue.setValue(prof);
				refresh();

				allProfilesViewer.setSelection(new StructuredSelection(prof));
			}
		});
		btnNewProfile.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {

				// New: creation is refused while a profile with the default new-profile name
				// exists, so that one has to be renamed before another can be made.
				String newName = Messages.ImportProfileViewer_newProfile;

				ImportProfile exists = controller.getImportProfileDao().getByName(newName);
				if (exists != null) {
					new MessageDialog(getShell(), Messages.ImportProfileViewer_profileExists_title, null,
							NLS.bind(Messages.ImportProfileViewer_profileExists_text, newName), MessageDialog.ERROR,
							new String[] { Messages.ImportProfileViewer_close }, 0).open();
					return;
				}
				try {
					// The new profile gets the current default separators and date format, is
					// persisted at once, and after the list refresh becomes the edited profile.
					ImportProfile profile = clazz.getDeclaredConstructor().newInstance();
					profile.setImportProfileName(Messages.ImportProfileViewer_newProfile);
					profile.setSeparator(defaultSeparator);
					profile.setDecimalSeparator(defaultDecimalSeparator);
					profile.setDateFormat(ImportProfile.defaultDateFormat);
					controller.getImportProfileDao().persist(profile);
					refresh();
					profileValue.setValue(profile);
				} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException ex) {
					controller.getErrorMessageHandler().showAddError();
				}

			}
		});

		// An observable-list content provider is needed because refresh always sets a WritableList
		// as input.
		allProfilesViewer.setContentProvider(new ObservableListContentProvider());
		allProfilesViewer.setLabelProvider(new LabelProvider() {

			@Override
			public String getText(Object element) {
				ImportProfile prof = (ImportProfile) element;
				return prof.getImportProfileName();
			}
		});

		// Choosing a profile loads it through clearAndSetValue. findBestProfile also triggers this
		// listener by sending a synthetic Selection event.
		combo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				IStructuredSelection selection = (IStructuredSelection) allProfilesViewer.getSelection();
				ImportProfile prof = (ImportProfile) selection.getFirstElement();
				if (prof == null)
					return;

				clearAndSetValue(prof);
			}
		});

		refresh();
	}

	public Text getTextName() {
		return textName;
	}

	/**
	 * Shows the translated name for period, comma, semicolon and tab; any other separator such as
	 * "|" is shown as it is.
	 */
	private class PunctuationLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			String s = (String) element;

			if (s.equals(".")) {
				return Messages.Punctuation_Period_Text;
			}
			if (s.equals(",")) {
				return Messages.Punctuation_Comma_Text;
			}
			if (s.equals(";")) {
				return Messages.Punctuation_Semicolon_Text;
			}
			if (s.equals("\t")) {
				return Messages.Punctuation_Tab_Text;
			}
			return  s.toString();
		}
	};

	/**
	 * Pairs a separator label with its viewer so the show methods can hide or show both together.
	 */
	private static class SepField{
		public Label label;
		public ComboViewer viewer;
	}
	/**
	 * Adds a label and a read-only combo to grpFormat, registers the combo in allCombos under the
	 * property name, and binds its single selection to that profile property, so picking the tab
	 * entry stores "\t".
	 */
	private SepField addSeparatorFields(String label, String[] input, final String property) {

		Label lblSeparator = new Label(grpFormat, SWT.NONE);
		lblSeparator.setAlignment(SWT.RIGHT);
		lblSeparator.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSeparator.setText(label);

		ComboViewer comboSeparator = new ComboViewer(grpFormat, SWT.READ_ONLY);
		allCombos.put(property, comboSeparator);
		comboSeparator.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboSeparator.setContentProvider(ArrayContentProvider.getInstance());
		comboSeparator.setInput(input);
		comboSeparator.setLabelProvider(new PunctuationLabelProvider());

		bindingContext.bindValue(ViewerProperties.singleSelection().observe(comboSeparator),
				BeanProperties.value(property).observeDetail(profileValue));

		SepField retval = new SepField();
		retval.label = lblSeparator;
		retval.viewer = comboSeparator;
		return retval;
	}

	/**
	 * Re-reads the profile list and sets it as new input, which replaces the combo's items;
	 * callers that need a selection, such as Save, set it again afterwards.
	 */
	private void refresh() {
		currentProfiles = allProfiles.getList();

		allProfilesViewer.setInput(new WritableList<T>(currentProfiles, clazz));
	}

	public ComboViewer getAllProfilesViewer() {
		return allProfilesViewer;
	}

	public ComboViewer getComboViewerByProperty(String property) {
		return allCombos.get(property);
	}

	/**
	 * Clearing the worksheet input empties its selection, so reload lists the new file's sheets
	 * instead of looking for the previous file's sheet.
	 */
	public void setFile(File file) {
		this.file = file;
		comboWorksheetPicker.setInput(null);
		findBestProfile();
	}

	/**
	 * Goes through setVisibility so the hidden groups are also excluded from the layout.
	 */
	protected void hideAllGroups() {
		setVisibility(grpProfile, false);
		setVisibility(grpFormat, false);

		setGrpMappingsVisible(false);

	}

	/**
	 * Listeners are notified on every call, even when the visibility does not change.
	 */
	private void setGrpMappingsVisible(boolean visible) {
		setVisibility(grpMappings, visible);
		Event e = new Event();
		e.data = visible;
		for(Listener mappingsVisibleListener:mappingsVisibleListeners) {
			mappingsVisibleListener.handleEvent(e);
		}
	}

	public void addMappingsVisibleListener(Listener listener) {
		mappingsVisibleListeners.add(listener);
	}
	public void removeMappingsVisibleListener(Listener listener) {
		mappingsVisibleListeners.remove(listener);
	}
	/**
	 * Spreadsheet layout: the separator controls are hidden and the worksheet picker is shown.
	 */
	protected void showExcelGroups() {
		setVisibility(grpProfile, true);
		setVisibility(grpFormat, true);
		fieldSepLabel.setVisible(false);
		fieldSepView.getControl().setVisible(false);
		decimalSepLabel.setVisible(false);
		decimalSepView.getControl().setVisible(false);
		setGrpMappingsVisible(true);
		lblWorksheetPicker.setVisible(true);
		comboWorksheetPicker.getCombo().setVisible(true);

	}

	/**
	 * CSV layout: the opposite of showExcelGroups, with the separator controls shown and the
	 * worksheet picker hidden.
	 */
	protected void showCsvGroups() {
		setVisibility(grpProfile, true);
		setVisibility(grpFormat, true);
		fieldSepLabel.setVisible(true);
		fieldSepView.getControl().setVisible(true);
		decimalSepView.getControl().setVisible(true);
		decimalSepLabel.setVisible(true);
		setGrpMappingsVisible(true);
		lblWorksheetPicker.setVisible(false);
		comboWorksheetPicker.getCombo().setVisible(false);
	}

	private void showNoGroups() {
		hideAllGroups();
	}

	/**
	 * Detects the file type, fills headerList and shows the matching groups. With guessSeparator
	 * true the CSV separator is found by guessSeparator; with false the separator combo's
	 * selection is used.
	 */
	public void reload(boolean guessSeparator) {

		// Hiding first means every type that returns early or calls showNoGroups ends with all
		// groups hidden.
		hideAllGroups();

		// A missing or unreadable file returns before the final loop, so the mapping combos keep
		// their previous items.
		if (file == null || !file.canRead()) {
			return;
		}
		// The extension test is case-insensitive, so "Data.XLSX" is read as a workbook.
		if (file.getName().toLowerCase().endsWith(".xlsx") || file.getName().toLowerCase().endsWith(".xls")) {
			Workbook wb = null;
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				wb = WorkbookFactory.create(is);

				// The sheet list is built only when no sheet is selected, and the first sheet is
				// then selected; after that the chosen sheet is kept across reloads of the same
				// file.
				if(comboWorksheetPicker.getSelection().isEmpty()){
					int amtSheets = wb.getNumberOfSheets();
					ArrayList<String> sheets = new ArrayList<String>();
					for(int i = 0; i < amtSheets; i++){
						sheets.add(wb.getSheetName(i));
					}
					comboWorksheetPicker.setInput(sheets.toArray());
					comboWorksheetPicker.setSelection(new StructuredSelection(sheets.get(0)));
				}

				StructuredSelection selection = (StructuredSelection) comboWorksheetPicker.getSelection();
				String selSheetName = selection.getFirstElement().toString();
				Sheet sheet = wb.getSheet(selSheetName);
				sheetName = selSheetName;

				headerList.clear();

				// Only the first physical row is read as the header. Blank cells are skipped, and
				// other cell types are switched to string type, so a numeric header 42 becomes
				// "42".
				int i = sheet.getFirstRowNum();
				Row row = sheet.getRow(i);
				if (null != row) {
					for (int j = row.getFirstCellNum(); j < row.getLastCellNum(); j++) {
						Cell cell = row.getCell(j, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
						if (cell != null) {
							if (CellType.STRING != cell.getCellType())
								cell.setCellType(CellType.STRING);
							headerList.add(cell.getRichStringCellValue().getString());
						}
					}
				}
				headerList = Ordering.natural().sortedCopy(headerList);
				setFileType(ImportFileType.EXCEL);
				showExcelGroups();
			} catch (IOException e) {
				controller.getErrorMessageHandler().showExcelError();
			} finally {
				try {
					if (wb != null) {
						wb.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
				}
			}

		} else if (file.getName().toLowerCase().endsWith(".xml")) {
			// .xml files are taken as ISO20022 by extension alone, without parsing.
			setFileType(ImportFileType.ISO20022);
			showNoGroups();
		} else {
			// try clieop
			CloseableParser parser = null;
			try {
				LineNumberReader reader = new LineNumberReader(new FileReader(file));
				// The same parser variable is reused for the DTA attempt; the enclosing finally
				// blocks close whatever it holds last.
				parser = new ClieopParser(reader, new ClieopParserEventHandlerAdapter());
				parser.parse();

				setFileType(ImportFileType.CLIEOP);
				showNoGroups();
				return;
			} catch (Exception e) {

				if (parser != null) {
					try {
						parser.close();
					} catch (IOException e1) {
					}
				}

				parser = null;

				// try dta
				try {
					parser = new DTAParser(file, new DTAParserEventHandlerAdapter());
					parser.parse();

					setFileType(ImportFileType.DTA);
					showNoGroups();
					return;
				} catch (Exception e1) {

					if (parser != null) {
						try {
							parser.close();
						} catch (IOException e2) {
						}
					}

					// try cbi rid
					CBIRIDParser cbiRidParser = null;
					try {
						cbiRidParser = new CBIRIDParser(file);
						cbiRidParser.parse();

						setFileType(ImportFileType.CBI_RID);
						showNoGroups();
						return;
					} catch (Exception e2) {
						// not this format, try the next one
					}
					finally {
						if (cbiRidParser != null) {
							try {
								cbiRidParser.close();
							} catch (IOException e2) {
							}
						}
					}

					// try cbi bon
					CBIBONParser cbiBonParser = null;
					try {
						cbiBonParser = new CBIBONParser(file);
						cbiBonParser.parse();

						setFileType(ImportFileType.CBI_BON);
						showNoGroups();
						return;
					} catch (Exception e2) {
					}finally {
						if (null != cbiBonParser)
							try {
								cbiBonParser.close();
							} catch (IOException e2) {
							}
					}

					// try BTL91
					Btl91Parser btlParser = null;
					try {
						// BTL91 is parsed from the whole file read as US-ASCII lines, not from a
						// stream.
						List<String> lines = Files.readLines(file, StandardCharsets.US_ASCII);
						btlParser = new Btl91Parser();
						btlParser.parse(lines);

						setFileType(ImportFileType.BTL91);
						showNoGroups();
						return;
					} catch (Exception e2) {
					} finally {
						if (parser != null)
							try {
								parser.close();
							} catch (IOException e2) {
							}
					}

					// try Ciri FBF
					CiriFBF128Parser ciriParser = null;
					try {
						ciriParser = new CiriFBF128Parser(file);
						ciriParser.parse();

						setFileType(ImportFileType.CIRI_FBF_128);
						showNoGroups();
						return;
					} catch (Exception e2) {
					}
					finally {
						if (ciriParser != null) {
							try {
								ciriParser.close();
							} catch (IOException e2) {
							}
						}
					}

					// try Ciri VME 128
					CiriVME128Parser ciriVMEParser = null;
					try {
						ciriVMEParser = new CiriVME128Parser(file);
						ciriVMEParser.parse();

						setFileType(ImportFileType.CIRI_VME_128);
						showNoGroups();
						return;
					} catch (Exception e2) {
					}
					finally {
						if (ciriVMEParser != null) {
							try {
								ciriVMEParser.close();
							} catch (IOException e2) {
							}
						}
					}

					// try Ciri DOM 128
					CiriDOM128Parser ciriDomParser = null;
					try {
						ciriDomParser = new CiriDOM128Parser(file);
						ciriDomParser.parse();

						setFileType(ImportFileType.CIRI_DOM80_128);
						showNoGroups();
						return;
					} catch (Exception e2) {
					}
					finally {
						if(ciriDomParser != null) {
							try {
								ciriDomParser.close();
							} catch (IOException e2) {
							}
						}
					}

					//try DTA Swiss
					DTACHParser dtaChParser = null;
					try {
						dtaChParser = new DTACHParser(file);
						dtaChParser.parse();

						setFileType(ImportFileType.DTA_CH);
						showNoGroups();
						return;
					} catch (Exception e2) {
					}
					finally {
						if(dtaChParser != null) {
							try {
								dtaChParser.close();
							} catch (IOException e2) {
							}
						}
					}

					// try csv!
					// take the selected separator unless it should be guessed
					Character separator = null;

					ComboViewer sepViewer = allCombos.get(separatorProperty);

					// Without guessing, the first character of the selected combo entry is the
					// separator, so the tab entry gives '\t'.
					if (!guessSeparator) {
						IStructuredSelection sel = (IStructuredSelection) sepViewer.getSelection();
						if (sel != null) {
							String s = (String) sel.getFirstElement();
							if (s != null) {
								separator = s.charAt(0);
							}
						}
					}

					CSVReader reader = null;
					try {
						try {

							// When nothing is selected, the separator is guessed even if guessing
							// was not requested.
							if (separator == null) {
								separator = guessSeparator();
							}

							Reader r = getReader();
							reader = new CSVReader(r, separator);

							// The first record is the header; an empty file yields null and leaves
							// an empty header list.
							String[] header = reader.readNext();
							headerList = null == header ? new ArrayList<String>() : Ordering.natural().sortedCopy(Arrays.asList(header));
							// The detector can claim a specific type from the header row; that
							// type then needs no mapping UI, so every group stays hidden.
							ImportFileType type = fileTypeDetector.getFileTypeForHeader(header);
							if(null != type){
								setFileType(type);
								showNoGroups();
							}
							else {
								setFileType(ImportFileType.CSV);
								showCsvGroups();
							}
						} catch (IOException ex1) {
							controller.getErrorMessageHandler().showCSVError();
						}
					} finally {
						try {
							if (reader != null)
								reader.close();
						} catch (IOException ex2) {
						}
					}
				} finally {
					if (parser != null) {
						try {
							parser.close();
						} catch (IOException e1) {
						}
					}
				}
			} finally {
				if (parser != null) {
					try {
						parser.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// Each combo's text is saved and written back around the new input so the mapped column
		// name survives the item refresh.
		for (ComboViewer cv : allMappingCombos.values()) {
			String s = cv.getCombo().getText();
			cv.setInput(headerList);
			cv.getCombo().setText(s);
		}
	}

	/**
	 * Opens a new reader on each call; guessSeparator needs one per candidate separator because
	 * each trial consumes its reader.
	 */
	private Reader getReader() throws IOException {
		return CsvImporter.getReader(file.toURI().toURL(), null);
	}

	/**
	 * Reads the first record once per candidate separator and keeps the separator that yields the
	 * most fields, then selects it in the combo. For the header "a;b;c", "," and "." give 1 field,
	 * ";" gives 3, and "\t" and "|" give 1, so ";" is chosen.
	 */
	private Character guessSeparator() {

		CSVReader reader = null;

		// Stays ',' if no candidate could be read.
		Character guessedSeparator = ',';
		String[] header = null;

		for (String sepStr : separators) {
			Character sep = sepStr.charAt(0);
			try {

				Reader r = getReader();
				reader = new CSVReader(r, sep);

				String[] checkHeader = reader.readNext();

				// The first readable candidate is always taken; later ones replace it only with
				// strictly more fields.
				if (header != null) {
					if (header.length < checkHeader.length) {
						header = checkHeader;
						guessedSeparator = sep;
					}
				} else {
					header = checkHeader;
					guessedSeparator = sep;
				}

			} catch (IOException e) {
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}

		}
		ComboViewer sepViewer = allCombos.get(separatorProperty);
		sepViewer.setSelection(new StructuredSelection(guessedSeparator.toString()));
		return guessedSeparator;
	}

	/**
	 * Loads prof into the editor, or clears it when prof is null.
	 */
	private void clearAndSetValue(ImportProfile prof) {
		// profileValue is emptied before the combos are deselected, so clearing them does not
		// write empty values into the previous profile through the bindings.
		profileValue.setValue(null);
		for (ComboViewer c : allCombos.values()) {
			c.getCombo().deselectAll();
		}
		profileValue.setValue(prof);

		if (prof == null)
			return;

		// Each combo's text is set from the profile property of the same name read as a string,
		// which also covers the separators. Null values leave the combo empty, and properties the
		// bean lacks are skipped.
		for (String prop : allCombos.keySet()) {
			ComboViewer c = allCombos.get(prop);
			try {
				String s = BeanUtils.getProperty(prof, prop);
				if (s != null) {
					c.getCombo().setText(s);
				}

			} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			}
		}
	}

	public File getFile() {
		return file;
	}

	/**
	 * profileValue is typed as ImportProfile; the cast returns it as the viewer's profile type.
	 */
	@SuppressWarnings("unchecked")
	public T getImportProfile() {
		return (T) profileValue.getValue();
	}

	/**
	 * Reloads with separator guessing and asks the DAO for the profile in currentProfiles that
	 * best fits headerList.
	 */
	private void findBestProfile() {

		reload(true);

		ImportProfile bestMatch = controller.getImportProfileDao().getBestMatch(headerList, currentProfiles);
		if (bestMatch != null) {
			profileValue.setValue(bestMatch);
			allProfilesViewer.setSelection(new StructuredSelection(bestMatch));
			// The synthetic Selection event runs the profile combo's listener, so the match is
			// loaded through clearAndSetValue just as a user's pick would be.
			allProfilesViewer.getCombo().notifyListeners(SWT.Selection, new Event());
		}
	}

	public ImportFileType getFileType() {
		return fileType;
	}
	public void setFileType(ImportFileType fileType) {
		this.fileType = fileType;
	}

	public String getSheetName() {
		return sheetName;
	}

	/**
	 * Along with hiding the group, sets GridData.exclude so a hidden group takes no space in the
	 * layout; a group without GridData is only hidden.
	 */
	protected void setVisibility(Group group, boolean visibility){
		group.setVisible(visibility);
		GridData data = ((GridData)group.getLayoutData());
		if(null != data)
			data.exclude = !visibility;
	}
}

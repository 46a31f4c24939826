package com.zennofen.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;

import iso.std.iso._20022.tech.xsd.pain_001_001.ChargeBearerType1Code;

import java.time.LocalDateTime;

/**
 * The settings of the program, kept in the database in one row (id {@value #SINGLE_ID}): the user's
 * choices (language, update and backup reminder frequency, hints, PDF export order, ...) and the
 * program's own state (last update check, BTL91 sequence, tasks left for the next start).
 */
@Entity
public class ApplicationSettings extends AbstractModelObject {

	/** The id of the one row */
	public static final long SINGLE_ID = 1L;

	@Id
	private long id = SINGLE_ID;

	@Enumerated(EnumType.STRING)
	@Column(length = 8)
	private UiLanguage uiLanguage;

	@Enumerated(EnumType.STRING)
	@Column(length = 16)
	private UpdateFrequency updateFrequency = UpdateFrequency.DAILY;

	@Enumerated(EnumType.STRING)
	@Column(length = 16)
	private BackupReminderFrequency backupReminderFrequency = BackupReminderFrequency.WEEKLY;

	private boolean showHints = true;

	private boolean alwaysAllowCOR1;

	@Enumerated(EnumType.STRING)
	@Column(name = "PDFEXPORTCOMPARATORCT", length = 32)
	private CreditTransferPdfComparator pdfExportComparatorCT = CreditTransferPdfComparator.BATCH_ORDER;

	@Enumerated(EnumType.STRING)
	@Column(name = "PDFEXPORTCOMPARATORSDD", length = 32)
	private DirectDebitPdfComparator pdfExportComparatorSDD = DirectDebitPdfComparator.BATCH_ORDER;

	private LocalDateTime lastUpdateCheck;

	@Enumerated(EnumType.STRING)
	@Column(length = 4)
	private ChargeBearerType1Code defaultCtChargeBearer;

	private boolean normalizeAddressBookOnStartup;

	private boolean rebuildHistory;

	@Embedded
	private Btl91SeqState btl91SeqState = new Btl91SeqState();

	/** The language of the user interface; null for the system's */
	public UiLanguage getUiLanguage() {
		return uiLanguage;
	}

	public void setUiLanguage(final UiLanguage uiLanguage) {
		// The old value is read before the assignment, since arguments are evaluated left to
		// right.
		firePropertyChange("uiLanguage", this.uiLanguage, this.uiLanguage = uiLanguage);
	}

	public UpdateFrequency getUpdateFrequency() {
		return updateFrequency;
	}

	public void setUpdateFrequency(final UpdateFrequency updateFrequency) {
		firePropertyChange("updateFrequency", this.updateFrequency, this.updateFrequency = updateFrequency);
	}

	public BackupReminderFrequency getBackupReminderFrequency() {
		return backupReminderFrequency;
	}

	public void setBackupReminderFrequency(final BackupReminderFrequency backupReminderFrequency) {
		firePropertyChange("backupReminderFrequency", this.backupReminderFrequency,
				this.backupReminderFrequency = backupReminderFrequency);
	}

	/** Whether input fields show hints */
	public boolean isShowHints() {
		return showHints;
	}

	public void setShowHints(final boolean showHints) {
		firePropertyChange("showHints", this.showHints, this.showHints = showHints);
	}

	/** Whether COR1 (one day direct debit) may be used whatever the debtor's bank */
	public boolean isAlwaysAllowCOR1() {
		return alwaysAllowCOR1;
	}

	public void setAlwaysAllowCOR1(final boolean alwaysAllowCOR1) {
		firePropertyChange("alwaysAllowCOR1", this.alwaysAllowCOR1, this.alwaysAllowCOR1 = alwaysAllowCOR1);
	}

	/** Who bears the charges of a new own bank account's credit transfers */
	public ChargeBearerType1Code getDefaultCtChargeBearer() {
		return defaultCtChargeBearer;
	}

	public void setDefaultCtChargeBearer(final ChargeBearerType1Code defaultCtChargeBearer) {
		firePropertyChange("defaultCtChargeBearer", this.defaultCtChargeBearer,
				this.defaultCtChargeBearer = defaultCtChargeBearer);
	}

	/** The order of the transactions in the PDF export of credit transfer batches */
	public CreditTransferPdfComparator getPdfExportComparatorCT() {
		return pdfExportComparatorCT;
	}

	public void setPdfExportComparatorCT(final CreditTransferPdfComparator pdfExportComparatorCT) {
		firePropertyChange("pdfExportComparatorCT", this.pdfExportComparatorCT,
				this.pdfExportComparatorCT = pdfExportComparatorCT);
	}

	/** The order of the transactions in the PDF export of direct debit batches */
	public DirectDebitPdfComparator getPdfExportComparatorSDD() {
		return pdfExportComparatorSDD;
	}

	public void setPdfExportComparatorSDD(final DirectDebitPdfComparator pdfExportComparatorSDD) {
		firePropertyChange("pdfExportComparatorSDD", this.pdfExportComparatorSDD,
				this.pdfExportComparatorSDD = pdfExportComparatorSDD);
	}

	/** When the update service was last asked for a newer version; null if never */
	public LocalDateTime getLastUpdateCheck() {
		return lastUpdateCheck;
	}

	public void setLastUpdateCheck(final LocalDateTime lastUpdateCheck) {
		firePropertyChange("lastUpdateCheck", this.lastUpdateCheck, this.lastUpdateCheck = lastUpdateCheck);
	}

	/** Whether the address book is to be normalised at the next start (set by an update) */
	public boolean isNormalizeAddressBookOnStartup() {
		return normalizeAddressBookOnStartup;
	}

	public void setNormalizeAddressBookOnStartup(final boolean normalizeAddressBookOnStartup) {
		firePropertyChange("normalizeAddressBookOnStartup", this.normalizeAddressBookOnStartup,
				this.normalizeAddressBookOnStartup = normalizeAddressBookOnStartup);
	}

	/** Whether the transaction history is to be rebuilt at the next start (set by an update) */
	public boolean isRebuildHistory() {
		return rebuildHistory;
	}

	public void setRebuildHistory(final boolean rebuildHistory) {
		firePropertyChange("rebuildHistory", this.rebuildHistory, this.rebuildHistory = rebuildHistory);
	}

	/** The sequence of the exported BTL91 files */
	public Btl91SeqState getBtl91SeqState() {
		// JPA may load an embedded object whose columns are all null as null; a fresh state
		// replaces it.
		if (null == btl91SeqState) {
			btl91SeqState = new Btl91SeqState();
		}
		return btl91SeqState;
	}
}

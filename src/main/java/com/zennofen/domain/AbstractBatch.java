package com.zennofen.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.beans.PropertyChangeListener;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored part common to direct debit and credit transfer batches: the group header of the SEPA
 * message, the data of the own bank account that the batch is exported from, its status and
 * visibility, and the files it was exported to. Both kinds are kept in the table BATCH.
 */
@Entity
@Table(name = "BATCH")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "BATCH_KIND", length = 8)
public abstract class AbstractBatch extends AbstractModelObject {

	/** The properties holding the data copied from the own bank account */
	private static final String[] COPY_PROPERTIES = { "nm", "acct_Id_IBAN", "agt_FinInstnId_BIC", "pstlAdr_Ctry",
			"pstlAdr_AdrLine1", "pstlAdr_AdrLine2", "initgPty_Nm", "initgPty_Id_OrgId_Othr_Id" };

	private static final DateTimeFormatter MSG_ID_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

	private static final String MSG_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static final SecureRandom random = new SecureRandom();

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(length = 35, unique = true)
	private String msgId;

	private LocalDateTime creDtTm = LocalDateTime.now();

	@Column(length = 140)
	private String description;

	@Enumerated(EnumType.STRING)
	@Column(length = 16)
	private BatchStatus status = BatchStatus.DRAFT;

	@Enumerated(EnumType.STRING)
	@Column(length = 16)
	private Visibility visibility = Visibility.VISIBLE;

	@Column(length = 140)
	private String nm;

	@Column(length = 34)
	private String acct_Id_IBAN;

	@Column(length = 11)
	private String agt_FinInstnId_BIC;

	@Enumerated(EnumType.STRING)
	@Column(length = 2)
	private CountryCode pstlAdr_Ctry;

	@Column(length = 70)
	private String pstlAdr_AdrLine1;

	@Column(length = 70)
	private String pstlAdr_AdrLine2;

	@Column(length = 70)
	private String initgPty_Nm;

	@Column(length = 35)
	private String initgPty_Id_OrgId_Othr_Id;

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "BATCH_ID")
	@OrderBy("creDtTm")
	private List<ExportedSepaXmlFile> exportedFiles = new ArrayList<>();

	/**
	 * A new message identification: the creation time to the millisecond and four random characters.
	 * Unique in practice; the batch DAOs check it against the stored batches.
	 */
	public static String newMsgId() {
		final StringBuilder msgId = new StringBuilder("ZF").append(LocalDateTime.now().format(MSG_ID_TIME)).append('-');
		for (int i = 0; i < 4; i++) {
			msgId.append(MSG_ID_CHARS.charAt(random.nextInt(MSG_ID_CHARS.length())));
		}
		return msgId.toString();
	}

	public long getId() {
		return id;
	}

	/** The message identification (GrpHdr/MsgId) */
	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(final String msgId) {
		firePropertyChange("msgId", this.msgId, this.msgId = msgId);
	}

	/** When the batch was created (GrpHdr/CreDtTm) */
	public LocalDateTime getCreDtTm() {
		return creDtTm;
	}

	public void setCreDtTm(final LocalDateTime creDtTm) {
		firePropertyChange("creDtTm", this.creDtTm, this.creDtTm = creDtTm);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		firePropertyChange("description", this.description, this.description = description);
	}

	public BatchStatus getStatus() {
		return status;
	}

	public void setStatus(final BatchStatus status) {
		firePropertyChange("status", this.status, this.status = status);
	}

	public Visibility getVisibility() {
		return visibility;
	}

	public void setVisibility(final Visibility visibility) {
		firePropertyChange("visibility", this.visibility, this.visibility = visibility);
	}

	/** The name of the holder of the own bank account (Cdtr/Nm of direct debits, Dbtr/Nm of credit transfers) */
	public String getNm() {
		return nm;
	}

	public void setNm(final String nm) {
		firePropertyChange("nm", this.nm, this.nm = nm);
	}

	/** The IBAN of the own bank account (CdtrAcct/Id/IBAN or DbtrAcct/Id/IBAN) */
	public String getAcct_Id_IBAN() {
		return acct_Id_IBAN;
	}

	public void setAcct_Id_IBAN(final String acct_Id_IBAN) {
		firePropertyChange("acct_Id_IBAN", this.acct_Id_IBAN, this.acct_Id_IBAN = acct_Id_IBAN);
	}

	/** The BIC of the own bank account's bank (CdtrAgt or DbtrAgt) */
	public String getAgt_FinInstnId_BIC() {
		return agt_FinInstnId_BIC;
	}

	public void setAgt_FinInstnId_BIC(final String agt_FinInstnId_BIC) {
		firePropertyChange("agt_FinInstnId_BIC", this.agt_FinInstnId_BIC, this.agt_FinInstnId_BIC = agt_FinInstnId_BIC);
	}

	/** The country of the holder of the own bank account */
	public CountryCode getPstlAdr_Ctry() {
		return pstlAdr_Ctry;
	}

	public void setPstlAdr_Ctry(final CountryCode pstlAdr_Ctry) {
		firePropertyChange("pstlAdr_Ctry", this.pstlAdr_Ctry, this.pstlAdr_Ctry = pstlAdr_Ctry);
	}

	/** The first address line of the holder of the own bank account: the street */
	public String getPstlAdr_AdrLine1() {
		return pstlAdr_AdrLine1;
	}

	public void setPstlAdr_AdrLine1(final String pstlAdr_AdrLine1) {
		firePropertyChange("pstlAdr_AdrLine1", this.pstlAdr_AdrLine1, this.pstlAdr_AdrLine1 = pstlAdr_AdrLine1);
	}

	/** The second address line of the holder of the own bank account: postal code and city */
	public String getPstlAdr_AdrLine2() {
		return pstlAdr_AdrLine2;
	}

	public void setPstlAdr_AdrLine2(final String pstlAdr_AdrLine2) {
		firePropertyChange("pstlAdr_AdrLine2", this.pstlAdr_AdrLine2, this.pstlAdr_AdrLine2 = pstlAdr_AdrLine2);
	}

	/** The name of the initiating party (GrpHdr/InitgPty/Nm) */
	public String getInitgPty_Nm() {
		return initgPty_Nm;
	}

	public void setInitgPty_Nm(final String initgPty_Nm) {
		firePropertyChange("initgPty_Nm", this.initgPty_Nm, this.initgPty_Nm = initgPty_Nm);
	}

	/** The identification of the initiating party (GrpHdr/InitgPty/Id/OrgId/Othr/Id), e.g. the Italian CUC */
	public String getInitgPty_Id_OrgId_Othr_Id() {
		return initgPty_Id_OrgId_Othr_Id;
	}

	public void setInitgPty_Id_OrgId_Othr_Id(final String initgPty_Id_OrgId_Othr_Id) {
		firePropertyChange("initgPty_Id_OrgId_Othr_Id", this.initgPty_Id_OrgId_Othr_Id,
				this.initgPty_Id_OrgId_Othr_Id = initgPty_Id_OrgId_Othr_Id);
	}

	/** The files that the batch was exported to, oldest first */
	public List<ExportedSepaXmlFile> getExportedFiles() {
		return exportedFiles;
	}

	/** Copies the holder, account and initiating party data of the own bank account into the batch */
	public void copyOwnBankAccount(final OwnBankAccount ownBankAccount) {
		setNm(ownBankAccount.getName());
		setAcct_Id_IBAN(ownBankAccount.getIban());
		setAgt_FinInstnId_BIC(ownBankAccount.getBic());
		setPstlAdr_Ctry(ownBankAccount.getCountry());
		setPstlAdr_AdrLine1(ownBankAccount.getStreet());
		setPstlAdr_AdrLine2(joinAddressLine(ownBankAccount.getPostalCode(), ownBankAccount.getCity()));
		setInitgPty_Nm(ownBankAccount.getName());
		setInitgPty_Id_OrgId_Othr_Id(ownBankAccount.getInitgPty_Id_OrgId_Othr_Id());
	}

	/** Joins the non-blank parts of an address line with a space; null when all are blank */
	protected static String joinAddressLine(final String... parts) {
		final StringBuilder line = new StringBuilder();
		for (final String part : parts) {
			if (null != part && !part.isBlank()) {
				if (line.length() > 0) {
					line.append(' ');
				}
				line.append(part.trim());
			}
		}
		return line.length() == 0 ? null : line.toString();
	}

	/** Sets status, visibility, creation time and message identification where they are missing */
	public void setMissingValues() {
		if (null == status) {
			setStatus(BatchStatus.DRAFT);
		}
		if (null == visibility) {
			setVisibility(Visibility.VISIBLE);
		}
		if (null == creDtTm) {
			setCreDtTm(LocalDateTime.now());
		}
		if (null == msgId || msgId.isBlank()) {
			setMsgId(newMsgId());
		}
	}

	/** The names of the properties copied from the own bank account */
	protected String[] getCopyProperties() {
		return COPY_PROPERTIES;
	}

	/** Adds a listener for changes of the properties copied from the own bank account */
	public void addCopyPropertyChangeListener(final PropertyChangeListener listener) {
		for (final String property : getCopyProperties()) {
			addPropertyChangeListener(property, listener);
		}
	}

	public void removeCopyPropertyChangeListener(final PropertyChangeListener listener) {
		for (final String property : getCopyProperties()) {
			removePropertyChangeListener(property, listener);
		}
	}

	@Override
	public String toString() {
		return null == description ? String.valueOf(msgId) : msgId + " (" + description + ")";
	}
}

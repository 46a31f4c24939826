package com.zennofen.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.time.LocalDate;

/**
 * The state of the sequence numbers of exported BTL91 files: a BTL91 file carries a sequence number
 * that starts at 1 on each day. Embedded in the application settings.
 */
@Embeddable
public class Btl91SeqState extends AbstractModelObject {

	@Column(name = "BTL91_SEQDATE")
	private LocalDate seqDate;

	@Column(name = "BTL91_SEQNR")
	private int seqNr;

	/** The day of the last exported BTL91 file */
	public LocalDate getSeqDate() {
		return seqDate;
	}

	public void setSeqDate(final LocalDate seqDate) {
		firePropertyChange("seqDate", this.seqDate, this.seqDate = seqDate);
	}

	/** The sequence number of the last exported BTL91 file on its day */
	public int getSeqNr() {
		return seqNr;
	}

	public void setSeqNr(final int seqNr) {
		firePropertyChange("seqNr", this.seqNr, this.seqNr = seqNr);
	}

	/**
	 * Counts a new file exported on the given day.
	 *
	 * @return the sequence number of the new file: 1 for the first file of a day
	 */
	public int next(final LocalDate day) {
		if (!day.equals(seqDate)) {
			setSeqDate(day);
			setSeqNr(0);
		}
		setSeqNr(seqNr + 1);
		return seqNr;
	}
}

package com.zennofen.domain;

import java.time.LocalDateTime;
import java.util.List;

/**
 * A batch of transactions that is exported as one SEPA message: a direct debit batch (pain.008) or a
 * credit transfer batch (pain.001). The batches are stored as {@link AbstractBatch} (one table for both
 * kinds); a relation to a batch of either kind names {@code targetEntity = AbstractBatch.class}.
 *
 * @param <ElementType>      the transactions of the batch
 * @param <ExportedFileType> the files that the batch was exported to
 */
public interface Batch<ElementType, ExportedFileType extends ExportedFile> {

	long getId();

	/** The message identification (GrpHdr/MsgId) of the exported message */
	String getMsgId();

	void setMsgId(String msgId);

	/** When the batch was created (GrpHdr/CreDtTm) */
	LocalDateTime getCreDtTm();

	String getDescription();

	void setDescription(String description);

	BatchStatus getStatus();

	void setStatus(BatchStatus status);

	/** The transactions, owned by the batch */
	List<ElementType> getEntries();

	/** The files that the batch was exported to, owned by the batch */
	List<ExportedFileType> getExportedFiles();
}

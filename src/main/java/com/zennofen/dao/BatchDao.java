package com.zennofen.dao;

import com.google.inject.persist.Transactional;
import com.zennofen.domain.AbstractBatch;
import com.zennofen.domain.Batch;
import com.zennofen.domain.BatchElement;
import com.zennofen.domain.ExportedSepaXmlFile;
import com.zennofen.domain.TransactionBatch;
import com.zennofen.domain.Visibility;
import com.zennofen.listprovider.DomainObjectListProvider;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Data access for one kind of batch.
 *
 * @param <BatchType>   the kind of batch
 * @param <ElementType> the kind of its transactions
 */
public abstract class BatchDao<BatchType extends TransactionBatch<ElementType>,
		ElementType extends BatchElement<BatchType>>
		extends GenericDao<BatchType> {

	protected BatchDao(final Class<BatchType> entityClass) {
		super(entityClass);
	}

	/** A new batch with a new message identification, not yet stored */
	@Override
	public BatchType newInstance() {
		final BatchType batch = super.newInstance();
		generateBatchMsgId(batch);
		return batch;
	}

	/**
	 * The batches whose visibility is one of those that the supplier gives when the list is read, newest
	 * first.
	 */
	public DomainObjectListProvider<BatchType> getByVisibility(final Supplier<List<Visibility>> visibilities) {
		return new DomainObjectListProvider<BatchType>() {
			@Override
			public List<BatchType> getList() {
				return findByVisibility(visibilities.get());
			}
		};
	}

	public List<BatchType> findByVisibility(final List<Visibility> visibilities) {
		if (null == visibilities || visibilities.isEmpty()) {
			return new ArrayList<>();
		}
		final CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
		final CriteriaQuery<BatchType> query = cb.createQuery(entityClass);
		final Root<BatchType> root = query.from(entityClass);
		query.select(root).where(root.get("visibility").in(visibilities)).orderBy(cb.desc(root.get("creDtTm")));
		return getEntityManager().createQuery(query).getResultList();
	}

	/** Gives the batch a new message identification, unique among all batches, unless it has one */
	public void generateBatchMsgId(final Batch<?, ?> batch) {
		if (null != batch.getMsgId() && !batch.getMsgId().isBlank()) {
			return;
		}
		String msgId;
		do {
			msgId = AbstractBatch.newMsgId();
		} while (msgIdExists(msgId));
		batch.setMsgId(msgId);
	}

	/** Whether a stored batch of either kind has the message identification */
	public boolean msgIdExists(final String msgId) {
		return getEntityManager()
				.createQuery("SELECT COUNT(b) FROM AbstractBatch b WHERE b.msgId = :msgId", Long.class)
				.setParameter("msgId", msgId).getSingleResult() > 0;
	}

	/**
	 * Replaces the exported files of a batch of either kind; the old files are deleted.
	 *
	 * @param batch         the batch, stored
	 * @param exportedFiles the new files, or null for none
	 */
	@Transactional
	public void replaceExportedFiles(final Batch<?, ExportedSepaXmlFile> batch,
			final List<ExportedSepaXmlFile> exportedFiles) {
		final List<ExportedSepaXmlFile> newFiles = null == exportedFiles ? new ArrayList<>()
				: new ArrayList<>(exportedFiles);
		final EntityManager em = getEntityManager();
		final AbstractBatch managed = em.find(AbstractBatch.class, batch.getId());
		if (null != managed) {
			managed.getExportedFiles().clear();
			managed.getExportedFiles().addAll(newFiles);
			em.flush();
		}
		if (managed != batch) {
			batch.getExportedFiles().clear();
			batch.getExportedFiles().addAll(newFiles);
		}
	}
}

package com.zennofen.dao;

import com.zennofen.domain.BatchElement;
import com.zennofen.domain.TransactionBatch;
import com.zennofen.listprovider.DomainObjectListProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Data access for one kind of batch transaction.
 *
 * @param <ElementType> the kind of transaction
 * @param <BatchType>   the kind of batch it belongs to
 */
public abstract class BatchElementDao<ElementType extends BatchElement<BatchType>,
		BatchType extends TransactionBatch<ElementType>>
		extends GenericDao<ElementType> {

	protected BatchElementDao(final Class<ElementType> entityClass) {
		super(entityClass);
	}

	public ElementType find(final long id) {
		return getEntityManager().find(entityClass, id);
	}

	/** The stored transactions of the batch that the reference holds when the list is read */
	public DomainObjectListProvider<ElementType> getBatch(final AtomicReference<BatchType> batch) {
		return new DomainObjectListProvider<ElementType>() {
			@Override
			public List<ElementType> getList() {
				return findByBatch(batch.get());
			}
		};
	}

	/** The stored transactions of the batch, in the order they were added */
	@SuppressWarnings("unchecked")
	public List<ElementType> findByBatch(final BatchType batch) {
		final BatchType stored = null == batch ? null
				: getEntityManager().find((Class<BatchType>) batch.getClass(), batch.getId());
		return null == stored ? new ArrayList<>() : new ArrayList<>(stored.getEntries());
	}

	/** Sets the defaults of a transaction that depend on stored data, where values are missing */
	public abstract void setDefaults(ElementType element);
}

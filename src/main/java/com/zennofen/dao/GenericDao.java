/*
 * Gives each entity type create, find, count and remove operations on the JPA entity manager that
 * guice-persist supplies. The manager is fetched from the injected provider on every use, so each
 * call works with the manager current at that time. The finders open no transaction of their own.
 * Subclasses pass their class to the protected constructor, and the TypeLiteral constructor lets
 * Guice build a DAO for any type.
 */
package com.zennofen.dao;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.persist.Transactional;
import com.zennofen.domain.Batch;
import com.zennofen.domain.BatchElement;
import com.zennofen.listprovider.DomainObjectListProvider;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.metamodel.SingularAttribute;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Data access for one kind of domain object, through the entity manager of guice-persist.
 * Changes run in a transaction each.
 */
public class GenericDao<T> {

	/**
	 * Field injection happens after construction, so getEntityManager cannot be used inside any
	 * constructor.
	 */
	@Inject
	private Provider<EntityManager> entityManagerProvider;

	protected final Class<T> entityClass;

	protected GenericDao(final Class<T> entityClass) {
		this.entityClass = entityClass;
	}

	@SuppressWarnings("unchecked")
	@Inject
	public GenericDao(final TypeLiteral<T> type) {
		// getRawType drops the type arguments. For example, a request for
		// GenericDao<AbstractModelObject> yields AbstractModelObject.class.
		this((Class<T>) type.getRawType());
	}

	protected EntityManager getEntityManager() {
		return entityManagerProvider.get();
	}

	public T newInstance() {
		try {
			return entityClass.getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException
				| NoSuchMethodException e) {
			throw new IllegalStateException("Cannot create a new " + entityClass.getSimpleName(), e);
		}
	}

	@Transactional
	public void persist(final T object) {
		getEntityManager().persist(object);
	}

	@Transactional
	public <S extends T> S merge(final S object) {
		// Callers must use the returned managed copy, because the object passed in stays detached.
		return getEntityManager().merge(object);
	}

	/** Removes the object, whether it is managed or detached */
	@Transactional
	public void removeGeneric(final T object) {
		final EntityManager em = getEntityManager();
		// em.remove accepts only managed instances, so a detached object is first merged and its
		// managed copy is removed.
		em.remove(em.contains(object) ? object : em.merge(object));
	}

	/**
	 * Removes transactions from their batch and deletes them; the given batch object no longer lists them
	 * either, so that merging it again does not bring them back.
	 */
	@Transactional
	public <E extends BatchElement<?>> void removeFromBatch(final Batch<E, ?> batch,
			final Collection<? extends E> elements) {
		final EntityManager em = getEntityManager();
		// The copy keeps the loop stable when elements is the batch's own entry list, which the
		// loop shrinks.
		final List<E> toRemove = new ArrayList<>(elements);
		final Batch<E, ?> managedBatch = em.contains(batch) ? batch : em.merge(batch);
		for (final E element : toRemove) {
			final E managed = em.contains(element) ? element : em.merge(element);
			managedBatch.getEntries().remove(managed);
			managed.setBatch(null);
			em.remove(managed);
		}
		// When the batch was already managed, this is the list the loop already emptied. Otherwise
		// it clears the detached copy so that a later merge does not restore the entries.
		batch.getEntries().removeAll(toRemove);
	}

	public void detach(final T object) {
		getEntityManager().detach(object);
	}

	public List<T> findAll() {
		final CriteriaQuery<T> query = getEntityManager().getCriteriaBuilder().createQuery(entityClass);
		return getEntityManager().createQuery(query.select(query.from(entityClass))).getResultList();
	}

	/** All objects, read anew on each {@link DomainObjectListProvider#getList()} */
	public DomainObjectListProvider<T> getAll() {
		return new DomainObjectListProvider<T>() {
			@Override
			public List<T> getList() {
				return findAll();
			}
		};
	}

	public long countAll() {
		final CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
		final CriteriaQuery<Long> query = cb.createQuery(Long.class);
		return getEntityManager().createQuery(query.select(cb.count(query.from(entityClass)))).getSingleResult();
	}

	public <V> List<T> findByProperty(final SingularAttribute<? super T, V> attribute, final V value) {
		final CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
		final CriteriaQuery<T> query = cb.createQuery(entityClass);
		final Root<T> root = query.from(entityClass);
		// A null value becomes IS NULL, because an equality test against null matches no row.
		query.select(root).where(null == value ? cb.isNull(root.get(attribute)) : cb.equal(root.get(attribute), value));
		return getEntityManager().createQuery(query).getResultList();
	}
}

package com.zennofen.dao;

import com.google.inject.Inject;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.BankStatementEntry;
import com.zennofen.listprovider.DomainObjectListProvider;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the entries of imported bank statements.
 */
public class BankStatementEntryDao extends GenericDao<BankStatementEntry> {

	@Inject
	public BankStatementEntryDao() {
		super(BankStatementEntry.class);
	}

	/** The newest entries by booking date, at most the given number */
	public List<BankStatementEntry> getTop(final int number) {
		final CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
		final CriteriaQuery<BankStatementEntry> query = cb.createQuery(BankStatementEntry.class);
		final Root<BankStatementEntry> root = query.from(BankStatementEntry.class);
		query.select(root).orderBy(cb.desc(root.get("bookgDt")), cb.desc(root.get("id")));
		return getEntityManager().createQuery(query).setMaxResults(number).getResultList();
	}

	/** The entries booked from the start date to the end date, both included; a missing date does not limit */
	public List<BankStatementEntry> findByBookingDate(final LocalDate startDate, final LocalDate endDate) {
		final CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
		final CriteriaQuery<BankStatementEntry> query = cb.createQuery(BankStatementEntry.class);
		final Root<BankStatementEntry> root = query.from(BankStatementEntry.class);
		final List<Predicate> predicates = new ArrayList<>();
		if (null != startDate) {
			predicates.add(cb.greaterThanOrEqualTo(root.get("bookgDt"), startDate));
		}
		if (null != endDate) {
			predicates.add(cb.lessThanOrEqualTo(root.get("bookgDt"), endDate));
		}
		query.select(root).where(predicates.toArray(new Predicate[0])).orderBy(cb.desc(root.get("bookgDt")),
				cb.desc(root.get("id")));
		return getEntityManager().createQuery(query).getResultList();
	}

	/** The entries booked in a range of dates that can be changed afterwards */
	public Range getRange(final LocalDate startDate, final LocalDate endDate) {
		return new Range(startDate, endDate);
	}

	/**
	 * The entries booked from the start date to the end date, both included, read anew on each
	 * {@link #getList()}; the dates are bean properties.
	 */
	public class Range extends AbstractModelObject implements DomainObjectListProvider<BankStatementEntry> {

		private LocalDate startDate;

		private LocalDate endDate;

		public Range(final LocalDate startDate, final LocalDate endDate) {
			this.startDate = startDate;
			this.endDate = endDate;
		}

		public LocalDate getStartDate() {
			return startDate;
		}

		public void setStartDate(final LocalDate startDate) {
			firePropertyChange("startDate", this.startDate, this.startDate = startDate);
		}

		public LocalDate getEndDate() {
			return endDate;
		}

		public void setEndDate(final LocalDate endDate) {
			firePropertyChange("endDate", this.endDate, this.endDate = endDate);
		}

		@Override
		public List<BankStatementEntry> getList() {
			return findByBookingDate(startDate, endDate);
		}
	}
}

package com.zennofen.dao;

import com.google.inject.Inject;
import com.google.inject.persist.Transactional;
import com.zennofen.domain.PeerBankAccountGroup;
import com.zennofen.listprovider.DomainObjectListProvider;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Data access for the groups of peer bank accounts.
 */
public class PeerBankAccountGroupDao extends GenericDao<PeerBankAccountGroup> {

	@Inject
	public PeerBankAccountGroupDao() {
		super(PeerBankAccountGroup.class);
	}

	/** All groups but the given ones (compared by id), read anew on each {@link DomainObjectListProvider#getList()} */
	public DomainObjectListProvider<PeerBankAccountGroup> getAllExcept(final Set<PeerBankAccountGroup> except) {
		final Set<Long> exceptIds = except.stream().map(PeerBankAccountGroup::getId).collect(Collectors.toSet());
		return new DomainObjectListProvider<PeerBankAccountGroup>() {
			@Override
			public List<PeerBankAccountGroup> getList() {
				return findAll().stream().filter(g -> !exceptIds.contains(g.getId())).collect(Collectors.toList());
			}
		};
	}

	/** Removes the group with its memberships and scheduled tasks */
	@Transactional
	public void remove(final PeerBankAccountGroup group) {
		removeGeneric(group);
	}

	/** Reads the group anew from the database, when it is managed by the entity manager */
	public void refresh(final PeerBankAccountGroup group) {
		final EntityManager em = getEntityManager();
		if (em.contains(group)) {
			em.refresh(group);
		}
	}
}

package com.zennofen.listprovider;

import com.zennofen.domain.AbstractModelObject;

import java.util.List;

/**
 * Supplies the current list of domain objects that a view shows; asked again on every refresh.
 */
public abstract class DomainObjectListProvider<T> extends AbstractModelObject {

	public abstract List<T> getList();
}

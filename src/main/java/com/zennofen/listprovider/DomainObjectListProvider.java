package com.zennofen.listprovider;

import java.util.List;

/**
 * Supplies the current list of domain objects that a view shows; asked again on every refresh.
 */
@FunctionalInterface
public interface DomainObjectListProvider<T> {

	List<T> getList();
}

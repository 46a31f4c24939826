package com.zennofen.domain;

import java.util.List;

/**
 * Names the properties of a bean that the user sees (the GUI's BeanGui, which leaves out those of
 * features that the licence does not grant).
 *
 * @param <T> the kind of bean
 */
public interface VisibleProperties<T> {

	List<String> getVisibleProperties(T bean);
}

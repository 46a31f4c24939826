package com.zennofen.gui.annotation;

import java.util.List;

/**
 * Chooses the objects that a selection offers out of all of them.
 */
public interface Filter<T> {

	/**
	 * Takes all the objects and returns the ones the selection offers.
	 */
	List<T> getList(List<T> list);
}

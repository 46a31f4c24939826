package com.zennofen.importer;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Reads objects from an import file.
 *
 * @param <T> the kind of object read
 */
public interface Importer<T> {

	/**
	 * Reads the file.
	 *
	 * @throws IllegalArgumentException when a row cannot be read; {@link #getErrorRow()} then names it
	 * @throws InterruptedException     when the thread is interrupted (the user cancelled)
	 */
	void parse() throws InstantiationException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, IntrospectionException, IOException, InterruptedException;

	/** The objects read, in the order of the file */
	List<T> getBeans();

	/** The number of the row (as the user counts, from 1) that could not be read, or null */
	Integer getErrorRow();

	/** The text in the given column of the row that an object was read from, or null where blank */
	String getTableProperty(T bean, String column);
}

package com.zennofen.importer;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

/**
 * Reads the transactions of a batch from an import file, and the batch itself where the file describes one.
 *
 * @param <B> the kind of batch
 * @param <E> the kind of transaction
 */
public interface BatchImporter<B, E> {

	/** Reads the file */
	void parse() throws InstantiationException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, IntrospectionException, IOException, InterruptedException;

	/** The transactions read */
	Collection<E> getBeans();

	/** The batch read with its transactions, or null where the file holds transactions only */
	B getBatch();
}

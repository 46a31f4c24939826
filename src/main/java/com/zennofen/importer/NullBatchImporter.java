package com.zennofen.importer;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

/**
 * A batch importer of files that hold transactions only (CSV, Excel): it reads them with an importer
 * and has no batch, so that the caller puts them into a new one.
 */
public class NullBatchImporter<B, E> implements BatchImporter<B, E> {

	private final Importer<E> importer;

	public NullBatchImporter(final Importer<E> importer) {
		this.importer = importer;
	}

	@Override
	public void parse() throws InstantiationException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, IntrospectionException, IOException, InterruptedException {
		importer.parse();
	}

	@Override
	public Collection<E> getBeans() {
		return importer.getBeans();
	}

	/** @return null: the file describes no batch */
	@Override
	public B getBatch() {
		return null;
	}
}

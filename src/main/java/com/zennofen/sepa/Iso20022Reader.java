package com.zennofen.sepa;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.UnmarshalException;
import jakarta.xml.bind.Unmarshaller;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.Source;

/**
 * Reads an ISO 20022 message into the JAXB classes of one version, and walks it by the element names of
 * the message definition (paths like {@code "PmtInf.Cdtr.Nm"}). The versions of a message share those
 * names while their generated types differ, so one mapping serves every version.
 *
 * @param <D> the JAXB document of the version
 */
public abstract class Iso20022Reader<D> {

	private final Class<D> documentClass;

	protected Iso20022Reader(final Class<D> documentClass) {
		this.documentClass = documentClass;
	}

	private Unmarshaller unmarshaller() throws JAXBException {
		return JAXBContext.newInstance(documentClass.getPackageName(), documentClass.getClassLoader()).createUnmarshaller();
	}

	/** Reads the document whatever the namespace of its root: the elements of another version are left out */
	protected JAXBElement<D> readAnyVersion(final Source source) throws JAXBException {
		return unmarshaller().unmarshal(source, documentClass);
	}

	/** Reads a document of this version; another root element is an error */
	@SuppressWarnings("unchecked")
	protected JAXBElement<D> read(final InputStream in) throws JAXBException {
		final Object root = unmarshaller().unmarshal(in);
		if (root instanceof JAXBElement<?> element && documentClass.isInstance(element.getValue())) {
			return (JAXBElement<D>) element;
		}
		throw new UnmarshalException("Not a document of " + documentClass.getPackageName());
	}

	/** All values at the path, through repeated elements; the path may give alternatives separated by | */
	protected static List<Object> all(final Object node, final String path) {
		for (final String alternative : path.split("\\|")) {
			List<Object> nodes = null == node ? List.of() : List.of(node);
			for (final String name : alternative.split("\\.")) {
				final List<Object> next = new ArrayList<>();
				for (final Object n : nodes) {
					final Object child = child(n, name);
					if (child instanceof Collection<?> c) {
						next.addAll(c);
					} else if (null != child) {
						next.add(child);
					}
				}
				nodes = next;
			}
			if (!nodes.isEmpty()) {
				return nodes;
			}
		}
		return List.of();
	}

	private static Object child(final Object node, final String name) {
		for (final String prefix : new String[] { "get", "is" }) {
			try {
				return node.getClass().getMethod(prefix + name).invoke(node);
			} catch (final NoSuchMethodException e) {
				// the element is not in this type: try the next prefix
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	/** The first value at the path, or null */
	protected static Object get(final Object node, final String path) {
		final List<Object> values = all(node, path);
		return values.isEmpty() ? null : values.get(0);
	}

	/** The text at the path: a code by its name, repeated texts joined by a space; null where missing */
	protected static String str(final Object node, final String path) {
		final List<Object> values = all(node, path);
		return values.isEmpty() ? null
				: values.stream().map(v -> v instanceof Enum<?> e ? e.name() : v.toString()).collect(Collectors.joining(" "));
	}

	/** The first value at the path followed by one of the suffixes, tried in turn for each alternative */
	private static Object suffixed(final Object node, final String path, final String... suffixes) {
		return get(node, Arrays.stream(path.split("\\|")).flatMap(p -> Arrays.stream(suffixes).map(p::concat))
				.collect(Collectors.joining("|")));
	}

	/** The amount (the value of an amount with currency) at the path */
	protected static BigDecimal amount(final Object node, final String path) {
		return (BigDecimal) suffixed(node, path, ".Value", "");
	}

	/** The date at the path: an ISO date, or a choice of date and date-time */
	protected static LocalDate date(final Object node, final String path) {
		final Object value = suffixed(node, path, ".Dt", ".DtTm", "");
		return value instanceof XMLGregorianCalendar c ? LocalDate.of(c.getYear(), c.getMonth(), c.getDay()) : null;
	}
}

package com.zennofen.exporter;

import com.zennofen.domain.ImportProfile;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Writes objects to a table (a CSV file, an Excel sheet) as an export profile maps them, the counterpart of the
 * importer's {@link com.zennofen.importer.TableImporter}: a header row with the profile's column names, then a row
 * per object with the values of the mapped properties; dates in the profile's date format, amounts with its
 * decimal separator, enums by name. A property that the objects reach through another object (a mandate's debtor
 * IBAN) is read there; one that they lack stays empty.
 *
 * @param <T> the kind of objects
 */
public abstract class Exporter<T> {

	private static final Map<String, String> PATHS = Map.of("debtorIban", "debtor.iban", "creditorId",
			"directDebitContract.creditorId");

	protected final File file;
	protected final ImportProfile profile;

	protected Exporter(final File file, final ImportProfile profile) {
		this.file = file;
		this.profile = profile;
	}

	/** Writes the header row and a row per object; amounts stay numbers where the table has them */
	protected abstract void write(List<String> header, List<List<Object>> rows) throws IOException;

	public void exportBatch(final Collection<T> beans) throws IOException {
		final List<String> properties = new ArrayList<>(profile.properties());
		final List<List<Object>> rows = new ArrayList<>();
		for (final T bean : beans) {
			final List<Object> row = new ArrayList<>();
			for (final String property : properties) {
				Object value;
				try {
					value = PropertyUtils.getNestedProperty(bean, PATHS.getOrDefault(property, property));
				} catch (ReflectiveOperationException | RuntimeException e) {
					value = null;
				}
				row.add(value instanceof BigDecimal ? value : text(value));
			}
			rows.add(row);
		}
		write(properties.stream().map(p -> profile.getColumn(p).trim()).toList(), rows);
	}

	protected String text(final Object value) {
		if (value instanceof LocalDate date) {
			return date.format(profile.dateFormatter());
		}
		if (value instanceof BigDecimal amount) {
			return amount.toPlainString().replace(".", decimalSeparator());
		}
		return value instanceof Enum<?> e ? e.name() : null == value ? "" : value.toString();
	}

	private String decimalSeparator() {
		return null == profile.getDecimalSeparator() || profile.getDecimalSeparator().isEmpty() ? "."
				: profile.getDecimalSeparator();
	}
}

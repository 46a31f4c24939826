package com.zennofen.importer;

import com.zennofen.domain.ImportProfile;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads objects from a table (a CSV file, an Excel sheet) whose first filled row names the columns, as an
 * import profile maps them: each mapped property of the profile names the column whose cells fill the
 * object's property of the same name, converted to its type (number with the profile's decimal separator,
 * date in its date format, yes or no, the name of an enum constant). Cells of mapped properties that the
 * objects lack (e.g. the debtor's IBAN of a mandate) stay available through {@link #getTableProperty}.
 * Empty rows are skipped; the first row that cannot be read ends the import.
 */
public abstract class TableImporter<T> implements Importer<T> {

	private static final Set<String> TRUE = Set.of("true", "yes", "y", "ja", "j", "1", "x", "waar");
	private static final Set<String> FALSE = Set.of("false", "no", "n", "nee", "0", "onwaar");

	protected final ImportProfile profile;
	private final Class<T> type;
	private final List<T> beans = new ArrayList<>();
	private final Map<T, Map<String, String>> rows = new IdentityHashMap<>();
	private Integer errorRow;

	protected TableImporter(final ImportProfile profile, final Class<T> type) {
		this.profile = profile;
		this.type = type;
	}

	/** The rows of the table, the n-th row at index n - 1 (empty rows as empty arrays or blank cells) */
	protected abstract List<String[]> readRows() throws IOException;

	/** The profile's decimal separator, "." where it has none */
	protected String decimalSeparator() {
		return StringUtils.defaultIfEmpty(profile.getDecimalSeparator(), ".");
	}

	@Override
	public void parse() throws InstantiationException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, IntrospectionException, IOException, InterruptedException {
		beans.clear();
		rows.clear();
		errorRow = null;
		final List<String[]> table = readRows();
		int r = 0;
		while (r < table.size() && isEmpty(table.get(r))) {
			r++;
		}
		if (r == table.size()) {
			return;
		}
		final String[] header = table.get(r);
		final Map<String, Integer> columns = new HashMap<>();
		for (int i = header.length - 1; i >= 0; i--) {
			columns.put(StringUtils.trimToEmpty(StringUtils.removeStart(header[i], "\uFEFF")), i);
		}
		final Map<String, PropertyDescriptor> properties = new HashMap<>();
		for (final PropertyDescriptor descriptor : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
			if (null != descriptor.getWriteMethod()) {
				properties.put(descriptor.getName(), descriptor);
			}
		}
		for (final String column : profile.columns()) {
			if (!columns.containsKey(column)) {
				errorRow = r + 1;
				throw new IllegalArgumentException(String.format("The file has no column %s.", column));
			}
		}
		while (++r < table.size()) {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			final String[] cells = table.get(r);
			if (isEmpty(cells)) {
				continue;
			}
			final T bean = type.getDeclaredConstructor().newInstance();
			final Map<String, String> values = new HashMap<>();
			columns.forEach((column, i) -> values.put(column, i < cells.length ? StringUtils.trimToNull(cells[i]) : null));
			for (final String property : profile.properties()) {
				final String column = profile.getColumn(property).trim();
				final PropertyDescriptor descriptor = properties.get(property);
				final String value = values.get(column);
				if (null == descriptor || null == value) {
					continue;
				}
				try {
					descriptor.getWriteMethod().invoke(bean, convert(value, descriptor.getPropertyType()));
				} catch (final RuntimeException | InvocationTargetException e) {
					errorRow = r + 1;
					throw new IllegalArgumentException(String.format("Row %d, column %s: \"%s\" cannot be read.", r + 1, column, value), e);
				}
			}
			beans.add(bean);
			rows.put(bean, values);
		}
	}

	private Object convert(final String value, final Class<?> target) {
		if (String.class == target) {
			return value;
		}
		if (LocalDate.class == target) {
			return LocalDate.parse(value, profile.dateFormatter());
		}
		if (BigDecimal.class == target) {
			final String separator = decimalSeparator();
			return new BigDecimal(StringUtils.deleteWhitespace(value).replace(",".equals(separator) ? "." : ",", "")
					.replace(separator, "."));
		}
		if (boolean.class == target || Boolean.class == target) {
			if (TRUE.contains(value.toLowerCase()) || FALSE.contains(value.toLowerCase())) {
				return TRUE.contains(value.toLowerCase());
			}
		} else if (int.class == target || Integer.class == target) {
			return Integer.valueOf(value);
		} else if (long.class == target || Long.class == target) {
			return Long.valueOf(value);
		} else if (target.isEnum()) {
			for (final Object constant : target.getEnumConstants()) {
				if (((Enum<?>) constant).name().equalsIgnoreCase(value)) {
					return constant;
				}
			}
		}
		throw new IllegalArgumentException(value + " is no " + target.getSimpleName());
	}

	private static boolean isEmpty(final String[] cells) {
		return null == cells || StringUtils.isAllBlank(cells);
	}

	@Override
	public List<T> getBeans() {
		return beans;
	}

	@Override
	public Integer getErrorRow() {
		return errorRow;
	}

	@Override
	public String getTableProperty(final T bean, final String column) {
		final Map<String, String> values = rows.get(bean);
		return null == values || null == column ? null : values.get(column.trim());
	}
}

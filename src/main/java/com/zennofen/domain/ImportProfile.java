package com.zennofen.domain;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DecimalFormatSymbols;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A named profile for importing objects from, or exporting them to, a CSV or Excel file: the field
 * separator, the decimal separator, the date format, and the column mapping. Each kind of profile is a
 * subclass whose String properties (its mapping properties) are named like the properties of the
 * objects it imports and hold the names of the file's columns for them; a blank one is not mapped.
 * All profiles are stored in one table.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "PROFILE_TYPE", length = 64)
public abstract class ImportProfile extends AbstractModelObject {

	/**
	 * The date format of new profiles. Date formats are written in lower case: d day, m month, y year,
	 * anything else as it stands (see {@link #dateFormatter()}).
	 */
	public static final String defaultDateFormat = "dd-mm-yyyy";

	/** The decimal separator of new export profiles: the one of the default locale */
	public static final String defaultDecimalSeparator = String
			.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(length = 140)
	private String importProfileName;

	@Column(length = 4)
	private String separator;

	@Column(length = 4)
	private String decimalSeparator;

	@Column(length = 32)
	private String dateFormat;

	/**
	 * Maps each visible mapping property of the profile to the column of the same name (and leaves the
	 * others unmapped): the profile of an export whose columns are named after the properties.
	 *
	 * @param visibleProperties the properties that the user sees; all mapping properties if null
	 */
	public static <T extends ImportProfile> void setIdentityMapping(final T profile,
			final VisibleProperties<T> visibleProperties) {
		final List<String> visible = null == visibleProperties ? null
				: visibleProperties.getVisibleProperties(profile);
		for (final String property : profile.mappingProperties()) {
			profile.setColumn(property, null == visible || visible.contains(property) ? property : null);
		}
	}

	public String getImportProfileName() {
		return importProfileName;
	}

	public void setImportProfileName(final String importProfileName) {
		firePropertyChange("importProfileName", this.importProfileName, this.importProfileName = importProfileName);
	}

	/** The field separator of CSV files, one character */
	public String getSeparator() {
		return separator;
	}

	public void setSeparator(final String separator) {
		firePropertyChange("separator", this.separator, this.separator = separator);
	}

	/** The decimal separator of amounts in CSV files, one character */
	public String getDecimalSeparator() {
		return decimalSeparator;
	}

	public void setDecimalSeparator(final String decimalSeparator) {
		firePropertyChange("decimalSeparator", this.decimalSeparator, this.decimalSeparator = decimalSeparator);
	}

	/** The format of dates in the file, in lower case ({@link #defaultDateFormat}) */
	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(final String dateFormat) {
		firePropertyChange("dateFormat", this.dateFormat, this.dateFormat = dateFormat);
	}

	/**
	 * The date format as a formatter: d day, m month, y year; other letters and signs stand as they
	 * are. The default format if none is set.
	 */
	public DateTimeFormatter dateFormatter() {
		final String format = StringUtils.isBlank(dateFormat) ? defaultDateFormat : dateFormat.trim();
		final StringBuilder pattern = new StringBuilder();
		for (final char c : format.toLowerCase().toCharArray()) {
			switch (c) {
			case 'd':
				pattern.append('d');
				break;
			case 'm':
				pattern.append('M');
				break;
			case 'y':
				pattern.append('y');
				break;
			case '\'':
				pattern.append("''");
				break;
			default:
				if (Character.isLetter(c)) {
					pattern.append('\'').append(c).append('\'');
				} else {
					pattern.append(c);
				}
			}
		}
		return DateTimeFormatter.ofPattern(pattern.toString());
	}

	/**
	 * The mapping properties of this kind of profile: its String properties declared below
	 * ImportProfile, in the order of their declaration.
	 */
	public List<String> mappingProperties() {
		final List<String> properties = new ArrayList<>();
		for (final Field field : mappingFields(getClass())) {
			properties.add(field.getName());
		}
		return properties;
	}

	/** The mapping properties that name a column: the properties of the objects that the profile fills */
	public Set<String> properties() {
		final Set<String> mapped = new LinkedHashSet<>();
		for (final String property : mappingProperties()) {
			if (StringUtils.isNotBlank(getColumn(property))) {
				mapped.add(property);
			}
		}
		return mapped;
	}

	/** The names of the columns that the profile maps, in the order of its properties */
	public Set<String> columns() {
		final Set<String> columns = new LinkedHashSet<>();
		for (final String property : properties()) {
			columns.add(getColumn(property).trim());
		}
		return columns;
	}

	/**
	 * The column that a mapping property is mapped to.
	 *
	 * @return the column name, or null if the property is not mapped
	 * @throws IllegalArgumentException if the profile has no such mapping property
	 */
	public String getColumn(final String property) {
		return (String) invoke(accessor("get", property));
	}

	/**
	 * Maps a mapping property to a column (null: not mapped).
	 *
	 * @throws IllegalArgumentException if the profile has no such mapping property
	 */
	public void setColumn(final String property, final String column) {
		invoke(accessor("set", property, String.class), column);
	}

	private Method accessor(final String prefix, final String property, final Class<?>... parameterTypes) {
		if (!mappingProperties().contains(property)) {
			throw new IllegalArgumentException(getClass().getSimpleName() + " has no mapping property " + property);
		}
		try {
			return getClass().getMethod(prefix + StringUtils.capitalize(property), parameterTypes);
		} catch (final NoSuchMethodException e) {
			throw new IllegalStateException(getClass().getSimpleName() + " has no " + prefix + "ter of " + property, e);
		}
	}

	private Object invoke(final Method method, final Object... arguments) {
		try {
			return method.invoke(this, arguments);
		} catch (final IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (final InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		}
	}

	private static List<Field> mappingFields(final Class<?> clazz) {
		if (ImportProfile.class.equals(clazz) || !ImportProfile.class.isAssignableFrom(clazz)) {
			return new ArrayList<>();
		}
		final List<Field> fields = mappingFields(clazz.getSuperclass());
		for (final Field field : clazz.getDeclaredFields()) {
			final int modifiers = field.getModifiers();
			if (String.class.equals(field.getType()) && !Modifier.isStatic(modifiers)
					&& !Modifier.isTransient(modifiers) && !field.isSynthetic()
					&& !field.getName().startsWith("_persistence")) {
				fields.add(field);
			}
		}
		return fields;
	}

	@Override
	public String toString() {
		return StringUtils.defaultString(importProfileName);
	}
}

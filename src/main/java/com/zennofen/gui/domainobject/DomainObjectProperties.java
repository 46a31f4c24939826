package com.zennofen.gui.domainobject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A bean property of the domain objects T that the GUI shows: its name, type and accessors.
 */
public class DomainObjectProperties<T> {

	public final String property;
	public final Class<?> type;
	public final Method getter;
	/** null for a read-only property */
	public final Method setter;
	/** whether the user may change it */
	public final boolean editable;

	public DomainObjectProperties(final String property, final Class<?> type, final Method getter, final Method setter,
			final boolean editable) {
		this.property = property;
		this.type = type;
		this.getter = getter;
		this.setter = setter;
		this.editable = editable;
	}

	public Object get(final Object bean) {
		return invoke(getter, bean);
	}

	public void set(final Object bean, final Object value) {
		invoke(setter, bean, value);
	}

	private static Object invoke(final Method method, final Object bean, final Object... args) {
		try {
			return method.invoke(bean, args);
		} catch (final IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException("Cannot access " + method, e);
		}
	}
}

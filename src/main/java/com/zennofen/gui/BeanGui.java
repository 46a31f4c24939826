package com.zennofen.gui;

import com.google.inject.Injector;
import com.zennofen.domain.AbstractModelObject;
import com.zennofen.domain.AddSctGroupTemplate;
import com.zennofen.domain.AddSddGroupTemplate;
import com.zennofen.domain.ImportProfile;
import com.zennofen.domain.VisibleProperties;
import com.zennofen.gui.annotation.Filter;
import com.zennofen.gui.annotation.SctGroupFilter;
import com.zennofen.gui.annotation.SddGroupFilter;
import com.zennofen.gui.domainobject.DomainObjectProperties;
import com.zennofen.license.FeatureManager;
import com.zennofen.validation.DirectDebitInitiationValidator;
import com.zennofen.validation.IbanValidator;
import com.zennofen.validation.OwnBankAccountBicValidator;
import com.zennofen.validation.OwnBankAccountIbanValidatorEmptyOk;

import jakarta.persistence.Embeddable;
import jakarta.persistence.EntityManager;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;

/**
 * What the GUI shows of a kind of bean: its properties in the order of their fields (else those of the class itself
 * first), without internal ones, collections and those of features that the licence does not grant (of an import
 * profile: its mapping properties); which of them the user may change, and the validator and choices of a property.
 */
public class BeanGui<T> implements VisibleProperties<T> {

	/** Hidden properties by simple class name ("" for all classes), as patterns */
	private static final Map<String, String> HIDDEN = Map.of(
			"", "id|.*Rounded|transactionLimits|btl91SeqState|lastUpdateCheck|normalizeAddressBookOnStartup|rebuildHistory",
			"PeerBankAccount", "agt[A-Z].*", "PeerBankAccountGroupMembershipView", "peerBankAccountGroupMembership",
			"MessageView", "message", "TransactionHistoryView", "object",
			"OwnBankAccount", "initgPty_Id_OrgId_Othr_Id|default(Sdd|Sct)Format|nonSepaCtFormat|defaultCtChargeBearer"
					+ "|omitBicInSepaPayments|appendedHash.*|hashEncoding");
	/** Properties that the program sets, not the user */
	private static final Map<String, String> READ_ONLY = Map.of("AbstractBatch", "status|visibility|creDtTm|msgId",
			"ScheduledTask", "scheduledTaskStatus|batch",
			"PeerBankAccountGroupMembership", "peerBankAccount|peerBankAccountGroup");

	private final FeatureManager featureManager;

	public BeanGui(final FeatureManager featureManager) {
		this.featureManager = featureManager;
	}

	@Override
	public List<String> getVisibleProperties(final T bean) {
		final List<DomainObjectProperties<T>> props = new ArrayList<>();
		getDomainObjectProperties(bean, props);
		return props.stream().map(p -> p.property).toList();
	}

	/** Adds the visible properties of the bean to the list */
	public void getDomainObjectProperties(final T bean, final List<DomainObjectProperties<T>> props) {
		final List<DomainObjectProperties<T>> all = getProperties(bean.getClass());
		if (bean instanceof ImportProfile profile) {
			all.removeIf(p -> !profile.mappingProperties().contains(p.property));
		}
		props.addAll(all);
	}

	/** The visible properties of the class */
	public List<DomainObjectProperties<T>> getProperties(final Class<?> type) {
		final Map<String, Integer> order = new HashMap<>();
		final List<Class<?>> hierarchy = new ArrayList<>();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			hierarchy.add(0, c);
		}
		hierarchy.forEach(c -> {
			for (final Field f : c.getDeclaredFields()) {
				order.putIfAbsent(f.getName(), order.size());
			}
		});
		final List<DomainObjectProperties<T>> props = new ArrayList<>();
		try {
			for (final PropertyDescriptor d : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
				final String name = d.getName();
				if (null != d.getPropertyType() && null != d.getReadMethod() && isShown(d.getPropertyType())
						&& !matches(HIDDEN, type, name) && isFeatureEnabled(name)) {
					props.add(new DomainObjectProperties<>(name, d.getPropertyType(), d.getReadMethod(), d.getWriteMethod(),
							null != d.getWriteMethod() && !matches(READ_ONLY, type, name)));
				}
			}
		} catch (final IntrospectionException e) {
			throw new IllegalStateException(e);
		}
		props.sort(Comparator.<DomainObjectProperties<T>, Integer>comparing(p -> order.getOrDefault(p.property, Integer.MAX_VALUE))
				.thenComparing(p -> p.getter.getDeclaringClass() != type));
		return props;
	}

	/** Whether the licence grants the feature that the property belongs to */
	public boolean isFeatureEnabled(final String property) {
		return switch (property) {
		case "uniqueId" -> featureManager.isUniqueId();
		case "reconciliationStatus" -> featureManager.canReconcile();
		case "appendedHashSdd", "appendedHashSct" -> featureManager.isAppendHash();
		case "hashEncoding", "hashPrintMode" -> featureManager.isHashEncoding();
		default -> featureManager.isMultiCurrency() || !property
				.matches(".*(_Ccy|Currency)|agt[A-Z].*|nonSepaCtFormat|cdtrAcct_Id_Othr_Id|cdtrAgt_FinInstnId_(Nm|PstlAdr.*)");
		};
	}

	/** The validator of the user's input for the property, or null */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public IValidator<Object> getValidator(final Injector injector, final String property) {
		if ("creditorId".equals(property)) {
			return v -> null != v && DirectDebitInitiationValidator.isValidCreditorId(v.toString()) ? ValidationStatus.ok()
					: ValidationStatus.error(v + " is not a valid creditor identifier.");
		}
		final Class<? extends IValidator> type = "iban".equals(property)
				? featureManager.isAllowBankAccountOnly() ? OwnBankAccountIbanValidatorEmptyOk.class : IbanValidator.class
				: property.endsWith("IBAN") ? OwnBankAccountIbanValidatorEmptyOk.class
				: property.matches("bic|.*_BIC") ? OwnBankAccountBicValidator.class : null;
		return null == type ? null : injector.getInstance(type);
	}

	/** The objects that a property referring to entities may take: all of them, or a filtered list */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Object> getChoices(final EntityManager em, final Class<?> type, final DomainObjectProperties<T> p) {
		final List<Object> all = em.createQuery("SELECT e FROM " + p.type.getSimpleName() + " e").getResultList();
		final Filter filter = !"group".equals(p.property) ? null
				: AddSddGroupTemplate.class.isAssignableFrom(type) ? new SddGroupFilter()
				: AddSctGroupTemplate.class.isAssignableFrom(type) ? new SctGroupFilter() : null;
		return null == filter ? all : filter.getList(all);
	}

	/** The hint for a property: the name that an export gives its column */
	public String getHint(final DomainObjectProperties<T> p) {
		return p.property;
	}

	private static boolean isShown(final Class<?> t) {
		return t.isPrimitive() || t.isEnum() || t == String.class || t == Boolean.class || Number.class.isAssignableFrom(t)
				|| Temporal.class.isAssignableFrom(t) || t.isInterface() && t.getPackage() == AbstractModelObject.class.getPackage()
				|| AbstractModelObject.class.isAssignableFrom(t) && !t.isAnnotationPresent(Embeddable.class);
	}

	private static boolean matches(final Map<String, String> patterns, final Class<?> type, final String property) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			if (property.matches(patterns.getOrDefault(c == Object.class ? "" : c.getSimpleName(), ""))) {
				return true;
			}
		}
		return false;
	}
}

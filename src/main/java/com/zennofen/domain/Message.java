package com.zennofen.domain;

import com.google.gson.JsonSyntaxException;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A message from the maker, received from the update service as JSON and kept with whether the user
 * has read it. The JSON holds the texts (HTML) and subjects per language code, the language to fall
 * back to, the date, and optionally the support end date of the licences that the message is meant for:
 *
 * <pre>
 * {"date":"2024-05-01","defaultLocale":"en","requiredLicenseEndDate":"2024-12-31",
 *  "subject":{"en":"...","nl":"..."},"text":{"en":"&lt;p&gt;...&lt;/p&gt;","nl":"..."}}
 * </pre>
 */
@Entity
@Table(name = "CUSTOM_MESSAGE")
public class Message extends AbstractModelObject {

	/** The language that a message falls back to when it names none */
	public static final String FALLBACK_LOCALE = "en";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Lob
	@Column(name = "JSON")
	private String json;

	private boolean msgRead;

	@Transient
	private Content content;

	public Message() {
	}

	/**
	 * A message as received.
	 *
	 * @param json the JSON of the message, UTF-8
	 * @param read whether it counts as read
	 */
	public Message(final byte[] json, final boolean read) {
		this.json = new String(json, StandardCharsets.UTF_8);
		this.msgRead = read;
	}

	/** The language code that messages are shown in: the language of the user interface */
	public static String getDefaultLocale() {
		return Locale.getDefault().getLanguage();
	}

	public boolean isMsgRead() {
		return msgRead;
	}

	public void setMsgRead(final boolean msgRead) {
		firePropertyChange("msgRead", this.msgRead, this.msgRead = msgRead);
	}

	/**
	 * The text of the message in the language, else in the message's default language, else in
	 * {@value #FALLBACK_LOCALE}.
	 *
	 * @param language an ISO 639 language code
	 * @return the HTML text, or null if the message has none in these languages
	 * @throws JsonSyntaxException if the message is no message JSON
	 */
	public String getLocalizedMessage(final String language) {
		return localized(getContent().text, language);
	}

	/** {@link #getLocalizedMessage(String)} for the language of the locale */
	public String getLocalizedMessage(final Locale locale) {
		return getLocalizedMessage(locale.getLanguage());
	}

	/**
	 * The subject of the message, chosen like {@link #getLocalizedMessage(String)}.
	 *
	 * @throws JsonSyntaxException if the message is no message JSON
	 */
	public String getLocalizedSubject(final String language) {
		return localized(getContent().subject, language);
	}

	/**
	 * The date of the message, or null.
	 *
	 * @throws JsonSyntaxException if the message is no message JSON
	 */
	public LocalDate getDate() {
		return getContent().date;
	}

	/**
	 * The support end date of the licence that the message is meant for; null if it is meant for every
	 * licence.
	 *
	 * @throws JsonSyntaxException if the message is no message JSON
	 */
	public LocalDate getRequiredLicenseEndDate() {
		return getContent().requiredLicenseEndDate;
	}

	private String localized(final Map<String, String> texts, final String language) {
		if (null == texts) {
			return null;
		}
		String text = texts.get(language);
		if (StringUtils.isBlank(text) && null != getContent().defaultLocale) {
			text = texts.get(getContent().defaultLocale);
		}
		if (StringUtils.isBlank(text)) {
			text = texts.get(FALLBACK_LOCALE);
		}
		return text;
	}

	private Content getContent() {
		if (null == content) {
			final Content parsed = null == json ? null : License.getGsonCompact().fromJson(json, Content.class);
			if (null == parsed) {
				throw new JsonSyntaxException("Empty message");
			}
			content = parsed;
		}
		return content;
	}

	/** The JSON of a message */
	private static final class Content {
		private LocalDate date;
		private String defaultLocale;
		private LocalDate requiredLicenseEndDate;
		private Map<String, String> subject;
		private Map<String, String> text;
	}
}

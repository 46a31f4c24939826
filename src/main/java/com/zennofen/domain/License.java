package com.zennofen.domain;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.zennofen.gson.LocalDateTimeCalendarCompatibleTypeAdapter;
import com.zennofen.license.Product;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The licence of this installation (or of the ZENNOFEN Server, or of a client of it), as issued and
 * signed by the maker: who it is for, the product, the end of support and the features. It travels as
 * compact JSON; {@link #verify()} checks its signature against the maker's public key.
 */
@Entity
public class License {

	/** The id under which the licence of this installation is stored */
	public static final long STANDALONE_ID = 1L;

	/** The classpath resource with the maker's public key (X.509, DER). The project ships none. */
	public static final String PUBLIC_KEY_RESOURCE = "/com/zennofen/license/license-public-key.der";

	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	private static final String SIGNATURE_PROPERTY = "signature";

	private static final Logger log = LoggerFactory.getLogger(License.class);

	private static final Gson GSON_COMPACT = new GsonBuilder()
			.registerTypeAdapter(LocalDate.class, new LocalDateTypeAdapter().nullSafe())
			.registerTypeAdapter(LocalDateTime.class, new LocalDateTimeCalendarCompatibleTypeAdapter())
			.setExclusionStrategies(new ExclusionStrategy() {
				@Override
				public boolean shouldSkipField(final FieldAttributes field) {
					return null != field.getAnnotation(Id.class);
				}

				@Override
				public boolean shouldSkipClass(final Class<?> clazz) {
					return false;
				}
			})
			.create();

	@Id
	private long id = STANDALONE_ID;

	@Column(length = 64)
	private String serial;

	@Column(length = 64)
	private String userKey;

	@Column(length = 140)
	private String name;

	@Column(length = 254)
	private String email;

	@Enumerated(EnumType.STRING)
	@Column(length = 16)
	private Product product;

	private LocalDate supportEndDate;

	private boolean serverLicense;

	@Column(length = 64)
	private String serverSerial;

	@Embedded
	private Features features = new Features();

	@Column(length = 2048)
	private String signature;

	/**
	 * The Gson that writes and reads the JSON of licences and what travels with them (licence
	 * transfers, messages): no pretty printing, no nulls, dates as ISO dates, no database ids.
	 */
	public static Gson getGsonCompact() {
		return GSON_COMPACT;
	}

	/**
	 * Reads a licence from its JSON. The licence is not verified.
	 *
	 * @throws com.google.gson.JsonSyntaxException if the text is no licence JSON
	 */
	public static License fromJson(final String json) {
		return GSON_COMPACT.fromJson(json, License.class);
	}

	/** The compact JSON of the licence, with its signature */
	public String toJson() {
		return GSON_COMPACT.toJson(this);
	}

	/** What the signature signs: the compact JSON of the licence without its signature */
	private String getSignedContent() {
		final JsonObject json = GSON_COMPACT.toJsonTree(this).getAsJsonObject();
		json.remove(SIGNATURE_PROPERTY);
		return GSON_COMPACT.toJson(json);
	}

	/**
	 * Checks the signature of the licence ({@value #SIGNATURE_ALGORITHM} over {@link #getSignedContent()},
	 * Base64) against the maker's public key, the resource {@value #PUBLIC_KEY_RESOURCE}.
	 *
	 * @return true only if the licence is signed and the signature is valid for that key; false
	 *         without a signature or without the key
	 */
	public boolean verify() {
		if (StringUtils.isBlank(signature)) {
			return false;
		}
		final PublicKey publicKey = readPublicKey();
		if (null == publicKey) {
			return false;
		}
		try {
			final Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(publicKey);
			verifier.update(getSignedContent().getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.getDecoder().decode(signature.trim()));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			log.warn("Licence signature does not verify: {}", e.toString());
			return false;
		}
	}

	private static PublicKey readPublicKey() {
		try (InputStream in = License.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
			if (null == in) {
				log.debug("No licence public key {}", PUBLIC_KEY_RESOURCE);
				return null;
			}
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(in.readAllBytes()));
		} catch (IOException | GeneralSecurityException e) {
			log.error("Cannot read the licence public key", e);
			return null;
		}
	}

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(final String serial) {
		this.serial = serial;
	}

	/** The key that the user registers with */
	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(final String userKey) {
		this.userKey = userKey;
	}

	/** The licensee (organisation) */
	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	/** The product; {@link Product#DEMO} when none is named */
	public Product getProduct() {
		return null == product ? Product.DEMO : product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}

	/** The last day of support and updates */
	public LocalDate getSupportEndDate() {
		return supportEndDate;
	}

	public void setSupportEndDate(final LocalDate supportEndDate) {
		this.supportEndDate = supportEndDate;
	}

	/** Whether this is the licence of a ZENNOFEN Server */
	public boolean isServerLicense() {
		return serverLicense;
	}

	public void setServerLicense(final boolean serverLicense) {
		this.serverLicense = serverLicense;
	}

	/** For a client licence: the serial of the server licence it belongs to; blank otherwise */
	public String getServerSerial() {
		return serverSerial;
	}

	public void setServerSerial(final String serverSerial) {
		this.serverSerial = serverSerial;
	}

	/** The features; none granted when the licence names none */
	public Features getFeatures() {
		if (null == features) {
			features = new Features();
		}
		return features;
	}

	public void setFeatures(final Features features) {
		this.features = features;
	}

	/** The maker's signature (Base64) */
	public String getSignature() {
		return signature;
	}

	public void setSignature(final String signature) {
		this.signature = signature;
	}

	/** Dates as ISO dates (2025-12-31) */
	private static final class LocalDateTypeAdapter extends TypeAdapter<LocalDate> {

		@Override
		public void write(final JsonWriter out, final LocalDate value) throws IOException {
			out.value(value.toString());
		}

		@Override
		public LocalDate read(final JsonReader in) throws IOException {
			if (in.peek() != JsonToken.STRING) {
				throw new JsonSyntaxException("Date expected as yyyy-MM-dd at " + in.getPath());
			}
			final String text = in.nextString();
			try {
				return LocalDate.parse(text);
			} catch (final DateTimeParseException e) {
				throw new JsonSyntaxException("Not a date: " + text, e);
			}
		}
	}
}

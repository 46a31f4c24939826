/*
 * Tests the JSON forms of licences and of server messages. License.toJson and fromJson carry every
 * field through in compact form with ISO dates, leave out the database id, and turn an empty
 * object into a demo licence with a non-null Features. verify() is expected to fail for every
 * licence here, signed, unsigned, altered or with a broken signature. Message wraps raw UTF-8 JSON
 * bytes plus a read flag and picks its text or subject by language with fallbacks; malformed
 * content ends in JsonSyntaxException. The locale test changes the JVM default and restores it
 * afterwards.
 */
package com.zennofen.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonSyntaxException;
import com.zennofen.license.Product;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class LicenseAndMessageJsonTest {

	/**
	 * Sets every field but the signature and leaves three feature flags unset, so the round trip
	 * can check that they stay false.
	 */
	private static License sampleLicense() {
		final License license = new License();
		license.setSerial("ZF-2024-0001");
		license.setUserKey("ABCD-EFGH-IJKL");
		license.setName("Voetbalvereniging De Bal");
		license.setEmail("penningmeester@example.org");
		license.setProduct(Product.ULTIMATE);
		license.setSupportEndDate(LocalDate.of(2025, 12, 31));
		license.setServerLicense(true);
		license.setServerSerial("ZF-SRV-7");
		final Features features = new Features();
		features.setOnlineBackup(true);
		features.setMultiCurrency(true);
		license.setFeatures(features);
		return license;
	}

	@Test
	void licenceJsonRoundTripKeepsEveryField() {
		final License license = sampleLicense();
		// The Base64 of 256 zero bytes only has to come back unchanged; it is never verified in
		// this test.
		license.setSignature(Base64.getEncoder().encodeToString(new byte[256]));

		final String json = license.toJson();
		assertFalse(json.contains("\n"), "compact JSON");
		assertTrue(json.contains("\"supportEndDate\":\"2025-12-31\""), json);
		assertFalse(json.contains("\"id\""), "the database id is not part of the licence JSON");

		final License read = License.fromJson(json);
		assertEquals("ZF-2024-0001", read.getSerial());
		assertEquals("ABCD-EFGH-IJKL", read.getUserKey());
		assertEquals("Voetbalvereniging De Bal", read.getName());
		assertEquals("penningmeester@example.org", read.getEmail());
		assertEquals(Product.ULTIMATE, read.getProduct());
		assertEquals(LocalDate.of(2025, 12, 31), read.getSupportEndDate());
		assertTrue(read.isServerLicense());
		assertEquals("ZF-SRV-7", read.getServerSerial());
		assertTrue(read.getFeatures().isOnlineBackup());
		assertTrue(read.getFeatures().isMultiCurrency());
		assertFalse(read.getFeatures().isSupport());
		assertFalse(read.getFeatures().isUpdates());
		assertFalse(read.getFeatures().isReconciliation());
		assertEquals(license.getSignature(), read.getSignature());
		// Since the id is not written, a read licence carries STANDALONE_ID.
		assertEquals(License.STANDALONE_ID, read.getId());
		// Writing the read licence again gives the identical string, so field order and formatting
		// are stable.
		assertEquals(json, read.toJson());
	}

	@Test
	void emptyLicenceIsADemoWithoutFeatures() {
		// An empty object gives DEMO, the same product the no-argument constructor sets.
		final License license = License.fromJson("{}");
		assertEquals(Product.DEMO, license.getProduct());
		assertNotNull(license.getFeatures());
		assertFalse(license.getFeatures().isOnlineBackup());
		assertFalse(license.isServerLicense());
		assertNull(license.getSupportEndDate());
		assertEquals(Product.DEMO, new License().getProduct());
	}

	@Test
	void licenceWithABadDateIsNoLicenceJson() {
		// Dates must be ISO year-month-day; day-first text is rejected as a syntax error instead
		// of being read as null.
		assertThrows(JsonSyntaxException.class, () -> License.fromJson("{\"supportEndDate\":\"31-12-2025\"}"));
	}

	@Test
	void noLicenceVerifies() {
		assertNull(License.class.getResource(License.PUBLIC_KEY_RESOURCE), "the project ships no licence key");

		final License unsigned = sampleLicense();
		assertFalse(unsigned.verify());

		final License signed = License.fromJson(sampleLicense().toJson());
		// A 512-byte signature on an otherwise intact licence still fails.
		signed.setSignature(Base64.getEncoder().encodeToString(new byte[512]));
		assertFalse(signed.verify());

		final License tampered = License.fromJson(signed.toJson());
		// Changing fields after reading a signed licence must also fail verification.
		tampered.setSupportEndDate(LocalDate.of(2099, 12, 31));
		tampered.getFeatures().setSupport(true);
		assertFalse(tampered.verify());

		final License garbage = sampleLicense();
		// Text that is not valid Base64 makes verify return false rather than throw.
		garbage.setSignature("not Base64 at all!");
		assertFalse(garbage.verify());
	}

	/**
	 * The second argument is the read flag, as the last check of
	 * messageKnowsTheLicenceItIsMeantFor shows.
	 */
	private static Message message(final String json) {
		return new Message(json.getBytes(StandardCharsets.UTF_8), false);
	}

	@Test
	void messageTextIsChosenByLanguageWithFallback() {
		// Lookup tries the requested language, then the message's defaultLocale: "de" has no
		// entry, so it yields the Dutch text.
		final Message withDefault = message("{\"defaultLocale\":\"nl\",\"text\":{\"en\":\"Hello\",\"nl\":\"Hallo\"},"
				+ "\"subject\":{\"en\":\"News\",\"nl\":\"Nieuws\"}}");
		assertEquals("Hello", withDefault.getLocalizedMessage("en"));
		assertEquals("Hallo", withDefault.getLocalizedMessage("nl"));
		assertEquals("Hallo", withDefault.getLocalizedMessage("de"), "falls back to the message's default locale");
		// A Locale argument is matched by its language, so GERMANY behaves like "de".
		assertEquals("Hallo", withDefault.getLocalizedMessage(Locale.GERMANY));
		assertEquals("Nieuws", withDefault.getLocalizedSubject("fr"));

		// With no defaultLocale, a missing or blank text falls back to English.
		final Message englishOnly = message("{\"text\":{\"en\":\"Hello\",\"nl\":\" \"}}");
		assertEquals("Hello", englishOnly.getLocalizedMessage("nl"), "a blank text counts as none");
		assertEquals("Hello", englishOnly.getLocalizedMessage("de"));

		final Message dutchOnly = message("{\"text\":{\"nl\":\"Hallo\"}}");
		// Only Dutch and no defaultLocale: the English fallback is absent, so the result is null.
		assertNull(dutchOnly.getLocalizedMessage("de"));
		assertNull(message("{}").getLocalizedMessage("en"));
	}

	@Test
	void defaultLocaleIsTheLanguageOfTheUserInterface() {
		// The JVM default is saved and restored in finally so other tests keep their locale.
		final Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("nl", "NL"));
			// getDefaultLocale gives only the language of the JVM default: nl_NL becomes "nl", and
			// US later becomes "en".
			assertEquals("nl", Message.getDefaultLocale());
			final Message msg = message("{\"text\":{\"en\":\"Hello\",\"nl\":\"Hallo\"}}");
			assertEquals("Hallo", msg.getLocalizedMessage(Message.getDefaultLocale()));
			Locale.setDefault(Locale.US);
			assertEquals("Hello", msg.getLocalizedMessage(Message.getDefaultLocale()));
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	void messageKnowsTheLicenceItIsMeantFor() {
		final Message msg = message("{\"date\":\"2024-05-01\",\"requiredLicenseEndDate\":\"2024-12-31\","
				+ "\"text\":{\"en\":\"Renew now\"}}");
		assertEquals(LocalDate.of(2024, 12, 31), msg.getRequiredLicenseEndDate());
		assertEquals(LocalDate.of(2024, 5, 1), msg.getDate());
		assertFalse(msg.isMsgRead());
		msg.setMsgRead(true);
		assertTrue(msg.isMsgRead());
		// Passing true to the constructor marks the message read from the start.
		assertTrue(new Message("{}".getBytes(StandardCharsets.UTF_8), true).isMsgRead());

		// A message without requiredLicenseEndDate gives null, meaning it is not tied to a licence
		// end date.
		assertNull(message("{\"text\":{\"en\":\"For everyone\"}}").getRequiredLicenseEndDate());
	}

	@Test
	void undecodableMessageIsReportedAsJsonSyntaxError() {
		assertThrows(JsonSyntaxException.class, () -> message("this is no JSON").getLocalizedMessage("en"));
		// A top-level array is rejected like text that is no JSON at all, as is a date that is not
		// ISO.
		assertThrows(JsonSyntaxException.class, () -> message("[1,2]").getRequiredLicenseEndDate());
		assertThrows(JsonSyntaxException.class,
				() -> message("{\"requiredLicenseEndDate\":\"tomorrow\"}").getRequiredLicenseEndDate());
		assertThrows(JsonSyntaxException.class, () -> message("").getLocalizedMessage("en"));
	}
}

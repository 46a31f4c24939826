/*
 * Checks that the message bundle matches its use: every key referenced from the Java sources and
 * FXML files must have text, and every undotted bundle key must be a field of Messages. A second
 * test pins a few labels made for enums, for class and property names, and for unknown properties.
 */
package com.zennofen.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennofen.domain.CreditTransferInitiation;
import com.zennofen.domain.DirectDebitInitiationImportProfile;
import com.zennofen.domain.PeerBankAccount;
import com.zennofen.domain.PeerBankAccountGroup;
import com.zennofen.domain.ReconciliationStatus;
import com.zennofen.license.Product;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MessagesTest {

	/**
	 * Every Messages.KEY of the Java sources and every %KEY of the FXML files has a text, and every key of the
	 * bundle without a dot is a field of Messages (else NLS warns at start).
	 */
	@Test
	void everyUsedKeyHasText() throws Exception {
		ResourceBundle bundle = ResourceBundle.getBundle("com.zennofen.gui.messages");
		Set<String> missing = new TreeSet<>();
		// The lookbehind rejects matches preceded by a word character or a dot, so a longer name
		// ending in Messages is not counted; keys must start with an upper-case letter.
		scan(Path.of("src/main/java"), ".java", Pattern.compile("(?<![\\w.])Messages\\.([A-Z]\\w*)"), bundle, missing);
		// FXML refers to keys as a quoted %key attribute value.
		scan(Path.of("src/main/resources"), ".fxml", Pattern.compile("\"%(\\w+)\""), bundle, missing);
		Set<String> fields = new TreeSet<>();
		for (Field f : Messages.class.getFields()) {
			fields.add(f.getName());
			// The fields are static, so they are read with a null target.
			String text = (String) f.get(null);
			// A field with blank text, or with the missing-message text, counts as missing.
			if (text.isBlank() || text.startsWith("NLS missing message"))
				missing.add(f.getName());
		}
		assertTrue(missing.isEmpty(), "keys without text: " + missing);
		Set<String> unused = new TreeSet<>();
		// Dotted keys are not required to have a field; undotted keys with no matching field are
		// collected.
		for (String key : Collections.list(bundle.getKeys()))
			if (!key.contains(".") && !fields.contains(key))
				unused.add(key);
		assertTrue(unused.isEmpty(), "keys without field: " + unused);
	}

	private static void scan(Path root, String suffix, Pattern pattern, ResourceBundle bundle, Set<String> missing)
			throws IOException {
		try (Stream<Path> files = Files.walk(root)) {
			// The stream is turned into an Iterable so the IOException of readString can leave the
			// loop, which a lambda could not do.
			for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(suffix))::iterator) {
				Matcher m = pattern.matcher(Files.readString(file));
				// A key counts as missing when the bundle lacks it or its text is blank; it is
				// recorded with the file it came from.
				while (m.find())
					if (!bundle.containsKey(m.group(1)) || bundle.getString(m.group(1)).isBlank())
						missing.add(m.group(1) + " (" + file.getFileName() + ")");
			}
		}
	}

	@Test
	void labelsOfEnumsAndProperties() {
		assertEquals("Ultimate", Messages.getEnumTranslation(Product.ULTIMATE));
		assertEquals("Reversed, settled", Messages.getEnumTranslation(ReconciliationStatus.REVERSED_OK));
		assertEquals("Group name", Messages.getTranslation(PeerBankAccountGroup.class, "name"));
		assertEquals("Name", Messages.getTranslation(PeerBankAccount.class, "name"));
		assertEquals("End-to-end ID", Messages.getTranslation(CreditTransferInitiation.class, "endToEndId"));
		assertEquals("Mandate ID", Messages.getTranslation(DirectDebitInitiationImportProfile.class, "mndtId"));
		// A property with no entry of its own falls back to its camel-case name split into words.
		assertEquals("Some new thing", Messages.getTranslation(PeerBankAccount.class, "someNewThing"));
		// A null property gives the label of the class itself.
		assertEquals("Bank account", Messages.getTranslation(PeerBankAccount.class, null));
		assertEquals("Peer bank account group membership", Messages.readable("PeerBankAccountGroupMembership"));
	}
}

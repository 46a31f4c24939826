package com.zennofen.ciri;

import com.zennofen.importer.FixedWidthParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * The common frame of the Belgian CIRI files in lay-out 128 (header record 0, data records 1 and 2,
 * trailer record 9), read into a batch by the subclass of the bank standard.
 *
 * @param <B> the batch that the file is read into
 */
public abstract class CiriParser<B> extends FixedWidthParser {

	private B reading;
	private B batch;

	protected CiriParser(final File file) throws FileNotFoundException {
		super(file);
	}

	/** Reads the header record into a new batch */
	protected abstract B header(String record);

	/** Reads a data record */
	protected abstract void data(B batch, String record);

	/** Checks the trailer record against the batch and the number of records */
	protected abstract void trailer(B batch, String record, int records);

	@Override
	public void parse() throws IOException {
		final List<String> records = readRecords(128);
		forEach(records, (record, last) -> {
			final boolean first = records.get(0) == record;
			if (first != record.startsWith("0") || last != record.startsWith("9")) {
				throw new IllegalArgumentException("record " + record.charAt(0) + " out of place");
			} else if (first) {
				reading = header(record);
			} else if (last) {
				trailer(reading, record, records.size());
			} else {
				data(reading, record);
			}
		});
		batch = reading;
	}

	/** The batch read, null before the file has been read */
	public B getBatch() {
		return batch;
	}

	/** Fails unless the record belongs to the element with the given number */
	protected static void sequence(final String record, final int number) {
		if (number(record, 2, 5) != number) {
			throw new IllegalArgumentException("record of payment " + number(record, 2, 5) + " out of sequence");
		}
	}

	/** Fails unless the trailer's value at the positions is the expected one */
	protected static void total(final String record, final int from, final int to, final long expected) {
		if (number(record, from, to) != expected) {
			throw new IllegalArgumentException("the total at " + from + "-" + to + " does not match the file");
		}
	}
}

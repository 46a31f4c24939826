package com.zennofen.cbi;

import com.zennofen.domain.AbstractBatchElement;
import com.zennofen.domain.TransactionBatch;
import com.zennofen.importer.BatchImporter;
import com.zennofen.importer.FixedWidthParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

/**
 * The common frame of the Italian CBI files (records of 120 characters, a blank and the record type
 * first): the header record, per disposition the records 10 to 70 with its number at 4-10, and the
 * trailer EF, whose count of dispositions, total of amounts and count of records are checked. The
 * records of a disposition are read by the subclass of the function.
 */
abstract class CBIParser<B extends TransactionBatch<E>, E extends AbstractBatchElement> extends FixedWidthParser implements BatchImporter<B, E> {

	private final String headerType;
	private B batch;

	CBIParser(final File file, final String headerType) throws FileNotFoundException {
		super(file);
		this.headerType = headerType;
	}

	/** A new batch with the data of the header record */
	protected abstract B newBatch(String header);

	/** Reads record 10, which starts a disposition, into a new element of the batch */
	protected abstract void disposition(B batch, String record);

	/** Reads another record of a disposition */
	protected abstract void detail(E element, String type, String record);

	@Override
	public void parse() throws IOException {
		final List<String> records = readRecords(120);
		final B read = newBatch(records.get(0));
		forEach(records, (record, last) -> {
			final String type = record.substring(1, 3);
			final List<E> entries = read.getEntries();
			final boolean first = records.get(0) == record;
			if (first != type.equals(headerType) || last != "EF".equals(type) || !record.startsWith(" ")
					|| entries.isEmpty() && !first && !last && !"10".equals(type)) {
				throw new IllegalArgumentException("record " + type + " out of place");
			}
			if ("10".equals(type)) {
				expect(record, 4, String.format("%07d", entries.size() + 1));
				disposition(read, record);
			} else if ("EF".equals(type)) {
				final BigDecimal sum = entries.stream().map(AbstractBatchElement::getInstdAmt).reduce(BigDecimal.ZERO, BigDecimal::add);
				if (number(record, 46, 52) != entries.size() || number(record, 83, 89) != records.size()
						|| amount(record, 53, 67, 2).add(amount(record, 68, 82, 2)).compareTo(sum) != 0) {
					throw new IllegalArgumentException("the totals of the trailer do not match the file");
				}
			} else if (!first) {
				expect(record, 4, String.format("%07d", entries.size()));
				detail(entries.get(entries.size() - 1), type, record);
			}
		});
		batch = read;
	}

	/** The IBAN at 11-37 of a record 16 or 17 */
	protected static String iban(final String record) {
		return text(record, 11, 37);
	}

	@Override
	public Collection<E> getBeans() {
		return batch.getEntries();
	}

	@Override
	public B getBatch() {
		return batch;
	}
}

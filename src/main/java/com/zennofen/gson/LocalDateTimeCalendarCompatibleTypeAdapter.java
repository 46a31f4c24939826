/*
 * Serialises a LocalDateTime for Gson as an object of six integer fields: year, zero-based month,
 * day, hour, minute and second. Null is written and read back as JSON null. Reading accepts the
 * fields in any order, skips fields it does not know and gives missing ones defaults. The
 * zero-based month is shifted on write and shifted back on read, so a value survives a round trip
 * down to the second; nanoseconds are not written.
 */
package com.zennofen.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;

/**
 * Writes and reads a {@link LocalDateTime} in the JSON form that Gson gives a {@link java.util.Calendar}
 * ({"year":2024,"month":0,"dayOfMonth":31,"hourOfDay":23,"minute":59,"second":0}, the month counted from 0),
 * so that JSON written when these values were Calendars stays readable, and the other way round.
 */
public class LocalDateTimeCalendarCompatibleTypeAdapter extends TypeAdapter<LocalDateTime> {

	private static final String YEAR = "year";
	private static final String MONTH = "month";
	private static final String DAY_OF_MONTH = "dayOfMonth";
	private static final String HOUR_OF_DAY = "hourOfDay";
	private static final String MINUTE = "minute";
	private static final String SECOND = "second";

	@Override
	public void write(final JsonWriter out, final LocalDateTime value) throws IOException {
		if (null == value) {
			out.nullValue();
			return;
		}
		out.beginObject();
		out.name(YEAR).value(value.getYear());
		// The Calendar layout counts months from 0, so March (3) is written as 2.
		out.name(MONTH).value(value.getMonthValue() - 1);
		out.name(DAY_OF_MONTH).value(value.getDayOfMonth());
		out.name(HOUR_OF_DAY).value(value.getHour());
		out.name(MINUTE).value(value.getMinute());
		out.name(SECOND).value(value.getSecond());
		out.endObject();
	}

	@Override
	public LocalDateTime read(final JsonReader in) throws IOException {
		// The null token has to be consumed so the reader moves past it before returning.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		// Defaults for missing fields: year 0, January (month 0 plus 1), day 1 and midnight.
		// dayOfMonth starts at 1 because LocalDateTime.of rejects day 0.
		int year = 0, month = 0, dayOfMonth = 1, hourOfDay = 0, minute = 0, second = 0;
		in.beginObject();
		while (in.hasNext()) {
			final String name = in.nextName();
			switch (name) {
			case YEAR:
				year = in.nextInt();
				break;
			case MONTH:
				month = in.nextInt();
				break;
			case DAY_OF_MONTH:
				dayOfMonth = in.nextInt();
				break;
			case HOUR_OF_DAY:
				hourOfDay = in.nextInt();
				break;
			case MINUTE:
				minute = in.nextInt();
				break;
			case SECOND:
				second = in.nextInt();
				break;
			default:
				// Unknown fields are skipped, so their values do not break reading the fields that
				// follow.
				in.skipValue();
			}
		}
		in.endObject();
		// Undoes the zero-based month: month 0 becomes January (1). Out-of-range values, such as
		// month 12 or day 32, make LocalDateTime.of throw a DateTimeException.
		return LocalDateTime.of(year, month + 1, dayOfMonth, hourOfDay, minute, second);
	}
}

package com.zennofen.validation;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.MonthDay;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;

/**
 * A validator whose result the GUI shows: OK, or an error with the text of the first problem found.
 * Strict validation adds what banks check beyond the message schema: lead times, the SEPA character
 * set and the lengths of names. Also knows the TARGET2 calendar that SEPA dates are counted in.
 */
public abstract class Validator<T> implements IValidator<T> {

	private static final Pattern SEPA_TEXT = Pattern.compile("[A-Za-z0-9/\\-?:().,'+ ]*");
	private static final Set<MonthDay> TARGET_HOLIDAYS = Set.of(MonthDay.of(1, 1), MonthDay.of(5, 1),
			MonthDay.of(12, 25), MonthDay.of(12, 26));

	private boolean strictValidation;

	public boolean isStrictValidation() {
		return strictValidation;
	}

	public void setStrictValidation(final boolean strictValidation) {
		this.strictValidation = strictValidation;
	}

	/** The status of a check's result: OK for null, else an error with the text */
	protected static IStatus status(final String problem) {
		return null == problem ? ValidationStatus.ok() : ValidationStatus.error(problem);
	}

	/** The text of an error status, null for OK */
	protected static String problem(final IStatus status) {
		return status.isOK() ? null : status.getMessage();
	}

	/** Whether the text holds only the characters of the SEPA character set (null is fine) */
	public static boolean isSepaText(final String text) {
		return null == text || SEPA_TEXT.matcher(text).matches();
	}

	/** Whether TARGET2 settles on the day: not on weekends, 1 January, Good Friday, Easter Monday, 1 May, 25 and 26 December */
	public static boolean isTargetDay(final LocalDate day) {
		final LocalDate easter = easterSunday(day.getYear());
		return day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY
				&& !TARGET_HOLIDAYS.contains(MonthDay.from(day)) && !day.equals(easter.minusDays(2))
				&& !day.equals(easter.plusDays(1));
	}

	/** The day that lies the number of TARGET2 days after the given day (0: the day itself or the next TARGET2 day) */
	public static LocalDate addTargetDays(final LocalDate day, final int days) {
		LocalDate result = day;
		while (!isTargetDay(result)) {
			result = result.plusDays(1);
		}
		for (int i = 0; i < days; i++) {
			do {
				result = result.plusDays(1);
			} while (!isTargetDay(result));
		}
		return result;
	}

	private static LocalDate easterSunday(final int year) {
		final int a = year % 19, b = year / 100, c = year % 100, d = b / 4, e = b % 4;
		final int g = (b - (b + 8) / 25 + 1) / 3;
		final int h = (19 * a + b - d - g + 15) % 30;
		final int l = (32 + 2 * e + 2 * (c / 4) - h - c % 4) % 7;
		final int m = (a + 11 * h + 22 * l) / 451;
		final int n = h + l - 7 * m + 114;
		return LocalDate.of(year, n / 31, n % 31 + 1);
	}
}

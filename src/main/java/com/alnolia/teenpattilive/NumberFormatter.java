/*
 * Formats whole and fractional numbers as text in one shared locale, which setLocale copies from a
 * Context's configuration. Until then the currency formatter uses the US locale, and the plain
 * formatters fall back to Java's default string form. Also checks text against the platform email
 * pattern.
 */
package com.alnolia.teenpattilive;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatter {

	private static Locale locale = null;

	/**
	 * Rounds to whole units, so 1234 in the US locale gives "$1,234". It also stores US as the
	 * shared locale, which the plain formatters then use.
	 */
	public static String formatNumber(long number) {
		if (locale == null) {
			locale = Locale.US;
		}
		NumberFormat formatter = NumberFormat.getCurrencyInstance(locale);
		formatter.setMaximumFractionDigits(0);
		return formatter.format(number);
	}

	public static String formatNumberWithoutCurrency(long number) {
		// Relies on the catch when locale is still null, falling back to the plain digits.
		try {
			NumberFormat formatter = NumberFormat.getNumberInstance(locale);
			formatter.setMaximumFractionDigits(0);
			return formatter.format(number);
		} catch (Exception e) {
			return String.format("%s", number);
		}
	}

	/**
	 * Keeps up to two decimals, so 3.14159f gives "3.14" in the US locale.
	 */
	public static String formatNumberWithoutCurrencyInFloat(float number) {
		try {
			NumberFormat formatter = NumberFormat.getNumberInstance(locale);
			formatter.setMaximumFractionDigits(2);
			return formatter.format(number);
		} catch (Exception e) {
			return String.format("%s", number);
		}
	}

	public static void setLocale(Context context) {
		locale = context.getResources().getConfiguration().locale;
	}

	public final static boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target)
				&& Patterns.EMAIL_ADDRESS.matcher(target)
						.matches();
	}
}

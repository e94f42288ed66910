/*
 * Tests whether a string is shaped like an email address; null gives false, and the domain needs
 * at least one dot.
 */
package com.obvelix.three.utils;

import java.util.regex.Pattern;

public class RegexUtils {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean isEmail(String input) {
		return input != null && EMAIL.matcher(input).matches();
	}
}

package com.obvelix.three.utils;

import java.util.UUID;

public class StringUtils {

	/**
	 * Adds a newline after { [ and , and indents each line with one tab per open level. Quoted
	 * text is not tracked, so commas or braces inside values also break lines. A null input
	 * throws.
	 */
	public static String formatJson(String resString) {
		StringBuilder sb = new StringBuilder();
		int cntTap = 0;

		for (int i = 0; i < resString.length(); i++) {
			char ch = resString.charAt(i);
			// The indent goes in just before the first character of each new line.
			if (cntTap > 0 && '\n' == sb.charAt(sb.length() - 1))
				sb.append(getLevelStr(cntTap));
			switch (ch) {
				case '{':
				case '[':
					sb.append(ch + "\n");
					cntTap++;
					break;
				case ',':
					sb.append(ch + "\n");
					break;
				case '}':
				case ']':
					sb.append("\n");
					// With more closers than openers the depth goes negative, and getLevelStr then
					// adds no tabs.
					cntTap--;
					sb.append(getLevelStr(cntTap));
					sb.append(ch);
					break;
				default:
					sb.append(ch);
			}
		}
		return sb.toString();
	}

	private static String getLevelStr(int tapLevel) {
		StringBuilder levelStr = new StringBuilder();
		for (int levelI = 0; levelI < tapLevel; levelI++) {
			levelStr.append("\t");
		}
		return levelStr.toString();
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
}

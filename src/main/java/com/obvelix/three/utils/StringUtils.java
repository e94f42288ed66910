/*
 * Pretty-prints JSON text by inserting line breaks and tab indents, and also makes random UUID
 * strings.
 */
package com.obvelix.three.utils;

import java.util.UUID;

public class StringUtils {

	public static String formatJson(String resString) {
		StringBuilder sb = new StringBuilder();
		int level = 0;

		for (int i = 0; i < resString.length(); i++) {
			char ch = resString.charAt(i);
			// A level above 0 means an opening bracket was already appended, so sb is never empty
			// when its last character is read.
			if (level > 0 && '\n' == sb.charAt(sb.length() - 1))
				sb.append(getLevelStr(level));
			switch (ch) {
				case '{':
				case '[':
					sb.append(ch + "\n");
					level++;
					break;
				case ',':
					sb.append(ch + "\n");
					break;
				// Closing brackets go on their own line one level out, so {"a":1} becomes {, a
				// tab-indented "a":1 and } on three lines.
				case '}':
				case ']':
					sb.append("\n");
					level--;
					sb.append(getLevelStr(level));
					sb.append(ch);
					break;
				default:
					sb.append(ch);
			}
		}
		return sb.toString();
	}

	private static String getLevelStr(int level) {
		StringBuilder levelStr = new StringBuilder();
		for (int i = 0; i < level; i++) {
			levelStr.append("\t");
		}
		return levelStr.toString();
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
}

/*
 * Writes messages to the Android log at error level in 2000-character chunks, behind one global
 * switch.
 */
package com.obvelix.three.utils;

import android.util.Log;

public class LogUtil {

	private static boolean MYLOG_SWITCH = true; //可改：Log总开关(true打印log，false不打印log)

	private static boolean checkFlag(String tag, String msg) {
		// Messages over 100000 characters are dropped, so at most 50 chunks are ever written.
		return MYLOG_SWITCH && null != tag && null != msg && msg.length() <= Math.pow(10, 5);
	}

	/**
	 * 按 2000 字符分段打印，最多 100 段
	 */
	public static void logger(String tag, String msg) {
		if (checkFlag(tag, msg)) {
			int maxLength = 2000;
			int msgLength = msg.length();
			int startIndex = 0;
			int endIndex = maxLength;
			for (int i = 0; i < 100; i++) {
				if (msgLength > endIndex) {
					// Every chunk before the last gets the loop index added to its tag, so 4500
					// characters log as tag0, tag1 and then plain tag.
					Log.e(tag + i, msg.substring(startIndex, endIndex));
					startIndex = endIndex;
					endIndex = endIndex + maxLength;
				} else {
					Log.e(tag, msg.substring(startIndex, msgLength));
					break;
				}
			}
		}
	}
}

/*
 * Static helpers for the app's version code, MD5 hex digests of text, and opening an app's store
 * page.
 */
package com.obvelix.three.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SystemUtils {

	/**
	 * Returns 0 when the package lookup fails.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Null or empty text returns an empty string. Other text gives 32 lowercase hex characters,
	 * two per digest byte, with %02x printing negative bytes as their unsigned value.
	 */
	public static String EncodeMd5(String text) {
		if (TextUtils.isEmpty(text))
			return "";
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 跳转应用商店详情页
	 */
	public static void launchAppDetail(Context context, String appPkg) {
		// NEW_TASK lets a non-Activity context start the intent; if no app handles market links,
		// startActivity throws ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}

/*
 * Turns a failure into a short Chinese message for display, and builds the request header map from
 * stored preferences.
 */
package com.obvelix.three.utils;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class HttpUtil {

	public static String getErrorMsg(Throwable throwable) {
		// HttpException is tested first, so an HTTP error reply maps to the server-error text
		// before the parse and network groups are tried.
		if (throwable instanceof HttpException) {
			return "服务端错误";
		} else if (throwable instanceof JsonParseException
				|| throwable instanceof JSONException
				|| throwable instanceof ParseException) {
			return "解析错误";
		} else if (throwable instanceof SocketTimeoutException
				|| throwable instanceof ConnectTimeoutException
				|| throwable instanceof SocketException
				|| throwable instanceof UnknownHostException) {
			return "网络错误";
		} else {
			// Any other throwable returns its own message, which can be null. Only a null argument
			// gives the unknown-error text.
			return throwable == null ? "未知错误" : throwable.getMessage();
		}
	}

	public static HashMap<String, String> getHeader(Context context, String gameCode) {
		HashMap<String, String> header = new HashMap<>();
		String token = PreferenceUtil.getString(context, "token");
		// The token header is sent only when a non-empty token is stored, while productcode and
		// device are always put.
		if (!TextUtils.isEmpty(token))
			header.put("token", token);

		header.put("productcode", gameCode);

		header.put("device", PreferenceUtil.getString(context, "device"));
		return header;
	}
}

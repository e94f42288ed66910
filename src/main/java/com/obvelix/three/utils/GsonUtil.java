/*
 * Shares one Gson through a lazily created singleton and converts objects to and from JSON,
 * printing and swallowing any exception.
 */
package com.obvelix.three.utils;

import com.google.gson.Gson;

public class GsonUtil {
	private static GsonUtil INSTANCE = null;
	private Gson mGson;

	private GsonUtil() {
		mGson = new Gson();
	}


	public static GsonUtil getInstance() {
		if (INSTANCE == null) INSTANCE = new GsonUtil();
		return INSTANCE;
	}

	/**
	 * bean to json
	 */
	public String beanToJson(Object obj) {
		// This returns an empty string if serialization throws.
		String string = "";
		try {
			string = mGson.toJson(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return string;
	}

	/**
	 * json to bean
	 */
	public <T> T jsonToBean(String str, Class<T> cls) {
		// This stays null when parsing fails, so callers must check the result for null.
		T t = null;
		try {
			t = mGson.fromJson(str, cls);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return t;
	}
}

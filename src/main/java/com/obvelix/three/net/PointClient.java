package com.obvelix.three.net;

import android.content.Context;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class PointClient {

	private final static Long DEFAULT_TIMEOUT = 30L;
	private static PointClient instance = null;
	private File httpCacheDirectory = null;// 缓存文件夹
	private Context mContext = null;
	private Cache cache = null;
	private OkHttpClient okHttpClient = null;
	private Retrofit retrofit = null;

	private PointClient(Context context) {
		mContext = context;
	}

	/**
	 * Only the context passed on the first call is kept. Later calls return that same instance and
	 * ignore their argument.
	 */
	public static PointClient getInstance(Context context) {
		if (instance == null) {
			synchronized (PointClient.class) {
				if (instance == null) {
					instance = new PointClient(context);
				}
			}
		}
		return instance;
	}

	private void init() {
	}

	/**
	 * 创建 Retrofit 框架下 Service 层代理
	 */
	public ApiService create(Class<ApiService> service) {
		// A null service class fails here with a RuntimeException before it reaches Retrofit.
		if (service == null) {
			throw new RuntimeException("Api service is null!");
		}
		return retrofit.create(service);
	}
}

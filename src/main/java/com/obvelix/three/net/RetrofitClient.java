/*
 * Holds one process-wide Retrofit instance. Its OkHttp client runs each call through
 * RequestInterceptor with 30-second connect and read timeouts, and Retrofit adds Gson body
 * conversion and RxJava2 call adaptation. getInstance builds it on first use, and create then
 * turns an ApiService interface into a proxy.
 */
package com.obvelix.three.net;

import android.content.Context;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.school.calteria.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

	private final static Long DEFAULT_TIMEOUT = 30L;
	private static volatile RetrofitClient instance = null;
	private File httpCacheDirectory = null;// 缓存文件夹
	private Context mContext = null;
	private Cache cache = null;
	private OkHttpClient okHttpClient = null;
	private Retrofit retrofit = null;

	private RetrofitClient(Context context) {
		mContext = context;
		init();
	}

	public static RetrofitClient getInstance(Context context) {
		if (instance == null) {
			synchronized (RetrofitClient.class) {
				// The second check under the lock stops two threads that both saw null from
				// building two clients. The Context from the first call is kept, and later ones
				// are ignored.
				if (instance == null) {
					instance = new RetrofitClient(context);
				}
			}
		}
		return instance;
	}

	private void init() {
		okHttpClient = new OkHttpClient.Builder()
				.addInterceptor(new RequestInterceptor())
				.connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
				.readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
				.build();
		// The base URL comes from the game_server_url string resource, so mContext must be set
		// before init runs.
		retrofit = new Retrofit.Builder()
				.client(okHttpClient)
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.baseUrl(mContext.getString(R.string.game_server_url))
				.build();
	}

	/**
	 * 创建 Retrofit 框架下 Service 层代理
	 */
	public ApiService create(Class<ApiService> service) {
		if (service == null) {
			throw new RuntimeException("Api service is null!");
		}
		return retrofit.create(service);
	}
}

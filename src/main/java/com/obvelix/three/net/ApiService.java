/*
 * Retrofit endpoints of the game server, each returning an RxJava Observable of the common
 * NetResultBean envelope. Paths are relative to the base URL that RetrofitClient sets, and the
 * POST calls send their parameter map as form fields. Every call takes its headers as a map, such
 * as the one PayManager builds with HttpUtil.getHeader.
 */
package com.obvelix.three.net;

import com.obvelix.three.net.bean.NetResultBean;

import java.util.Map;

import io.reactivex.Observable;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface ApiService {
	@GET("game/upgrade")
	Observable<NetResultBean> upgrade(@HeaderMap Map<String, String> header);

	@FormUrlEncoded
	@POST("user/silent_login")
	Observable<NetResultBean> silentLogin(@FieldMap Map<String, Object> param, @HeaderMap Map<String, String> header);

	@FormUrlEncoded
	@POST("user/login")
	Observable<NetResultBean> login(@FieldMap Map<String, Object> param, @HeaderMap Map<String, String> header);

	@FormUrlEncoded
	@POST("user/register")
	Observable<NetResultBean> register(@FieldMap Map<String, Object> param, @HeaderMap Map<String, String> header);

	@FormUrlEncoded
	@POST("pay/error")
	Observable<NetResultBean> payError(@FieldMap Map<String, Object> param, @HeaderMap Map<String, String> header);

	@FormUrlEncoded
	@POST("pay/check")
	Observable<NetResultBean> payCheck(@FieldMap Map<String, Object> param, @HeaderMap Map<String, String> header);
}

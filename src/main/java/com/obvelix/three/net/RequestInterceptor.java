/*
 * Logs each outgoing request and its response as an OkHttp interceptor: the URL always, form
 * fields as formatted JSON when the body is a FormBody, and the response text only once something
 * downstream reads the body. The response is rebuilt around a wrapper body that reads the original
 * once, logs it and replays its bytes.
 */
package com.obvelix.three.net;

import com.obvelix.three.utils.LogUtil;
import com.obvelix.three.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestInterceptor implements Interceptor {
	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();

		LogUtil.logger("Doc-Url", request.url().toString());// 打印接口地址
		RequestBody body = request.body();
		if (body instanceof FormBody) {
			FormBody formBody = (FormBody) body;
			try {
				JSONObject jsonObject = new JSONObject();
				for (int i = 0; i < formBody.size(); i++) {
					// Duplicate field names collapse into one key with the last value winning,
					// since JSONObject.put replaces an existing entry.
					jsonObject.put(formBody.name(i), formBody.value(i));
				}
				// JSONObject escapes '/' as '\/', so backslashes are stripped before the text is
				// logged.
				LogUtil.logger("Doc-Param", StringUtils.formatJson(
						jsonObject.toString()
						          .replace("\\", "")
						          .replace("%2F", "/")
				));// 打印接口参数
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Response response = chain.proceed(request);
		return response.newBuilder()
		               .body(new ResponseBody() {
					   BufferedSource source;

					   @Override
					   public long contentLength() {
						   return response.body()
						                  .contentLength();
					   }

					   @Override
					   public MediaType contentType() {
						   return response.body()
						                  .contentType();
					   }

					   @Override
					   public BufferedSource source() {
						   try {
							   // The original body can be read only once, so the rebuilt source is
							   // cached and repeated source() calls get the same buffer.
							   if (source == null) {
								   String data = response.body()
								                         .string();
								   LogUtil.logger("Doc-Result", StringUtils.formatJson(data));
								   source = Okio.buffer(Okio.source(new ByteArrayInputStream(data.getBytes())));
							   }
						   } catch (IOException e) {
							   e.printStackTrace();
						   }
						   return source;
					   }
				   })
		               .build();
	}
}

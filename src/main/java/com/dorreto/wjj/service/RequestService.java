/*
 * Sends the app's two POST requests. Each one uses a new HttpUtils set to 30000 ms connect and
 * socket timeouts, puts its parameters in the query string, and targets ConstantUtil.URL_O2O_INT
 * followed by a relative path.
 */
package com.dorreto.wjj.service;

import android.content.Context;

import com.dorreto.wjj.utils.ConstantUtil;
import com.dorreto.wjj.utils.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class RequestService {

	private static final int TIMEOUT = 30000;
	private static final int SoTIMEOUT = 30000;



	/**
	 * 发送个推编号
	 * @param context
	 * @param appid
	 */
	public static void sendId(Context context, String appid) {
		HttpUtils http = new HttpUtils();
		// Registers the device ID from Utils.getPhoneId together with the given appid; both
		// callbacks below are empty, so neither success nor failure is ever reported.
		String url = "app/bandAppId.do";

		http.configTimeout(TIMEOUT);
		http.configSoTimeout(SoTIMEOUT);

		RequestParams param = new RequestParams();
		param.addQueryStringParameter("deviceid", Utils.getPhoneId(context));
		param.addQueryStringParameter("appid", appid);

		http.send(HttpRequest.HttpMethod.POST, ConstantUtil.URL_O2O_INT+url, param,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
					}

				});
	}

	/**
	 * 检测版本
	 * @param call
	 */
	public static void checkVersion(RequestCallBack<String> call) {
		// The caller's callback receives the raw response string; the type parameter is always
		// sent as "1".
		HttpUtils http = new HttpUtils();
		String url = "app/getNewestAppVesion.do";
		http.configTimeout(TIMEOUT);
		http.configSoTimeout(SoTIMEOUT);

		RequestParams param = new RequestParams();
		param.addQueryStringParameter("type", "1");

		http.send(HttpRequest.HttpMethod.POST, ConstantUtil.URL_O2O_INT+url, param, call);
	}
}

/*
 * Static helpers that share no state: reading the ANDROID_ID secure setting, parsing JSON into a
 * given class with a fresh Gson, and reading this app's own version name from the package manager.
 */
package com.dorreto.wjj.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.gson.Gson;

public class Utils {

	/**
	 * 设备编号
	 */
	public static String getPhoneId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * JSON 转对象，解析失败返回 null
	 */
	public static <T> T doJson(Class<T> c, String json) {
		try {
			return new Gson().fromJson(json, c);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 当前安装的版本名
	 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Reached only if the package manager does not know the app's own package name, so
			// callers must accept a null version.
			return null;
		}
	}
}

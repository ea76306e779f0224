package com.dorreto.wjj.utils;

public class ConstantUtil {
	/**
	 * 服务器地址：the server stand-in in stubs/server on this machine.
	 */
	public static final String URL_O2O_INT = "http://localhost:18086/";
}

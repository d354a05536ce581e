/*
 * Holds app-wide configuration strings as public static final constants read elsewhere.
 */
package cn.privitra.batterylease.app;

public class Constants {
	/**
	 * 微信APP_ID 微信开放平台审核通过的应用APP_ID.
	 */
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";

	/**
	 * 服务端地址：本机回环地址，服务端替身在此端口监听.
	 */
	public static final String BASE_URL = "http://127.0.0.1:8089/";
}

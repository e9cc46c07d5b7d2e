/*
 * Compile-time settings for a development switch and an English switch, plus test and production
 * server hosts and API base URLs for each language; both switches are false here.
 */
package com.quabelor.mindate.bean;

public class ConfigConstant {
	//是否开发环境
	public static final boolean APP_DEV = false;
	//是否国际化
	public static final boolean APP_LANGUAGE_IS_ENGLISH = false;
	
	//服务器ip地址
	//开发环境
	public static final String SERVER_TEST_IP = "203.0.113.2";
	//生产环境
	public static final String SERVER_REAL_IP = "203.0.113.1";
	//服务器地址
	//开发环境
	public static final String SERVER_TEST_EN = "http://us-test.server.example/webapp/api";
	public static final String SERVER_TEST_CN = "http://zh-test.server.example/webapp/api";
	//生产环境
	public static final String SERVER_REAL_EN = "http://us.server.example/webapp/api";
	/**
	 * Production Chinese endpoint, the counterpart of the English URL above.
	 */
	public static final String SERVER_REAL_CN = "http://zh.server.example/webapp/api";
	
}

/*
 * Constants: the base server URL and a timeout of 30 * 1000 = 30000.
 */
package com.caltevex;

public class TvConfigs {

	public static final String ServerUrl = "http://server.example/api/";
	
	public static final int TimeOut = 30 * 1000;
}

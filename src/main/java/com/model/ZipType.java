/*
 * Task states passed to ZipManager's notifyUI, which ignores ZipType_Loading.
 */
package com.model;

public enum ZipType {
	
	ZipType_Start,
	ZipType_Loading,
	ZipType_Finished,
	ZipType_Canceled,
	ZipType_Error

}

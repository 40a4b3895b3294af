/*
 * Reads a page's size from the MuPDF core and returns its x and y, truncated to int, as a
 * two-element array; any exception yields null.
 */
package com.model;

import android.graphics.PointF;

import com.artifex.mupdfdemo.MuPDFCore;

public class Definds {
	public static int[] getPointF(MuPDFCore muPDFCore ,int page){
		int[] ints = null;
		try {
			PointF pointF = muPDFCore.getPageSize(page);
			int pointX =(int) (pointF.x);
			int pointY =(int) (pointF.y);
			ints = new int[]{pointX,pointY};		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ints;
	}
}

/*
 * Builds the parameter maps sent for the version, home and book-detail requests, handed out
 * through one lazily created shared instance. Each map holds the matching TaskType under
 * "TaskType" and a path fragment under "TaskMethod"; the book-detail map also carries the given
 * bookId.
 */
package com.caltevex;

import java.util.HashMap;

public class ParamsManager {
	public static ParamsManager mParamsManager;

	/**
	 * Checks for null outside and again inside the class lock, so only the first caller that finds
	 * no instance creates it.
	 */
	public static ParamsManager getInstance() {
		if (mParamsManager == null) {
			synchronized (ParamsManager.class) {
				if (mParamsManager == null) {
					mParamsManager = new ParamsManager();
				}
			}
		}
		return mParamsManager;
	}

	public HashMap<String, Object> getVersionParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("TaskType", TaskType.TaskOrMethod_Version);
		params.put("TaskMethod", "version");
		return params;
	}

	public HashMap<String, Object> getHomeParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("TaskType", TaskType.TaskOrMethod_Home);
		params.put("TaskMethod", "home");
		return params;
	}

	/**
	 * bookId is stored as given, even when it is null.
	 */
	public HashMap<String, Object> getBookDetailsParams(String bookId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("TaskType", TaskType.TaskOrMethod_BookDetails);
		params.put("TaskMethod", "book/detail");
		params.put("bookId", bookId);
		return params;
	}

}

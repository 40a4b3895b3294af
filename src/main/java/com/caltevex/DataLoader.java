/*
 * Builds a request URL from the server address, the "TaskMethod" parameter and the remaining
 * parameters as a query string. It fetches that URL on AsyncTask's thread pool and parses the
 * response body with TvUtils.parseJSON. The parsed result, or an Error carrying the exception
 * message, reaches the listener on the main thread. taskStarted runs before the background work
 * and taskFinished after it, and one shared instance comes from getInstance.
 */
package com.caltevex;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 请求服务器：地址为服务器地址加params中的"TaskMethod"，其余参数作为查询参数
 */
public class DataLoader {

	/** 系统属性"ireader.server"可指定服务器地址，默认为TvConfigs.ServerUrl */
	public static final String ServerUrlProperty = "ireader.server";

	private static DataLoader mDataLoader;

	/**
	 * Creates the shared instance on first use; the second null check inside the lock stops a
	 * thread that waited on the lock from creating another.
	 */
	public static DataLoader getInstance() {
		if (mDataLoader == null) {
			synchronized (DataLoader.class) {
				if (mDataLoader == null) {
					mDataLoader = new DataLoader();
				}
			}
		}
		return mDataLoader;
	}

	private String getUrl(HashMap<String, Object> params) throws Exception {
		StringBuilder url = new StringBuilder(System.getProperty(ServerUrlProperty, TvConfigs.ServerUrl));
		url.append(params.get("TaskMethod"));
		String separator = "?";
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// Null values and the two Task* control keys never become query parameters. HashMap
			// order decides the order of the rest.
			if (entry.getValue() == null || entry.getKey().equals("TaskType") || entry.getKey().equals("TaskMethod")) {
				continue;
			}
			// Only the value is URL-encoded, so keys must already be URL-safe; a value "a b"
			// becomes "a+b".
			url.append(separator).append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
			separator = "&";
		}
		return url.toString();
	}

	/**
	 * 后台请求，结果(JSONObject、JSONArray或Error)在主线程交给listener.taskFinished
	 */
	public void startTaskForResult(final TaskType type, final HashMap<String, Object> params, final TaskListener listener) {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected void onPreExecute() {
				listener.taskStarted(type);
			}

			@Override
			protected Object doInBackground(Object... args) {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(getUrl(params)).openConnection();
					connection.setConnectTimeout(TvConfigs.TimeOut);
					connection.setReadTimeout(TvConfigs.TimeOut);
					// An error status still carries the server's message in its body.
					InputStream inputStream = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
					Object result = TvUtils.parseJSON(inputStream);
					inputStream.close();
					return result;
				} catch (Exception e) {
					// Any failure (bad URL, timeout, unparsable body) becomes an Error, so
					// listeners must check the result's type.
					return new Error(e.getMessage());
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				listener.taskFinished(type, result, false);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}

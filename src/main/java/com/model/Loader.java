/*
 * Downloads a file over HTTP into the download cache, resuming from any partial .temp file and
 * renaming it to .pdf on success. Loader is a lazily created singleton; startDownLoad either adds
 * a listener to the running LoaderTask for the same URL or starts a new one. Tasks are keyed by
 * the MD5 of the URL in mTaskContainer from construction until onPostExecute or onCancelled
 * removes them. mLoaderMap holds each task's open file, connection and stream, so closeLoader can
 * cancel the task and release them from another thread. Listeners hear of progress, errors and
 * cancellation through notifyUI.
 */
package com.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.text.TextUtils;

import com.caltevex.TvConfigs;
import com.dorlarex.ireader.R;
import com.lorrarix.CacheHandler;
import com.util.MD5;
import com.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Loader {
	
	private static Context mContext;
	private static Loader mLoader;
	/**
	 * Registered tasks keyed by the MD5 of their URL; an entry exists from LoaderTask construction
	 * until onPostExecute or onCancelled.
	 */
	private HashMap<String, LoaderTask> mTaskContainer;
	/**
	 * Open resources of downloads that passed the length check, keyed like mTaskContainer; the
	 * worker thread creates it and closeLoaderByKey reads it, hence the concurrent map and
	 * volatile field.
	 */
	private volatile Map<String, LoaderItem> mLoaderMap;
	
	public static void setApplicationContext(Context context){
		mContext = context;
	}
	
	public static Loader getInstance(){
		if(mLoader == null){
			mLoader = new Loader();
		}
		return mLoader;
	}
	
	public HashMap<String, LoaderTask> getLoaderTaskContainer() {
		if(mTaskContainer == null){
			mTaskContainer = new HashMap<String, Loader.LoaderTask>();
		}
		return mTaskContainer;
	}

	enum LoaderType{
		LoaderType_Start,
		LoaderType_Loading,
		LoaderType_Finished,
		LoaderType_Canceled,
		LoaderType_Error
	}
	
	/**
	 * Holds the resources of one active download so closeLoaderByKey can close them outside
	 * doInBackground.
	 */
	class LoaderItem{
		RandomAccessFile randomAccessFile;
		HttpURLConnection httpURLConnection;
		InputStream inputStream;
	}
	
	/**
	 * Start, finish, error and cancel are delivered from the AsyncTask main-thread callbacks,
	 * while taskLoading runs on the worker thread because doInBackground calls notifyUI directly.
	 */
	public static interface LoaderTaskListener{
		public void taskLoadStarted(String url);
		/**
		 * downLoaded and allSize are byte counts that include any resumed prefix; speed is the
		 * size of the latest read chunk, not a rate; progress is the whole-number percentage as
		 * text.
		 */
		public void taskLoading(String url , int downLoaded ,int allSize ,long speed ,String progress);
		public void taskLoadFinished(String url , Object obj);
		public void taskLoadError(String url, String error);
		public void taskLoadCanceled(String url);
	}

	/**
	 * The constructor registers the task in mTaskContainer, so it counts as loading even before
	 * execute is called.
	 */
	class LoaderTask extends AsyncTask<Object, Object, Object>{

		static final int BUFFER_SIZE = 1024;

		Context mContext;
		String mUrl;
		// Joined on the main thread while the worker thread walks it.
		List<LoaderTaskListener> mTaskListenerArray;
		
		/**
		 * Bytes already on disk when the request was made; added to the response length to give
		 * the total size.
		 */
		int mLastLength = 0;
		
		public LoaderTask(Context context,String url){
			super();
			mContext = context;
			mUrl = url;
			String tag = getMd5Tag(url);
			getLoaderTaskContainer().put(tag, this);
		}
		
		public void addLoaderTaskListener(LoaderTaskListener listener){
			if(mTaskListenerArray == null){
				mTaskListenerArray = new CopyOnWriteArrayList<LoaderTaskListener>();
			}
			if(!mTaskListenerArray.contains(listener)){
				mTaskListenerArray.add(listener);
			}
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			Object obj = null;
			RandomAccessFile randomAccessFile = null;
			try{
				/** 删除原有的已下载文件 **/
				File oldDownloadingFile = new File(CacheHandler.getDownLoadCacheDir(mContext),MD5.getStringMD5String(mUrl) + ".pdf");
				if(oldDownloadingFile.exists()){
					oldDownloadingFile.delete();
				}
				/** 创建downloading...file **/
				File downloadingFile = new File(CacheHandler.getDownLoadCacheDir(mContext),MD5.getStringMD5String(mUrl) + ".temp");
				if(!downloadingFile.exists()){
					downloadingFile.createNewFile();
				}
				
				randomAccessFile = new RandomAccessFile(downloadingFile, "rw");
				// Resumes after the bytes already in the .temp file: a 4096-byte partial file
				// gives the header bytes=4096- and writing continues at offset 4096.
				int startPosition = (int) randomAccessFile.length();
				randomAccessFile.seek(startPosition);
				mLastLength = startPosition;
				
				System.out.println("==url==="+mUrl);
				// URLEncoder escapes the whole URL, so spaces (encoded as +) become %20, and the
				// reserved characters :, /, ?, &, = and % are restored so the URL keeps its
				// structure.
				URL url = new URL((URLEncoder.encode(mUrl, "UTF-8").replaceAll("\\+","%20")).replaceAll("%3A", ":").replaceAll("%2F", "/")
						.replaceAll("%3F", "?").replaceAll("%26", "&").replaceAll("%3D", "=").replaceAll("%25", "%"));
				HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			    httpURLConnection.setRequestProperty("User-Agent", "NetFox");
			    httpURLConnection.setRequestProperty("Range", "bytes="+startPosition+"-");
			    httpURLConnection.setConnectTimeout(TvConfigs.TimeOut);
			    httpURLConnection.setReadTimeout(TvConfigs.TimeOut);
			    // A JVM-wide property, so it affects every later HttpURLConnection in the process.
			    System.setProperty("http.keepAlive", "false");    
			    
			    InputStream inputStream = httpURLConnection.getInputStream(); 
			    // A server that ignores Range sends the whole file: it is written from the start.
			    if(httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL){
			    	randomAccessFile.setLength(0);
			    	startPosition = mLastLength = 0;
			    }
			    
				if(inputStream != null){
					// For a 206 reply this is the number of remaining bytes; without a positive
					// length the task ends with a "no length" error.
					final int length = httpURLConnection.getContentLength();
					if(length > 0){
						if(mLoaderMap == null){
							mLoaderMap = new ConcurrentHashMap<String, Loader.LoaderItem>();
						}
						
						LoaderItem item = new LoaderItem();
						item.httpURLConnection = httpURLConnection;
						item.randomAccessFile = randomAccessFile;
						item.inputStream = inputStream;
						
						String mdcTag = getMd5Tag(mUrl);
						mLoaderMap.put(mdcTag, item);
							
						// Example: resuming at 4096 with a length of 10000, the first 1024-byte
						// read reports 5120 of 14096, which notifyUI shows as 36 percent.
						int completed = startPosition;
						Integer[] ps = new Integer[3];
						byte[] buffer = new byte[BUFFER_SIZE];
						int readSize = 0;
						
						while((readSize = inputStream.read(buffer)) != -1){
							randomAccessFile.write(buffer, 0, readSize);
							completed += readSize;
							ps[0] = completed;
							ps[1] = mLastLength + length;
							ps[2] = readSize;
							notifyUI(LoaderType.LoaderType_Loading, ps);
						}
						// True tells onPostExecute to rename .temp to .pdf.
						obj = true;
						randomAccessFile.close();
						inputStream.close();
						return obj;
					}else{
						// closeLoader cancels this task, so AsyncTask runs onCancelled instead of
						// onPostExecute.
						closeLoader(mUrl);
						randomAccessFile.close();
						obj = new Error("no length");
					}
				}
			} catch (Exception e) {
				System.out.println("===loader==error===="+e);
				// The exception becomes an Error whose message onPostExecute reports; the partial
				// .temp file stays for a later resume.
				obj = new Error(e.getMessage());
				try {
					if(randomAccessFile != null) randomAccessFile.close();
				} catch (Exception e1) {
				}
			}
			return obj;
		}
		
		@Override
		protected void onCancelled() {
			// Cancelling keeps the .temp file, so the next download of this URL resumes from it.
			super.onCancelled();
			notifyUI(LoaderType.LoaderType_Canceled,null);
			if(getLoaderTaskContainer() != null){
				getLoaderTaskContainer().remove(getMd5Tag(mUrl));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			notifyUI(LoaderType.LoaderType_Start,null);
		}

		@Override
		protected void onPostExecute(Object obj) {
			super.onPostExecute(obj);
			if(obj instanceof Error){
				Error error = (Error) obj;
				notifyUI(LoaderType.LoaderType_Error,error.getMessage());
			}else if((Boolean)obj){
				// The finished .temp file becomes the .pdf that a later download of the same URL
				// deletes first.
				try{
					File downloadedTempFile = new File(CacheHandler.getDownLoadCacheDir(mContext),MD5.getStringMD5String(mUrl) + ".temp");
					downloadedTempFile.renameTo(new File(CacheHandler.getDownLoadCacheDir(mContext),MD5.getStringMD5String(mUrl) + ".pdf"));    
				}catch(Exception e){
					e.printStackTrace();
				}
				notifyUI(LoaderType.LoaderType_Finished,mUrl);
			}
			// Removing the entry makes isLoading false and lets a new startDownLoad for this URL
			// create a fresh task.
			if(getLoaderTaskContainer() != null){
				getLoaderTaskContainer().remove(getMd5Tag(mUrl));
			}
		}
		
		/**
		 * Runs on both threads: Loading from doInBackground, the other types from the main-thread
		 * callbacks.
		 */
		public void notifyUI(LoaderType type,Object obj){
			for(LoaderTaskListener listener:mTaskListenerArray){
				switch (type) {
				case LoaderType_Start:
					listener.taskLoadStarted(mUrl);
					break;
				case LoaderType_Loading:
					Integer[] ps = (Integer[]) obj;
					int loaded = ps[0];
					int length = ps[1];
					// The percentage is truncated, not rounded, by cutting its text at the decimal
					// point, so 99.9 shows as 99.
					float percentage = (float)loaded/(float)length*100;
					String percentageStr = String.valueOf(percentage);
					if(!TextUtils.isEmpty(percentageStr) && percentageStr.contains(".")){
						percentageStr = percentageStr.substring(0, percentageStr.lastIndexOf("."));
					}
					listener.taskLoading(mUrl, ps[0], ps[1], ps[2],percentageStr);
					break;
				case LoaderType_Error:
					// Without network the resource string is shown; otherwise the task's exception
					// message is.
					String errorMsg = "下载出错";
					if(!Utils.isInternetAvaiable(mContext)){
						errorMsg = mContext.getResources().getString(R.string.internet_avaiable_false);
					}else{
						errorMsg = (String) obj;
					}
					listener.taskLoadError(mUrl, errorMsg);
					// Closes the stored connection and file once the listener knows of the error.
					closeLoader(mUrl);
					break;
				case LoaderType_Finished:
					listener.taskLoadFinished(mUrl, obj);
					break;
				case LoaderType_Canceled:
					listener.taskLoadCanceled(mUrl);
					closeLoader(mUrl);
					break;
				}
			}
		}
	}
	
	/**
	 * Key shared by mTaskContainer and mLoaderMap; null if hashing throws.
	 */
	private String getMd5Tag(String url){
		try {
			return MD5.getStringMD5String(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A second call for the same URL only adds the listener, so both listeners share one download;
	 * events already fired, such as start, are not replayed.
	 */
	public void startDownLoad(LoaderTaskListener listener,Context context,String url){
		String tag = getMd5Tag(url);
		if(getLoaderTaskContainer().containsKey(tag) && getLoaderTaskContainer().get(tag) != null){
			getLoaderTaskContainer().get(tag).addLoaderTaskListener(listener);
		}else{
			LoaderTask task = new LoaderTask(context,url);
			task.addLoaderTaskListener(listener);
			task.execute();
		}
	}
	
	public int getLoadingTaskSize(){
		return getLoaderTaskContainer().size();
	}
	
	/**
	 * Cancels every registered task and closes any resources stored for it.
	 */
	public void closeAllLoader(){
		if(getLoaderTaskContainer() != null && getLoaderTaskContainer().size() > 0){
			for(String key : getLoaderTaskContainer().keySet()){
				closeLoaderByKey(key);
			}
		}
	}
	
	public void closeLoader(String url){
		String tag = getMd5Tag(url);
		closeLoaderByKey(tag);
	}
	
	/**
	 * Cancelling with interrupt and then closing the file, stream and connection unblocks a worker
	 * waiting in read. StrictMode is relaxed so the close may do network I/O on the calling
	 * thread, and it stays relaxed for that thread afterwards.
	 */
	public void closeLoaderByKey(String key){
		if(getLoaderTaskContainer() != null && getLoaderTaskContainer().get(key) != null){
			getLoaderTaskContainer().get(key).cancel(true);
		}
		
		if(mLoaderMap != null){
			LoaderItem item = mLoaderMap.get(key);
			if(item != null){
				try {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
					if(item.randomAccessFile != null) item.randomAccessFile.close();
					if(item.inputStream != null) item.inputStream.close();
					if(item.httpURLConnection != null) item.httpURLConnection.disconnect();
				} catch (Exception e) {
				}
				mLoaderMap.remove(key);
			}
		}
		
	}
	
	/**
	 * True from LoaderTask construction until onPostExecute or onCancelled removes it.
	 */
	public boolean isLoading(Context context,String url){
		String tag = getMd5Tag(url);
		if(getLoaderTaskContainer().containsKey(tag)){
			LoaderTask task = getLoaderTaskContainer().get(tag);
			if(task != null){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True if any download is registered.
	 */
	public boolean isLoading(){
		return getLoaderTaskContainer().size() > 0;
	}
	
}

/*
 * Unpacks a downloaded zip into the book directory on a background AsyncTask. The zip is found in
 * the download cache under the MD5 of its name. A static container maps each MD5 tag to its
 * running ZipTask, so startZipTask joins an existing unzip for the same name instead of starting
 * another. A task registers itself in its constructor and is removed in onPostExecute or
 * onCancelled. After a successful unzip or a cancel the zip is deleted, and listeners hear of
 * start, finish, error and cancel through notifyUI.
 */
package com.model;

import android.content.Context;
import android.os.AsyncTask;

import com.lorrarix.CacheHandler;
import com.util.MD5;
import com.util.Utils;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ZipManager {
	
	
	public interface ZipListener{//文件解压监听
		
		public void zipStarted(String urlName);
		public void zipFinished(String urlName,Object object);
		public void zipCanceled(String urlName);
		public void zipError(String urlName, String error);
	}
	
	private static ZipManager mZipManager;
	/**
	 * Static, so it is shared by every ZipManager instance and by ZipTask's own lookups.
	 */
	private static HashMap<String, ZipTask> zipContainer;
	
	public static ZipManager getInstance(){
		
		if(mZipManager == null){
			mZipManager = new ZipManager();
		}
		return mZipManager;
		
	}
	
	public static HashMap<String,ZipTask> getTaskContainer(){
		
		if(zipContainer == null){
			zipContainer = new HashMap<String, ZipTask>();
		}
		return zipContainer;
		
	}
	
	private String getMd5Tag(String urlName){
		
		try {
			return MD5.getStringMD5String(urlName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	public void startZipTask(ZipListener listener,Context context,String urlName){
		
		String tag = getMd5Tag(urlName);
		
		if(getTaskContainer().containsKey(tag) && getTaskContainer().get(tag) != null){
			getTaskContainer().get(tag).addZipTaskListener(listener);
		}else{
			ZipTask zipTask = new ZipTask(context, urlName);
			zipTask.addZipTaskListener(listener);
			// From API 11 the thread pool executor is requested explicitly, so an unzip does not
			// wait behind other AsyncTasks on the default executor.
			if(Utils.getAndroidSDKVersion() >= 11){
				zipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				zipTask.execute();
			}
		}
	}
	
	/**
	 * True from task construction until onPostExecute or onCancelled removes it.
	 */
	public boolean isUnZiping(String urlName){
		
		
		String tag = getMd5Tag(urlName);
		
		return getTaskContainer().containsKey(tag);
		
		
	}
	
	/**
	 * Only cancels the task; onCancelled then removes the key, deletes the zip and notifies
	 * listeners.
	 */
	public  void removeTaskKey(String urlName){
		
		String key = getMd5Tag(urlName);

		if (getTaskContainer().containsKey(key)) {
			getTaskContainer().get(key).cancel(true);
		}
	}
	
	class ZipTask extends AsyncTask<Object, Object, Object>{
		
		private Context mContext;
		private ArrayList<ZipListener> mTaskListenerArray;
		private String mZipFilePath;
		private String mZipTargetPath;
		private String mUrlName;
		private String mUpdateDate;
		private String mEbookcode;
		
		/**
		 * Bytes copied per read while writing each entry.
		 */
		private int BUFFER = 4096;
		
		public ZipTask(Context context,String urlName){
			
			super();
			mContext = context;
			mUrlName = urlName;
			mTaskListenerArray = new ArrayList<ZipManager.ZipListener>();
			String tag = getMd5Tag(urlName);
			ZipManager.getTaskContainer().put(tag, this);
			// The zip is expected at the download cache path plus the MD5 tag and .zip; entries go
			// under the book directory.
			mZipFilePath = CacheHandler.getDownLoadCacheDir(mContext)+"/"+tag+".zip";
			mZipTargetPath = CacheHandler.getBookDir(mContext)+"/";
			
		}

		public void addZipTaskListener(ZipListener listener){
			
			if(mTaskListenerArray == null){
				mTaskListenerArray = new ArrayList<ZipManager.ZipListener>();
			}
			
			if (!mTaskListenerArray.contains(listener)) {
				mTaskListenerArray.add(listener);
			}
			
		}
		
		
		@Override
		protected Object doInBackground(Object... params) {
			
			Object object = null;
			ZipInputStream in = null;
			
			try {
				
				File file = new File(mZipFilePath);
				FileInputStream inputStream = new FileInputStream(file);

				in = new ZipInputStream(new BufferedInputStream(inputStream));
				ZipEntry entry = null;
				File tmp = null;
				int count;
				int i = 0;
				
				while ((entry = in.getNextEntry()) != null) {
					byte data[] = new byte[BUFFER];
					// The name's characters are encoded to GBK bytes, and those bytes are read
					// back as UTF-8.
					String upZipFileName = new String(entry.getName().getBytes("GBK"),"UTF-8");
					// Directory entry names end in a separator, which is stripped before mkdirs,
					// so "book/" becomes "book".
					if (entry.isDirectory()) {
						upZipFileName = upZipFileName.substring(0, upZipFileName.length() - 1);
						tmp = new File(mZipTargetPath + File.separator + upZipFileName);
						if (!tmp.exists()) {
							tmp.mkdirs();
						}
						i++;
						continue;
					} 
					
					// mZipTargetPath ends in "/", so the entry name is appended directly.
					tmp = new File(mZipTargetPath + upZipFileName);
					// skip entries that would be written outside the target directory
					if (!tmp.getCanonicalPath().startsWith(new File(mZipTargetPath).getCanonicalPath() + File.separator)) {
						continue;
					}
					// Creates parent folders for files whose directory has no entry of its own in
					// the archive.
					File parent = new File(tmp.getParent());
					if (!parent.exists()) {
						parent.mkdirs();
					}
					
					// An existing file of the same name is overwritten.
					FileOutputStream fos = new FileOutputStream(tmp);
					BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
					
					try {
						while ((count = in.read(data, 0, BUFFER)) != -1) {
							dest.write(data, 0, count);
						}
					} catch (Exception e) {
						// A failed entry is closed and not left half written.
						dest.close();
						tmp.delete();
						throw e;
					}
					
					dest.flush();
					dest.close();
				}
				
				// True tells onPostExecute to report success and delete the zip.
				in.close();
				object = true;
				return object;
				
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("===456666==== "+e);
				// The failure is returned as an Error for onPostExecute to report; the zip and any
				// entries already extracted stay on disk.
				object = new Error(e.getMessage());
				try {
					if (in != null) in.close();
				} catch (Exception e1) {
				}
			}
			return object;
		}
		
		@Override
		protected void onCancelled() {
			
			super.onCancelled();
			// The task is removed first so a new startZipTask starts fresh; the zip is then
			// deleted, so the archive must be downloaded again.
			if (ZipManager.getTaskContainer() != null) {
				String tag = getMd5Tag(mUrlName);
				ZipManager.getTaskContainer().remove(tag);
				try {
					CacheHandler.deleteZipFile(CacheHandler.getDownLoadCacheDir(mContext) + "/" + tag +".zip");
				} catch (Exception e) {
				}
				// The Canceled case ignores the true passed here.
				notifyUI(ZipType.ZipType_Canceled, true);
			}
		}
		
		@Override
		protected void onPostExecute(Object object) {
			
			super.onPostExecute(object);
			
			// The task is removed before listeners hear the result, so a listener calling
			// isUnZiping sees false.
			if (ZipManager.getTaskContainer() != null) {
				String tag = getMd5Tag(mUrlName);
				try {
					ZipManager.getTaskContainer().remove(tag);
				} catch (Exception e) {
				}
			}
			
			if (object instanceof Error) {
				Error error = (Error) object;
				notifyUI(ZipType.ZipType_Error, error.getMessage());
			} else if ((Boolean) object) {
				notifyUI(ZipType.ZipType_Finished, object);
				// The zip is deleted only after listeners have handled success.
				CacheHandler.deleteZipFile(mZipFilePath);
			}
			
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			notifyUI(ZipType.ZipType_Start, mUrlName);
			
		}
		
		/**
		 * Called only from onPreExecute, onPostExecute and onCancelled, so it runs on the main
		 * thread.
		 */
		public void notifyUI(ZipType zipType,Object object){
			
			for (ZipListener listener : mTaskListenerArray) {
				
				switch (zipType) {

				case ZipType_Start:
					listener.zipStarted(mUrlName);
					break;
					
				case ZipType_Finished:
					listener.zipFinished(mUrlName, object);
					break;
					
				case ZipType_Error:
					listener.zipError(mUrlName, (String)object);
					break;
					
				case ZipType_Canceled:
					listener.zipCanceled(mUrlName);
					break;

				default:
					break;
				}
			}
			
		}
		
	}
}

/*
 * Builds and returns the app's storage folders and reads and writes small JSON files in them.
 * Everything sits in an "Ibook" folder, placed on external storage when it is mounted and in the
 * app's internal cache folder otherwise. Each folder getter builds on the root getter and creates
 * its folder if it is missing, so callers can write straight away. Last-read pages for all books
 * share one JSON object in "lastRead.json", under keys "LastReadKey" plus a book identifier. Each
 * book's bookmarks are a JSON array in its own ".bm" file in book/bookMark.
 */
package com.lorrarix;

import android.content.Context;
import android.os.Environment;

import com.util.MD5;
import com.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacheHandler {

	/**
	 * 获取缓存根目录
	 * 
	 * @param context
	 * @return
	 */
	public static File getCacheDir(Context context) {
		File sdDir;
		// Any state other than MEDIA_MOUNTED, including a read-only mount, falls back to the
		// internal cache folder.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist)
			sdDir = Environment.getExternalStorageDirectory();
		else
			sdDir = context.getCacheDir();// 存放的路径为data/data/pathName/cache
		File cacheDir = new File(sdDir, "Ibook");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	/**
	 * 获取下载目录
	 * 
	 * @param context
	 * @return
	 */
	public static File getDownLoadCacheDir(Context context) {
		// Going through getCacheDir means the root is created before this child folder.
		File cacheDir = new File(getCacheDir(context), "download");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	/**
	 * 获取书籍目录
	 * 
	 * @param context
	 * @return
	 */
	public static File getBookDir(Context context) {
		File cacheDir = new File(getCacheDir(context), "book");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}
	/**
	 * 获取书籍缩略图目录
	 * @param context
	 * @return
	 */
	public static File getThumbnailDirs(Context context) {
		File cacheDir = new File(getCacheDir(context), "thumbnail");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	/**
	 * 获取某本书生成的图片文件夹
	 * @param context
	 * @param md5url 文件名字 为url进行md5加密所得
	 * @return
	 */
	public static File getBookThumbnailDirs(Context context, String md5url) {
		// The folder name is taken verbatim from the argument, and the folder is created if
		// missing, so calling this also marks the book's thumbnail folder as existing.
		File cacheDir = new File(getThumbnailDirs(context), md5url);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}
    
	/**
	 * 判断某本书的图集文件夹是否存在
	 * @param context
	 * @param url
	 * @return
	 */
	public static boolean isThumbnailDirsExists(Context context,String url ){
		// Unlike getBookThumbnailDirs, this only checks and never creates, so asking does not
		// change the answer.
		File cacheDir = new File(getThumbnailDirs(context), url);
		return cacheDir.exists();
	}

	
	/**
	 * 判断书是否下载存在
	 * @param context
	 * @param url
	 * @return
	 */
	public static boolean isDownLoaded(Context context,String url ){
		// The argument is used as the file name unchanged; deletePdf stores a book as the MD5 of
		// its URL plus ".pdf", so a caller checking that file must pass that full name.
		File cacheDir = new File(getDownLoadCacheDir(context), url);
		return cacheDir.exists();
	}
	
	/**
	 * 获取图片仓库目录
	 * 
	 * @param context
	 * @return
	 */
	public static File getImageCacheDir(Context context) {
		File imageCacheDir = new File(getCacheDir(context), "image");
		if (!imageCacheDir.exists()) {
			imageCacheDir.mkdirs();
		}

		return imageCacheDir;
	}

	/**
	 * 获取书签目录
	 * 
	 * @param context
	 * @return
	 */
	public static File getBookMarkCacheDir(Context context) {
		// Bookmarks sit one level deeper, under the book folder, so the book folder is created
		// first.
		File bookMarkDir = new File(getBookDir(context), "bookMark");
		if (!bookMarkDir.exists()) {
			bookMarkDir.mkdirs();
		}

		return bookMarkDir;
	}

	/** 删除下载zip文件 */
	public static boolean deleteZipFile(String path) {
		boolean isSuccess = false;
		try {
			File file = new File(path);
			if(file.exists()){
				file.delete();
			}
			isSuccess = true;
		} catch (Exception e) {
		}
		return isSuccess;
	}

	
	/** 删除书籍pdf */
	public static boolean deletePdf(Context context, String pdfUrl) {
		boolean isSuccess = false;
		try {
			// This is the same name PdfCropHandler opens, so both refer to one downloaded file per
			// URL.
			String md5PdfUrlName = MD5.getStringMD5String(pdfUrl) + ".pdf";
			File file = new File(getDownLoadCacheDir(context), md5PdfUrlName);
			if(file.exists()){
				file.delete();
			}
			isSuccess = true;
		} catch (Exception e) {
		}
		return isSuccess;
	}
   
	/**
	 * 最后一次阅读的key文件
	 * @param context
	 * @return
	 */
	public static File lastReaderKeyFile(Context context){
		// The file is created empty on first use so that the readers below can always open a
		// stream; its empty content then fails JSON parsing and falls back to defaults.
		File file = new File(getCacheDir(context), "lastRead.json");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}
	
	/**
	 * 保存阅读的最后阅读页码的key值，用于下次进入的时候加载
	 * @param context
	 * @param md5BookUrl
	 * @param lastPage
	 */
	public static void saveLastReadKey(Context context,String md5BookUrl,int lastPage){
		JSONObject obj = null;
		try {
			FileInputStream fileInputStream;
			StringBuffer stringBuffer;
			// 打开文件输入流
			fileInputStream = new FileInputStream(lastReaderKeyFile(context));

			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fileInputStream,"UTF-8"));
			stringBuffer = new StringBuffer();
			String line;
			while ((line = bufferReader.readLine()) != null) {
				stringBuffer.append(line);
			}
			bufferReader.close();
			// An empty or damaged file makes this throw, leaving obj null so a fresh object is
			// used below and the file is rewritten.
			obj = new JSONObject(stringBuffer.toString());
		} catch (Exception e) {
		}
		if(obj==null){
			try {
				obj = new JSONObject();
			} catch (Exception e) {
				return;
			}
		}
		try {
			// Only this book's key is replaced; other books' pages read above are kept, because
			// the whole object is written back.
			obj.put("LastReadKey"+md5BookUrl, lastPage);
			File file = lastReaderKeyFile(context);
			if (!file.exists()) {
				file.createNewFile();
			}
			// Opening the stream truncates the file, so the written JSON replaces the old content
			// rather than appending to it.
			FileOutputStream fOut = new FileOutputStream(file);
			fOut.write(obj.toString().getBytes());
			fOut.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * 获取上次缓存的阅读key
	 * @param context
	 * @param md5BookUrl
	 * @return
	 */
	public static int getLastReadKeyObj(Context context,String md5BookUrl){
		
		// Returned when the file cannot be read or parsed, so a book with no saved page starts at
		// 0.
		int lastPage = 0;
		File file = lastReaderKeyFile(context);
		try {
			FileInputStream fileInputStream;
			StringBuffer stringBuffer;
			// 打开文件输入流
			fileInputStream = new FileInputStream(file);

			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fileInputStream,"UTF-8"));
			stringBuffer = new StringBuffer();
			String line;
			while ((line = bufferReader.readLine()) != null) {
				stringBuffer.append(line);
			}
			bufferReader.close();
			JSONObject obj = new JSONObject(stringBuffer.toString());
			// optInt gives 0 for a missing or non-numeric key, matching the fallback above.
			return obj.optInt("LastReadKey"+md5BookUrl);
		} catch (Exception e) {
		}
		return lastPage;
	}
	
	/**
	 * 保存书签
	 * 
	 * @param bookMarkAry
	 *            书签列表
	 * @param md5 传入所需要保存的url 进行md5加密 用作书签文件的书签名字
	 */
	public static void setBookMarksList(Context context, JSONArray bookMarkAry, String md5) {
		// A null list is stored as "[]", so a later read parses an empty array rather than
		// failing.
		if(bookMarkAry==null)bookMarkAry = new JSONArray();
		File bookMarksFile = new File(getBookMarkCacheDir(context), md5 + ".bm");
		try {
			if (!bookMarksFile.exists()) {
				bookMarksFile.createNewFile();
			}
			FileOutputStream fOut = new FileOutputStream(bookMarksFile);
			fOut.write(bookMarkAry.toString().getBytes());
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取书签
	 * 
	 * @return
	 */
	public static JSONArray getBookMarksList(Context context,String url) {
		JSONArray bookMarksList;
		try {
			// The name is the argument plus ".bm", the same scheme setBookMarksList uses, so both
			// calls must be given the same identifier.
			File file = new File(getBookMarkCacheDir(context), url + ".bm");
			if (!file.exists()) {
				// 不存在则创建空的书签文件
				file.createNewFile();
			}
			FileInputStream fIn = new FileInputStream(file);
			// If parsing throws, or yields something other than an array (a ClassCastException
			// here), the catch returns an empty array.
			bookMarksList = (JSONArray) Utils.parseJSON(fIn);
		} catch (Exception e) {
			e.printStackTrace();
			bookMarksList = new JSONArray();
		}
	
		return bookMarksList;
	}
}

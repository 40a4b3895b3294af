/*
 * Keeps a document's cache files in a directory under external storage when it is mounted, or
 * under the app's cache directory otherwise. Per-page files live in the nsfolder subfolder and are
 * named by mCore.transPage(page) with the extensions .sdat, .ndat, .mdat and .wdat; the "has"
 * methods test whether these files exist, and the "remove" methods delete them. Empty "change" and
 * "synchronizationed" files act as flags, ModifyTime holds a string, and user.json stores the last
 * page read. Most methods catch exceptions and print them, falling back to false, null or -1.
 */
package com.galmevia.view.data;

import android.content.Context;
import android.os.Environment;

import com.artifex.mupdfdemo.MuPDFCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class PDFCacheHandler {
	private Context mContext;				//主要用来获取目录
	/**
	 * getCacheDir resolves this on each call, so setPath affects later calls only.
	 */
	private String mCachePath = "PDFBASIC/Cache";	//缓存目录
	private MuPDFCore mCore;

	public PDFCacheHandler(Context context, MuPDFCore core) {
		mContext = context;
		mCore = core;
	}

	public void setPath(String path) {
		mCachePath = path;
	}

	public File getCacheDir() {
		// The mount state is checked on every call; with storage mounted and the default path, the
		// result is PDFBASIC/Cache under the external root.
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = new File(Environment.getExternalStorageDirectory(),
					mCachePath);
		} else {
			sdDir = new File(mContext.getCacheDir(), mCachePath);
		}

		if (!sdDir.exists()) {
			sdDir.mkdirs();
		}
		return sdDir;
	}

	public File getNSFolder() {
		// Holds the per-page files and user.json; it is created on demand.
		File nsfolder = new File(getCacheDir(), "nsfolder");
		if (!nsfolder.exists()) {
			nsfolder.mkdirs();
		}
		return nsfolder;
	}
	
	public File getWNSFolder(Context context, int page) {
		// Returns nsfolder/0, creating it when missing.
		File nsfolder = new File(getNSFolder(), "0");
		if (!nsfolder.exists()) {
			nsfolder.mkdirs();
		}
		return nsfolder;
	}
	
	/**
	 * 获取最后阅读记录文件
	 * @return
	 */
	public File lastReaderKeyFile() {
		// Created empty when absent; the File is returned even if creation fails.
		File file = new File(getNSFolder(), "user.json");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
	/**
	 * 最后阅读记录
	 * @param lastPage
	 */
	public void saveLastReadKey(int lastPage){
		JSONObject obj;
		try {
			obj = new JSONObject();
			// Writes a one-key object such as {"LastReadKey":5}, replacing the whole file.
			obj.put("LastReadKey", lastPage);
			File file = lastReaderKeyFile();
			if (!file.exists())
				file.createNewFile();

			FileOutputStream fos = new FileOutputStream(file);
			fos.write(obj.toString().getBytes());
			fos.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 获取最后阅读记录
	 * @return
	 */
	public int getLastReadKeyObj(){
		File file = lastReaderKeyFile();
		// Stays -1 when the file can't be read or isn't a JSON object, as with the empty file
		// lastReaderKeyFile creates; a valid object without the key gives 0 through optInt.
		int i =-1;
			try {
				FileInputStream fis = new FileInputStream(file);
				BufferedReader bufferReader = new BufferedReader(
						new InputStreamReader(fis, "UTF-8"));
				StringBuffer sb = new StringBuffer();
				String line = null;
				while ((line = bufferReader.readLine()) != null)
					sb.append(line);
				bufferReader.close();
				JSONObject result = new JSONObject(sb.toString());
				i = result.optInt("LastReadKey");
				
			} catch (Exception e) {
			}
		return i;
	}

	private File getFileFromPath(String path) {
		// Splits at the last '/', so "a/b/c.dat" gives the folder "a/b" and the name "c.dat"; a
		// path without '/' makes substring(0, -1) throw. A plain file in the folder's place is
		// deleted so mkdirs can create the folder.
		int index = path.lastIndexOf("/");
		String name = path.substring(index + 1);
		File dir = new File(path.substring(0, index));
		if (dir.exists()) {
			if (!dir.isDirectory()) {
				dir.delete();
			}
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, name);
	}

	public boolean isPainted(int page) {
		boolean flag = false;
		String coordsfile = null;
		try {
			// If the page key is "12", the path is nsfolder/12.sdat; if transPage throws,
			// coordsfile stays null and the result is false.
			coordsfile = getCacheDir() + "/nsfolder/"
					+ mCore.transPage(page) + ".sdat";
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (coordsfile != null && coordsfile.length() != 0) {
			File f = new File(coordsfile);
			flag = f.exists();
		}
		return flag;
	}

	public boolean isHasNoteView(int page) {
		boolean flag = false;
		String coordsfile = null;

		try {
			// Same lookup with the .ndat extension.
			coordsfile = getCacheDir() + "/nsfolder/"
					+ mCore.transPage(page) + ".ndat";
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (coordsfile != null && coordsfile.length() != 0) {
			File f = new File(coordsfile);
			flag = f.exists();
		}
		return flag;
	}

	public boolean isHasTapeView(int page) {
		boolean flag = false;
		String coordsfile = null;
		try {
			// Same lookup with the .mdat extension.
			coordsfile = getCacheDir() + "/nsfolder/"
					+ mCore.transPage(page) + ".mdat";

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (coordsfile != null && coordsfile.length() != 0) {
			File f = new File(coordsfile);
			flag = f.exists();
		}
		return flag;
	}

	public boolean isHasWbView(Context context, int page) {
		boolean flag = false;
		String coordsfile = null;

		try {
			// Same lookup with the .wdat extension.
			coordsfile = getCacheDir() + "/nsfolder/"
					+ mCore.transPage(page) + ".wdat";
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (coordsfile != null && coordsfile.length() != 0) {
			File f = new File(coordsfile);
			flag = f.exists();
		}
		return flag;
	}

	public void removeNoteView(int page) {
		try {
			File f = new File(getCacheDir(), "nsfolder/"
					+ mCore.transPage(page) + ".ndat");
			// The change flag is set only when a file was actually deleted.
			if (f.exists()) {
				f.delete();
				saveChage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeTapeView(int page) {
		try {
			File f = new File(getCacheDir(), "nsfolder/"
					+ mCore.transPage(page) + ".mdat");
			if (f.exists()) {
				f.delete();
				saveChage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeWbView(Context context, int page) {
		try {
			File f = new File(getCacheDir(), "nsfolder/"
					+ mCore.transPage(page) + ".wdat");
			if (f.exists()) {
				f.delete();
			}
			// Unlike the other removals, this one sets the change flag even when no .wdat file
			// existed.
			saveChage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 把JSON中数组转成 JSONArray
	 * 
	 * @param inputStream
	 * @return
	 */
	public JSONArray jsonArrayParser(InputStream inputStream) {
		// Lines are joined without separators, and the result is null for unreadable or invalid
		// input; the stream is not closed here, so the caller owns it.
		JSONArray dataArray = null;
		StringBuffer sb = new StringBuffer();
		String line = null;
		try {
			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(inputStream, "UTF-8"));
			while ((line = bufferReader.readLine()) != null)
				sb.append(line);
			dataArray = new JSONArray(sb.toString());
		} catch (Exception e) {
			// Invalid Response Data
			e.printStackTrace();
		}
		return dataArray;
	}

	/**
	 * 把JSON中对象转成 JSONObject
	 * 
	 * @param inputStream
	 * @return
	 */
	public JSONObject jsonObjParser(InputStream inputStream) {
		// Same as jsonArrayParser, but expects a JSON object.
		JSONObject obj = null;
		StringBuffer sb = new StringBuffer();
		String line = null;
		try {
			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(inputStream, "UTF-8"));
			while ((line = bufferReader.readLine()) != null)
				sb.append(line);
			obj = new JSONObject(sb.toString());
		} catch (Exception e) {
			// Invalid Response Data
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * 记录文档修改时间
	 * 
	 * @param str
	 */
	public void saveModifyTime(String str) {
		try {
			// Replaces the ModifyTime file with the string's bytes.
			File txtfiles = new File(getCacheDir(), "ModifyTime");
			FileOutputStream fos = new FileOutputStream(txtfiles);
			fos.write(str.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取文档修改时间
	 * @return
	 */
	public String getModifyTime() {
		// Reads ModifyTime back with its lines joined; returns null when the file is missing or
		// unreadable.
		try {
			File txtfiles = new File(getCacheDir(), "ModifyTime");
			FileInputStream fis = new FileInputStream(txtfiles);

			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(fis, "UTF-8"));

			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = bufferReader.readLine()) != null) {
				sb.append(line);
			}
			fis.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void removeChage() {
		try {
			// The change state is only whether the empty "change" file exists: saveChage creates
			// it, isChage tests it and removeChage deletes it.
			File txtfiles = new File(getCacheDir(), "change");
			if (txtfiles.exists()) {
				txtfiles.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isChage() {
		try {
			File txtfiles = new File(getCacheDir(), "change");
			return txtfiles.exists();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void saveChage() {
		try {
			File txtfiles = new File(getCacheDir(), "change");
			if (!txtfiles.exists()) {
				txtfiles.createNewFile();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isSynchronizationed() {
		try {
			// A presence flag of the same kind, on a "synchronizationed" file that
			// saveSynchronization creates.
			File txtfiles = new File(getCacheDir(), "synchronizationed");
			return txtfiles.exists();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void saveSynchronization() {
		try {
			File txtfiles = new File(getCacheDir(), "synchronizationed");
			if (!txtfiles.exists()) {
				txtfiles.createNewFile();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Static Android helpers for network state, dp-to-pixel conversion, text and BOM cleanup, app and
 * system version lookup, and reading a response stream into JSON. The user-agent string and the
 * SIM operator code are each computed once and kept in static fields, and the user agent embeds
 * the operator code and the version name.
 */
package com.caltevex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class TvUtils {

    public static boolean isInternetAvaiable(Context context) {

        ConnectivityManager mannager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mannager.getActiveNetworkInfo();

        // Only a non-null active network that is both available and connected counts; no active
        // network gives false.
        if (info != null && info.isAvailable() && info.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public static int dipToPixels(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Truncates rather than rounds, e.g. 65dp at density 1.5 gives 97.5, returned as 97.
        return (int) (dipValue * scale);
    }

    public static boolean isTextEmpty(String text) {
        // Null, "" and strings of only ' ' characters count as empty; tabs or newlines are not
        // removed, so "\t" is not empty.
        return (TextUtils.isEmpty(text) == true || text.replaceAll(" ", "").length() == 0);
    }

    public static final String UTF8_BOM = "\uFEFF";

    /**
     * Strips one leading U+FEFF and then trims; null or space-only input comes back unchanged.
     */
    public static String removeUTF8BOM(String s) {
        if (isTextEmpty(s) == false) {
            if (s.startsWith(UTF8_BOM)) {
                s = s.substring(1);
            }
            s = s.trim();
        }
        return s;
    }

    // 获取版本号
    public static int getVersionNumber(Context context) {
        String packageName = context.getPackageName();
        // Stays 0 when the package lookup fails.
        int version = 0;

        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            version = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    // 获取版本名
    public static String getVersionName(Context context) {

        String packageName = context.getPackageName();
        // Stays null when the lookup throws, so callers such as getUserAgent may receive null.
        String versionName = null;

        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            versionName = pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;

    }

    public static int getAndroidSDKVersion() {
        int version = 0;
        try {
            // Build.VERSION.SDK is a string; a non-numeric value leaves the result at 0.
            version = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns a JSONArray or JSONObject chosen by the first character after trimming, an Error
     * wrapping the raw text for anything else (including an empty body), or null if reading or
     * JSON parsing throws.
     */
    public static Object parseJSON(InputStream inputStream) {
        Object obj = null;
        StringBuffer sb = new StringBuffer();
        try {
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String bf = null;
            while ((bf = bufferReader.readLine()) != null) {
                // readLine drops the line breaks, so lines are joined with nothing between them.
                sb.append(bf);
            }
            String sbstr = sb.toString().trim();
            if (sbstr != null) {
                System.out.println("==sbstring===" + sbstr);
                if (sbstr.startsWith("[")) {
                    obj = new JSONArray(sbstr);
                } else if (sbstr.startsWith("{")) {
                    obj = new JSONObject(sbstr);
                } else {
                    obj = new Error(sbstr);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Cache for getUserAgent; built from the first Context passed and reused for every later call.
     */
    private static String userAgent = null;

    public static String getUserAgent(Context context) {
        if (userAgent == null) {
            // Gives e.g. MODEL/versionName(Android;release;widthxheight;s;operator;wifi), with the
            // current display size and the operator code from getOperatorString.
            userAgent = Build.MODEL + "/" + TvUtils.getVersionName(context) + "(Android;" + android.os.Build.VERSION.RELEASE + ";" + context.getResources().getDisplayMetrics().widthPixels + "x" + context.getResources().getDisplayMetrics().heightPixels
                    + ";s;" + getOperatorString(context) + ";wifi)";
        }
        return userAgent;
    }

    /**
     * Cache for getOperatorString; after the first call it is never null or empty.
     */
    private static String operatorString = null;

    public static String getOperatorString(Context context) {
        if (operatorString == null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operatorString = telephonyManager.getSimOperator();
        }

        // A null or empty SIM operator is replaced by the fixed code "46000", which is then
        // cached.
        if (operatorString == null || operatorString.length() == 0) {
            operatorString = "46000";
        }
        return operatorString;
    }

}

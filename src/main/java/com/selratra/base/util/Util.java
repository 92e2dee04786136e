/*
 * Static helpers that the game's Lua scripts call through the Cocos2dx Java bridge. They cover app
 * metadata, device and network queries, intents that open other apps, shell commands, picture
 * picking and voice recording. Most methods reach the platform through the activity returned by
 * Cocos2dxApp.getContext(). Lua callbacks arrive as integer handles kept in static fields, where
 * -1 means none; each setter releases the previous handle through the bridge before storing the
 * new one, and results go back through callLuaFunctionWithString. The MAC address, an externally
 * set query string, the Wi-Fi receiver flag and one shared audio recorder are cached in static
 * state across calls.
 */
package com.selratra.base.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selratra.base.framework.Cocos2dxApp;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members shown are static, so the cached values and callback handles are shared by every
 * caller in the process.
 */
public class Util {
    public static String TAG = "Util";
    protected static int READ_EXTERNAL_STORAGE_REQUEST = 23353350;
    /**
     * Lua function handles held through the bridge, one per feature; -1 means no handle is held,
     * and replacing a handle releases the old one first so the bridge does not keep it alive.
     */
    protected static int getHeadPicCallback = -1;
    protected static int getFeedbackPicCallback = -1;
    protected static int networkStateCallback = -1;
    protected static int wifiStateCallback = -1;
    /**
     * Return codes of getNetworkState: 0 when the active network is connected, and 1 for every
     * other outcome.
     */
    private static final int NETWORK_AVAILABLE = 0;
    private static final int NETWORK_DISABLED = 1;

    /**
     * Reads versionName from this package's PackageInfo, or returns "" when there is no context or
     * the lookup throws.
     */
    public static String getVersion() {
        try {
            Context context = Cocos2dxApp.getContext();
            if (context != null) {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    /**
     * Same lookup as getVersion but returns versionCode; any failure, or a missing context, falls
     * back to 1 instead of 0.
     */
    public static int getAppVersionCode() {
        try {
            Context context = Cocos2dxApp.getContext();
            if (context != null) {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return 1;
    }

    public static String getAppPackageName() {
        try {
            Context context = Cocos2dxApp.getContext();
            if (context != null) {
                return context.getPackageName();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    /**
     * Looks up a manifest meta-data entry by key. Only Integer and String values are returned,
     * converted with String.valueOf, so an Integer 42 becomes "42"; other value types, a missing
     * key and a missing context all give "".
     */
    public static String getAppKey(String key) {
        Context context = Cocos2dxApp.getContext();
        if (context != null) {
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Object value = appInfo.metaData.get(key);
                if ((value instanceof Integer) || (value instanceof String)) {
                    return String.valueOf(value);
                }
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            }
        }
        return "";
    }

    /**
     * Vibrates for the given duration through the system vibrator; a missing service or any
     * exception is only logged, so callers never see a failure.
     */
    public static void vibrate(int milliseconds) {
        try {
            Context context = Cocos2dxApp.getContext();
            if (context != null) {
                Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vib != null) {
                    vib.vibrate(milliseconds);
                } else {
                    Log.e(TAG, "VIBRATOR_SERVICE not availiable.");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Opens this app's store listing with the market scheme first; if no installed activity
     * handles that scheme, ActivityNotFoundException switches to the web listing for the same
     * package id.
     */
    public static void gotoMarket() {
        Context context = Cocos2dxApp.getContext();
        if (context != null) {
            String package_name = context.getPackageName();
            try {
                Intent marketIntent = new Intent("android.intent.action.VIEW");
                marketIntent.setData(Uri.parse("market://details?id=" + package_name));
                context.startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                Intent storeIntent = new Intent("android.intent.action.VIEW");
                storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + package_name));
                context.startActivity(storeIntent);
            }
        }
    }

    /**
     * Trims text so that it fits in width pixels when drawn with the given font and size,
     * appending "..". Text of three characters or fewer, and text that already fits, comes back
     * unchanged, and any exception also returns the original text.
     */
    public static String getFixedWidthText(String fontName, int fontSize, String text, int width) {
        if (text == null || text.length() <= 3) {
            return text;
        }
        try {
            Paint paint = new Paint();
            paint.setTextSize(fontSize);
            if (!TextUtils.isEmpty(fontName)) {
                paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
            } else {
                paint.setTypeface(Typeface.DEFAULT);
            }
            float realWidth = paint.measureText(text);
            if (realWidth <= width) {
                return text;
            }
            // Keeps the share of characters that matches the share of width, assuming an even
            // character width. For width 100, a measured width of 250 and 20 characters: 100 / 250
            // * 20 = 8, so the first 8 characters plus ".." are returned.
            int diff = (int) (width / realWidth * text.length());
            // The max clamps to zero, and the min keeps the cut at least one character short of
            // the full length, so the substring bounds stay valid.
            return text.substring(0, Math.min(Math.max(diff, 0), text.length() - 1)) + "..";
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Reports the normal and large per-app heap limits, which ActivityManager gives in megabytes.
     * There are no null checks here, so a context must exist.
     */
    public static String getMemoryInfo() {
        ActivityManager actManager = (ActivityManager) Cocos2dxApp.getContext().getSystemService("activity");
        return "heapSize:" + actManager.getMemoryClass() + ",maxHeapSize:" + actManager.getLargeMemoryClass();
    }

    /**
     * Starts a picture pick for feedback and stores nHandler as the callback handed to the
     * TakePhotoBean, after releasing any handle from an earlier call.
     */
    public static void getFeedbackPicNew(int nHandler) {
        if (getFeedbackPicCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(getFeedbackPicCallback);
            getFeedbackPicCallback = -1;
        }
        TakePhotoBean takePhotoBean = TakePhotoBean.create();
        getFeedbackPicCallback = nHandler;
        takePhotoBean.setCallback(getFeedbackPicCallback);
        Cocos2dxApp cocos2dxApp = Cocos2dxApp.getContext();
        cocos2dxApp.getBeanManager().remove(takePhotoBean);
        cocos2dxApp.getBeanManager().add(takePhotoBean);
        // The feedback picture gets no crop options (null), only compression limits, which are
        // looser than those used for the head picture.
        takePhotoBean.initData(null, new CompressConfig.Builder().setMaxSize(204800).setMaxPixel(1920).create());
        if (cocos2dxApp != null) {
            takePhotoBean.pickPicture(3);
        }
    }

    /**
     * Same flow as getFeedbackPicNew, but for the head picture, with its own callback field, so
     * the two pickers do not release each other's handles.
     */
    public static void getHeadPicNew(int nHandler) {
        if (getHeadPicCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(getHeadPicCallback);
            getHeadPicCallback = -1;
        }
        TakePhotoBean takePhotoBean = TakePhotoBean.create();
        getHeadPicCallback = nHandler;
        takePhotoBean.setCallback(getHeadPicCallback);
        Cocos2dxApp cocos2dxApp = Cocos2dxApp.getContext();
        cocos2dxApp.getBeanManager().remove(takePhotoBean);
        cocos2dxApp.getBeanManager().add(takePhotoBean);
        // Requests a 1:1 crop with a 400 by 400 output. Compression is stricter than for feedback:
        // max size 20480 against 204800, and max pixel 150 against 1920.
        takePhotoBean.initData(new CropOptions.Builder().setAspectX(1).setAspectY(1).setOutputX(400).setOutputY(400).setWithOwnCrop(false).create(), new CompressConfig.Builder().setMaxSize(20480).setMaxPixel(150).create());
        if (cocos2dxApp != null) {
            takePhotoBean.pickPicture(3);
        }
    }

    /**
     * Returns NETWORK_AVAILABLE only when the active network exists and reports connected. A
     * missing ConnectivityManager, no active network or any exception all give NETWORK_DISABLED.
     */
    public static int getNetworkState(Context context) {
        int networkState = NETWORK_DISABLED;
        try {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService("connectivity");
            if (conn != null) {
                NetworkInfo mNetworkInfo = conn.getActiveNetworkInfo();
                if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
                    networkState = NETWORK_AVAILABLE;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return networkState;
        }
        return networkState;
    }

    /**
     * Ensures that mWifiReceiver is registered once per process, however many times the callback
     * is replaced.
     */
    private static boolean wifiReceiverRegistered = false;

    /**
     * The receiver is registered on the application context, so it is not tied to the activity's
     * lifetime. The Lua handle is swapped after registration, and earlier handles are released.
     */
    public static void setWifiStateChangeCallback(int nHandler) {
        if (!wifiReceiverRegistered) {
            wifiReceiverRegistered = true;
            Cocos2dxApp.getContext().getApplicationContext().registerReceiver(mWifiReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
        }
        if (wifiStateCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(wifiStateCallback);
            wifiStateCallback = -1;
        }
        wifiStateCallback = nHandler;
    }

    /**
     * Maps the platform Wi-Fi state to a tag for Lua. Only WIFI_STATE_ENABLED gives "open";
     * enabling, disabling, disabled and unknown states all give "closed". With no callback set,
     * the event is dropped.
     */
    public static void onWifiStateChangedToLua(int state) {
        if (wifiStateCallback != -1) {
            String wifiStateTags;
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                wifiStateTags = "open";
            } else {
                wifiStateTags = "closed";
            }
            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(wifiStateCallback, wifiStateTags);
        }
    }

    /**
     * Forwards Wi-Fi state broadcasts to Lua. It is created once with the class and shared by
     * every registration.
     */
    private static final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("android.net.wifi.WIFI_STATE_CHANGED".equals(intent.getAction())) {
                // If the broadcast lacks the wifi_state extra, the default 0 is passed, which is
                // not WIFI_STATE_ENABLED, so Lua receives "closed".
                Util.onWifiStateChangedToLua(intent.getIntExtra("wifi_state", 0));
            }
        }
    };

    /**
     * Placeholder addresses that the lookups treat the same as having no address; recent platform
     * versions report the 02:00... value instead of the real hardware address.
     */
    private static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";
    private static final String ZERO_MAC_ADDRESS = "00:00:00:00:00:00";

    /**
     * Cache for getMacAddress. Once a real address is stored, later calls return it without
     * querying again.
     */
    private static String macAddress;

    /**
     * Returns the cached address or resolves it afresh. Each source is consulted only while the
     * current value is still empty or a placeholder. Any exception returns "" but leaves the cache
     * as it was.
     */
    public static String getMacAddress() {
        try {
            if (TextUtils.isEmpty(macAddress) || ZERO_MAC_ADDRESS.equals(macAddress) || DEFAULT_MAC_ADDRESS.equals(macAddress)) {
                Context context = Cocos2dxApp.getContext();
                if (context != null) {
                    // Try WifiManager first, then sysfs, then the wlan0 interface
                    if (TextUtils.isEmpty(macAddress) || ZERO_MAC_ADDRESS.equals(macAddress) || DEFAULT_MAC_ADDRESS.equals(macAddress)) {
                        macAddress = getMacAddressFromWifiManager(context);
                    }

                    if (TextUtils.isEmpty(macAddress) || ZERO_MAC_ADDRESS.equals(macAddress) || DEFAULT_MAC_ADDRESS.equals(macAddress)) {
                        macAddress = getMacAddressFromShell();
                        Log.d(TAG, "getMacAddressFromShell:" + macAddress);
                    }

                    if (TextUtils.isEmpty(macAddress) || ZERO_MAC_ADDRESS.equals(macAddress) || DEFAULT_MAC_ADDRESS.equals(macAddress)) {
                        macAddress = getMacAddressFromNetworkInterface("wlan0");
                        Log.d(TAG, "getMacAddressFromNetworkInterface:" + macAddress);
                    }

                    // A placeholder from the last source is cleared so that it is never cached as
                    // if it were real.
                    if (ZERO_MAC_ADDRESS.equals(macAddress) || DEFAULT_MAC_ADDRESS.equals(macAddress)) {
                        macAddress = null;
                    }
                }
            }
            // An unresolved lookup caches "". Because that is empty, the next call tries every
            // source again.
            if (macAddress == null) {
                macAddress = "";
            }
            return macAddress;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    /**
     * Asks WifiManager for the connection's MAC address. It returns null rather than a placeholder
     * or empty value, so the caller falls through to the next source.
     */
    private static String getMacAddressFromWifiManager(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo info = wm.getConnectionInfo();
                if (info != null) {
                    String address = info.getMacAddress();
                    if (!(TextUtils.isEmpty(address) || ZERO_MAC_ADDRESS.equals(address) || DEFAULT_MAC_ADDRESS.equals(address))) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Reads the wlan0 address from sysfs by running cat. It returns the first non-empty trimmed
     * output line, or null if there is no output or the command fails.
     */
    private static String getMacAddressFromShell() {
        Process process = null;
        InputStreamReader inputStreamReader = null;
        LineNumberReader reader = null;
        try {
            // Runtime.exec(String) splits the command on whitespace, so the trailing space adds no
            // empty argument.
            process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            inputStreamReader = new InputStreamReader(process.getInputStream());
            reader = new LineNumberReader(inputStreamReader);
            // First non-empty line is the address
            while (true) {
                String str = reader.readLine();
                if (str == null) {
                    return null;
                }
                str = str.trim();
                if (!TextUtils.isEmpty(str)) {
                    return str;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (Exception e) {
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Formats the hardware address of the named interface as colon-separated uppercase hex. A null
     * name matches whichever interface is listed first.
     */
    @SuppressLint("NewApi")
    private static String getMacAddressFromNetworkInterface(String interfaceName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (interfaceName == null || nif.getName().equalsIgnoreCase(interfaceName)) {
                        byte[] macBytes = nif.getHardwareAddress();
                        // The search stops at the first interface whose name matches. If that
                        // interface has no hardware address, the result is null and no other
                        // interface is tried.
                        if (macBytes == null) {
                            return null;
                        }
                        StringBuilder builder = new StringBuilder();
                        for (byte b : macBytes) {
                            // Formatter turns a negative byte into its unsigned value, so bytes
                            // 0x0A and 0xAB become "0A:AB:"; the trailing colon is removed after
                            // the loop.
                            builder.append(String.format("%02X:", b));
                        }
                        if (builder.length() > 0) {
                            builder.deleteCharAt(builder.length() - 1);
                        }
                        return builder.toString();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return null;
    }


    /**
     * Digit alphabet for base 62, where the index is the digit value: '9' is 9, 'A' is 10 and 'a'
     * is 36.
     */
    private static char[] charSet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * Converts value to base 62 by collecting remainders least significant first and popping them
     * off a stack to reverse the order. For 125: 125 % 62 = 1 and 125 / 62 = 2, then 2 % 62 = 2,
     * so the result is "21". A value of 0 gives "".
     */
    public static String decimalTo62(int value) {
        Stack<Character> tempStack = new Stack<>();
        StringBuilder resultStringBuilder = new StringBuilder(0);
        int tempValue = value;
        while (tempValue != 0) {
            tempStack.add(charSet[tempValue % 62]);
            tempValue /= 62;
        }
        while (!tempStack.isEmpty()) {
            resultStringBuilder.append(tempStack.pop());
        }
        return resultStringBuilder.toString();
    }

    /**
     * Returns a JSON object string with the keys model, android_release and SDK_INT. It returns
     * null only if JSONObject.put throws.
     */
    public static String getAndroidVersion() {
        JSONObject tab = new JSONObject();
        try {
            tab.put("model", Build.MODEL);
            tab.put("android_release", Build.VERSION.RELEASE);
            tab.put("SDK_INT", Build.VERSION.SDK_INT);
            return tab.toString();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Scans every installed application for the hard-coded package name. The loop does not stop at
     * a match, but the result is the same.
     */
    private static boolean checkLineInstalled() {
        PackageManager pm = Cocos2dxApp.getContext().getPackageManager();
        boolean isLINEInstall = false;
        List<ApplicationInfo> lastLocalApps = pm.getInstalledApplications(0);
        for (int i = 0; i < lastLocalApps.size(); i++) {
            if (lastLocalApps.get(i).packageName.equals("jp.naver.line.android")) {
                isLINEInstall = true;
            }
        }
        return isLINEInstall;
    }

    /**
     * If the checked package is installed, the text is sent through its msg/text deep link.
     * Otherwise the store listing for that package opens. An encoding failure returns without
     * opening anything.
     */
    public static void sendMsgToLine(String line_text) {
        Context mContext = Cocos2dxApp.getContext();
        if (checkLineInstalled()) {
            try {
                // URLEncoder uses form encoding, so "a b" becomes "a+b" in the link.
                String LINE_TEXT = URLEncoder.encode(line_text, "utf-8");
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("line://msg/text/" + LINE_TEXT));
                mContext.startActivity(intent);
                return;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }
        }
        mContext.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=jp.naver.line.android")));
    }

    /**
     * Query string handed to Lua. It is null until set, and the getter maps null to "".
     */
    private static String browserQueryString = null;

    public static void setBrowserQueryString(String urlString) {
        browserQueryString = urlString;
    }

    /**
     * Resets to "" rather than null. The getter returns "" either way, but only the non-null case
     * is logged.
     */
    public static void resetBrowserQueryString() {
        browserQueryString = "";
    }

    /**
     * Delegates the restart to RestartAPPTool with the application context and 1000L as its second
     * argument.
     */
    public static void restartApplication() {
        RestartAPPTool.restartAPP(Cocos2dxApp.getContext().getApplicationContext(), 1000L);
    }

    public static String getBrowserQueryString() {
        if (browserQueryString == null) {
            return "";
        }
        Log.d(TAG, "return lua queryString = " + browserQueryString);
        return browserQueryString;
    }

    /**
     * Runs a command synchronously and returns its standard output as trimmed, non-empty lines in
     * order; blank lines are dropped. Standard error is not read. The calling thread blocks until
     * the output ends and the process exits.
     */
    public static ArrayList<String> executeLinuxCommand(String command) {
        ArrayList<String> megList = new ArrayList<>();
        Process process = null;
        DataOutputStream os = null;
        LineNumberReader input_line = null;
        InputStreamReader reader = null;
        try {
            process = Runtime.getRuntime().exec(command);
            os = new DataOutputStream(process.getOutputStream());
            reader = new InputStreamReader(process.getInputStream());
            input_line = new LineNumberReader(reader);
            os.flush();
            while (true) {
                String message = input_line.readLine();
                if (message == null) {
                    break;
                }
                String splitMessage = message.trim();
                if (!TextUtils.isEmpty(splitMessage)) {
                    megList.add(splitMessage);
                }
            }
            // waitFor runs only after standard output reaches its end, and the exit code is only
            // logged; it does not affect the returned list.
            int processResult = process.waitFor();
            Log.d(TAG, "processResult = " + processResult);
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            if (input_line != null) {
                try {
                    input_line.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                    return megList;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return megList;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            if (os != null) {
                try {
                    os.close();
                } catch (Exception closeError) {
                    Log.e(TAG, closeError.getMessage(), closeError);
                }
            }
            if (input_line != null) {
                try {
                    input_line.close();
                } catch (Exception closeError) {
                    Log.e(TAG, closeError.getMessage(), closeError);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception closeError) {
                    Log.e(TAG, closeError.getMessage(), closeError);
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                    return megList;
                } catch (Exception closeError) {
                    Log.e(TAG, closeError.getMessage(), closeError);
                }
            }
            return megList;
        } catch (Throwable th) {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            if (input_line != null) {
                try {
                    input_line.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            throw th;
        }
    }


    /**
     * Only logs the first install and last update times, both in epoch milliseconds. Nothing is
     * returned, and a failed lookup is only printed.
     */
    public static void getInstallTime() {
        Context context = Cocos2dxApp.getContext();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(getAppPackageName(), 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            long lastUpdateTime = packageInfo.lastUpdateTime;
            Log.d(TAG, "first install time : " + firstInstallTime + " last update time :" + lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the APK file's modification time as whole epoch seconds followed by the fractional
     * digits printed by stat. It returns "" if the file is missing.
     */
    public static String getPackageCodeLastModifyInNano() {
        String lastModifyTimeInNano = "";
        String codePath = getPackageCodePath();
        if (new File(codePath).exists()) {
            ArrayList<String> megList = executeLinuxCommand("stat " + codePath);
            for (int i = 0; i < megList.size(); i++) {
                String msg = megList.get(i);
                if (msg.lastIndexOf("Modify") != -1 || msg.lastIndexOf("modify") != -1) {
                    // A line such as "Modify: <date> <time>.123456789 +0800" loses its label and
                    // its trailing zone offset, leaving "<date> <time>.123456789" for
                    // convertNanoByTimeStr.
                    lastModifyTimeInNano = convertNanoByTimeStr(msg.replace("Modify:", "").replace("modify:", "").replaceAll("\\s[+-]\\d*$", "").trim());
                    break;
                }
            }
            // The fallback is File.lastModified in epoch milliseconds, a different format from the
            // seconds-plus-fraction string, so callers can get either form.
            if (lastModifyTimeInNano == "" || lastModifyTimeInNano == null) {
                lastModifyTimeInNano = getPackageCodeSimpleLastModifyTime();
            }
        }
        return lastModifyTimeInNano;
    }

    /**
     * Splits on "." into a date-time part and a fraction. The date-time is parsed with the
     * device's default time zone, and the ten-digit seconds value is returned with the fraction
     * digits appended unchanged. For seconds S and fraction "123", the result is S followed by
     * "123".
     */
    public static String convertNanoByTimeStr(String timeStr) {
        String timeInNano = "";
        String[] timeArry = timeStr.split("\\.");
        if (timeArry.length == 2) {
            String dateTime = timeArry[0];
            String nanos = timeArry[1];
            long time = 0;
            try {
                time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime.trim()).getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If parsing failed, time stays 0, so secondsString is "0". That is shorter than 10
            // digits, so "" is returned. Input without exactly one "." also returns "".
            long seconds = time / 1000;
            String secondsString = String.valueOf(seconds);
            if (!(secondsString == "" || secondsString == null || secondsString.length() < 10)) {
                timeInNano = secondsString + nanos;
            }
        }
        return timeInNano;
    }

    /**
     * Returns the APK file's last-modified time in epoch milliseconds as a string, or "" if the
     * file does not exist.
     */
    public static String getPackageCodeSimpleLastModifyTime() {
        String lastModify = "";
        File f = new File(getPackageCodePath());
        if (f.exists()) {
            return String.valueOf(f.lastModified());
        }
        return lastModify;
    }

    /**
     * Path of this app's installed APK, as reported by the activity context.
     */
    public static String getPackageCodePath() {
        return Cocos2dxApp.getContext().getPackageCodePath();
    }


    /**
     * Collects the names of all installed packages and checks membership. Any exception, including
     * a missing context, gives false.
     */
    public static boolean isAppInstalled(String packagename) {
        try {
            Context context = Cocos2dxApp.getContext();
            List<PackageInfo> packageinfos = context.getPackageManager().getInstalledPackages(0);
            List<String> packageNames = new ArrayList<>();
            if (packageinfos != null) {
                for (int i = 0; i < packageinfos.size(); i++) {
                    packageNames.add(packageinfos.get(i).packageName);
                }
            }
            if (packageNames.contains(packagename)) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }


    /**
     * Starts the launcher activity of the given package. An unknown package is only printed. If
     * the package has no launcher activity, iterator().next() throws NoSuchElementException, which
     * is caught and logged, so nothing starts.
     */
    public static void launchApp(String packagename) {
        Context context = Cocos2dxApp.getContext();
        PackageInfo packageinfo = null;
        try {
            packageinfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageinfo != null) {
            try {
                Intent resolveIntent = new Intent("android.intent.action.MAIN", null);
                resolveIntent.addCategory("android.intent.category.LAUNCHER");
                resolveIntent.setPackage(packageinfo.packageName);
                ResolveInfo ri = context.getPackageManager().queryIntentActivities(resolveIntent, 0).iterator().next();
                if (ri != null) {
                    String packageName = ri.activityInfo.packageName;
                    String className = ri.activityInfo.name;
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.setComponent(new ComponentName(packageName, className));
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }


    /**
     * Sets the clipboard's primary clip to content on a new worker thread, with the label "text".
     * The worker gets its own Looper before the clipboard service is used from it.
     */
    public static void copyText(final String content) {
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                Log.d(Util.TAG, "copy, content=" + content);
                ((ClipboardManager) Cocos2dxApp.getContext().getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("text", content));
                // The loop handles what is already queued, then ends, so the thread ends too.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }).start();
    }

    /**
     * Returns facebookurl when the hard-coded app package is installed; otherwise it returns the
     * packagename argument. Despite its name, the second argument is the link used when that app
     * is absent.
     */
    public static String getFacebookPageURL(Context context, String packagename, String facebookurl) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.facebook.katana", 0);
            return facebookurl;
        } catch (PackageManager.NameNotFoundException e) {
            return packagename;
        }
    }

    /**
     * Opens whichever link getFacebookPageURL picks. A null facebookurl becomes "", so the intent
     * gets an empty URI if the app is present.
     */
    public static void openFacebookPages(String packagename, String facebookurl) {
        if (facebookurl == null || facebookurl.equals("")) {
            facebookurl = "";
        }
        Context context = Cocos2dxApp.getContext();
        Intent openUrlIntent = new Intent("android.intent.action.VIEW");
        String FACEBOOK_URL = getFacebookPageURL(context, packagename, facebookurl);
        Log.d(TAG, "facebookUrl =" + FACEBOOK_URL);
        openUrlIntent.setData(Uri.parse(FACEBOOK_URL));
        context.startActivity(openUrlIntent);
    }

    /**
     * Logs, then hands the write to the permissions bean, which owns any permission handling.
     */
    public static void writeToSD(String filename, String content) {
        Log.d(TAG, "Util:writeToSD: filename = " + filename + "  content: " + content);
        Cocos2dxApp.getContext().getPermissionsBean().writeToSD(filename, content);
    }

    /**
     * Same as the two-argument writeToSD, but the bean also receives a Lua callback handle.
     */
    public static void writeToSD(String filename, String content, int handler) {
        Log.d(TAG, "Util:writeToSD: filename = " + filename + "  content: " + content + " callback: " + handler);
        Cocos2dxApp.getContext().getPermissionsBean().writeToSD(filename, content, handler);
    }

    /**
     * Delegates the read to the permissions bean, which receives the Lua callback handle.
     */
    public static void readFromSD(String filename, int handler) {
        Log.d(TAG, "Util:readFromSD: filename = " + filename);
        Cocos2dxApp.getContext().getPermissionsBean().readFromSD(filename, handler);
    }

    /**
     * number is parsed as the whole URI, scheme included, and the body goes in the sms_body extra
     * only when it is non-null. Every exception is swallowed, so a failure is silent.
     */
    public static void openSMS(String number, String body) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(number));
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
            Cocos2dxApp.getContext().startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Handle of the Lua function that receives execCMD results; -1 means none.
     */
    protected static int execCMDCallback = -1;

    /**
     * Runs cmd on a new thread, collects its standard output and sends "[execCMD] exitValue:N
     * output" to Lua on the GL thread. For exit code 0 and one output line "ok", Lua receives
     * "[execCMD] exitValue:0 ok\n".
     */
    public static void execCMD(final String cmd, int handler) {
        Log.v(TAG, "execCMD cmd = " + cmd + ",callback = " + handler);
        if (execCMDCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(execCMDCallback);
            execCMDCallback = -1;
        }
        execCMDCallback = handler;
        new Thread(new Runnable() {
            public void run() {
                Process process = null;
                Runtime runtime = Runtime.getRuntime();
                try {
                    try {
                        process = runtime.exec(cmd);
                        InputStream input = process.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
                        StringBuffer stringBuffer = new StringBuffer();
                        while (true) {
                            String line = bufferedReader.readLine();
                            if (line == null) {
                                break;
                            }
                            // Every line, including a blank one, is kept with a "\n" appended,
                            // unlike executeLinuxCommand, which trims lines and drops blanks.
                            stringBuffer.append(line + "\n");
                        }
                        final int exitValue = process.waitFor();
                        // The handle is read from execCMDCallback when the posted task runs, not
                        // when it is queued. If a newer execCMD call has replaced the handle by
                        // then, the newer handler receives this result.
                        Cocos2dxApp.getContext().runOnGLThreadDelay(new Runnable() {
                            public void run() {
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(Util.execCMDCallback, "[execCMD] exitValue:" + exitValue + " " + stringBuffer);
                            }
                        }, 48);
                    } catch (Exception e) {
                        // Any Exception, including a failed exec, still sends a fixed failure
                        // string to Lua, so the caller always gets a reply on this path.
                        Cocos2dxApp.getContext().runOnGLThreadDelay(new Runnable() {
                            public void run() {
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(Util.execCMDCallback, "[execCMD] exception failed");
                            }
                        }, 48);
                        Log.e(Util.TAG, e.getMessage(), e);
                    }
                } catch (Throwable th) {
                    // Anything else ends the worker quietly; the process is still released below
                } finally {
                    if (process != null) {
                        process.destroy();
                    }
                    runtime.gc();
                }
            }
        }).start();
    }

    /**
     * Sends msg as plain text through ACTION_SEND, limited to one package. If that package has no
     * matching activity, a toast names appName instead.
     */
    public static void sendMsgWithSocialApps(String msg, String packagename, final String appName) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", msg);
        intent.setType("text/plain");
        intent.setPackage(packagename);
        try {
            Cocos2dxApp.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The toast is posted to the UI thread because this method can run on the bridge's
            // thread.
            Cocos2dxApp.getContext().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(Cocos2dxApp.getContext(), "Please Install " + appName, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Single recorder shared by recording and playback. It is created lazily by startRecord or
     * playVoice.
     */
    private static AudioRecorderUtil mAudioRecorderUtil;

    /**
     * Records only if RECORD_AUDIO is already granted. Otherwise it requests the permission and
     * returns without recording, so the caller must call again after the grant.
     */
    public static void startRecord(String audioFileName) {
        Log.v("[AudioRecorderUtil]", "util startRecord:" + audioFileName);
        Cocos2dxApp context = Cocos2dxApp.getContext();
        if (ActivityCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO")
                != PackageManager.PERMISSION_GRANTED) {
            // Request the missing audio recording permission.
            ActivityCompat.requestPermissions(context,
                    new String[]{"android.permission.RECORD_AUDIO"},
                    1234);
            return;
        }
        if (mAudioRecorderUtil == null) {
            mAudioRecorderUtil = new AudioRecorderUtil();
        }
        mAudioRecorderUtil.startRecord(audioFileName);
    }

    /**
     * Does nothing if no recorder has been created yet, which is also true of cancelRecord.
     */
    public static void stopRecord() {
        Log.v("[AudioRecorderUtil]", "util stopRecord");
        if (mAudioRecorderUtil == null) {
            return;
        }
        mAudioRecorderUtil.stopRecord();
    }

    public static void cancelRecord() {
        Log.v("[AudioRecorderUtil]", "util cancelRecord");
        if (mAudioRecorderUtil == null) {
            return;
        }
        mAudioRecorderUtil.cancelRecord();
    }

    /**
     * Handle called with "success" when playback completes. It stays held after completion until
     * the next playVoice call replaces it.
     */
    protected static int playVoiceCompletedCallback = -1;

    /**
     * Replaces the completion handle, then starts playback on the shared recorder. The listener
     * reads the static field when playback ends, so a newer call's handle receives the completion.
     */
    public static void playVoice(String fileName, int handler) {
        Log.v("[AudioRecorderUtil]", "util playVoice");
        if (mAudioRecorderUtil == null) {
            mAudioRecorderUtil = new AudioRecorderUtil();
        }
        if (playVoiceCompletedCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(playVoiceCompletedCallback);
            playVoiceCompletedCallback = -1;
        }
        playVoiceCompletedCallback = handler;
        mAudioRecorderUtil.playVoice(fileName, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.v("[playVoice]", "playVoiceCompletedCallback");
                if (playVoiceCompletedCallback != -1) {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(playVoiceCompletedCallback, "success");
                }
            }
        });
    }
}

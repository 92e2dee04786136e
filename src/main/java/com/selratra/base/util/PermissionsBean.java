/*
 * Runs one pending read or write of a text file under /selratra/ on external storage for Lua
 * callers. readFromSD or writeToSD records the operation, file name and content in fields, then
 * asks for storage permission on the UI thread through the bean returned by
 * Cocos2dxApp.getContext().getPermissionsBean(). The RxPermissions result leads to
 * onPermissionsGranted or onPermissionsDenied, which branch on the recorded operation. The static
 * really* methods do the file I/O synchronously and pass the content, "success" or "fail" to a
 * Java callback, which hands it on to the Lua function whose id is kept in a static field. A new
 * request overwrites the pending fields.
 */
package com.selratra.base.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.selratra.base.framework.Cocos2dxApp;
import com.selratra.base.framework.IBean;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.util.EncodingUtils;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Bridges Lua requests to read or write text files under /selratra/ on external storage. Storage
 * permission is requested first, and the result goes back to a Lua function held by id.
 */
public class PermissionsBean  implements IBean{

    private static String SIG = "PermissionsBean";

    // sd卡读写操作

    private final static int READ = 1;
    private final static int WRITE = 2;
    private static String rootpath = "/selratra/";

    /**
     * Decides which branch the permission result takes. It is set by readFromSD or writeToSD and
     * kept until the next such call.
     */
    private int curOperation = READ; // cur SD Card operation
    /**
     * The pending write content and file name, read by onPermissionsGranted once the permission
     * result arrives.
     */
    private String writeContent = "";
    private String filename = "";


    /**
     * The IBean lifecycle hooks here and below do nothing; the bean acts only when Lua calls
     * readFromSD or writeToSD.
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Left empty because RxPermissions delivers the outcome through the subscription in
     * reqSDCardPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    //-------------------SD CARD permission check (request rx pipe 需要权限)-----------------------//
    public void reqSDCardPermission() {
        // RxPermissions emits one Boolean for both permissions together, true only if each was
        // granted, so a partial grant takes the denied branch.
        new RxPermissions(Cocos2dxApp.getContext())
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            Log.i(SIG, "get permission success!");
                            Cocos2dxApp.getContext().getPermissionsBean().onPermissionsGranted();
                        } else {
                            Log.i(SIG, "get permission failed!");
                            Cocos2dxApp.getContext().getPermissionsBean().onPermissionsDenied();
                        }
                    }
                });
    }

    public void onPermissionsGranted() {
        Log.i(SIG, "get permission success: ");
        // The file I/O runs at once on the thread that received the permission result. Only the
        // Lua call is deferred, passing through runOnResume and then runOnGLThreadDelay with 48.
        if (curOperation == READ) {
            reallyReadFromSD(filename, new ReadSDCardCallback() {
                @Override
                public void call(String SDFileContent) {
                    Log.d(SIG, "ReadSDCardCallback," + Thread.currentThread().getId());
                    // If the app context is gone by the time the file has been read, the result is
                    // dropped and Lua is never called.
                    if (Cocos2dxApp.getContext() != null) {
                        Cocos2dxApp.getContext().runOnResume(new Runnable() {
                            @Override
                            public void run() {
                                // should delay call lua function.
                                Cocos2dxApp.getContext().runOnGLThreadDelay(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(SIG, "Call lua function readSDCardCallback " + readSDCardCallback + ", SDFileContent=" + SDFileContent);
                                        // The callback id is not released after this call, so the
                                        // same Lua function is used again until
                                        // setReadSDCardCallback replaces it.
                                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(readSDCardCallback, SDFileContent);
                                    }
                                }, 48);
                            }
                        });
                    }
                }
            });
        } else if (curOperation == WRITE) {
            // The write reports to whichever writeSDCardCallback is currently set; the
            // two-argument writeToSD leaves the previous one in place.
            reallyWriteToSD(filename, writeContent, new WriteSDCardCallback() {
                @Override
                public void call(String retString) {
                    Log.d(SIG, "WriteSDCardCallback," + Thread.currentThread().getId());
                    if (Cocos2dxApp.getContext() != null) {
                        Cocos2dxApp.getContext().runOnResume(new Runnable() {
                            @Override
                            public void run() {
                                // should delay call lua function.
                                Cocos2dxApp.getContext().runOnGLThreadDelay(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(SIG, "Call lua function WriteSDCardCallback " + writeSDCardCallback);
                                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(writeSDCardCallback, retString);
                                    }
                                }, 48);
                            }
                        });
                    }
                }
            });
            // Logged once reallyWriteToSD returns, whether it reported success or fail.
            Log.i(SIG, "write file to SD Card complete.");
        }
    }

    /**
     * Each denied branch adds a 48 ms postDelayed on the main handler before the same runOnResume
     * and runOnGLThreadDelay chain. It passes "fail", the same string a failed read or write
     * reports, so Lua cannot tell a denial from an I/O failure.
     */
    public void onPermissionsDenied() {
        if (curOperation == READ) {
            Cocos2dxApp.getContext().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxApp.getContext().runOnResume(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxApp.getContext().runOnGLThreadDelay(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(SIG, "Call lua function readSDCardCallback " + readSDCardCallback + ", permission Read SD denied");
                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(readSDCardCallback, "fail");
                                }
                            }, 48);
                        }
                    });
                }
            }, 48);
        } else if (curOperation == WRITE) {
            Cocos2dxApp.getContext().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxApp.getContext().runOnResume(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxApp.getContext().runOnGLThreadDelay(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(SIG, "Call lua function writeSDCardCallback " + writeSDCardCallback + ", permission Read SD denied");
                                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(writeSDCardCallback, "fail");
                                }
                            }, 48);
                        }
                    });
                }
            }, 48);
        }
    }

    /**
     * 读取filename 的文件。申请权限后执行ReadSDCardCallback.
     *
     * @param filename
     * @param callbackId
     */
    public void readFromSD(String filename, int callbackId) {
        // The fields are set before the request is posted, because the permission result later
        // reads them to decide what to do.
        this.curOperation = READ;
        this.filename = filename;

        setReadSDCardCallback(callbackId);

        // The permission request is posted to the UI thread and this method returns before any
        // result, so Lua hears back only through the callback.
        Cocos2dxApp.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxApp.getContext().getPermissionsBean().reqSDCardPermission();
            }
        });
    }

    /**
     * 读取filename的文件。如果没读到，调用失败的callback。
     *
     * @param filename
     */
    public static void reallyReadFromSD(String filename,ReadSDCardCallback readSDCardCallback) {
        FileInputStream inStream = null;
        try {
            // Only mounted external storage is read; otherwise, and on any exception, the callback
            // gets "fail".
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File sdCardDir = Environment.getExternalStorageDirectory();
                File savedir = new File(sdCardDir.getCanonicalPath() + rootpath);
                // A missing directory is only logged; it is the missing-file check below that
                // reports "fail".
                if (!savedir.exists()) {
                    Log.i(SIG, "read file failed, cannot find directory: " + savedir);
                }
                // The full path is external storage root + "/selratra/" + filename, e.g. root
                // "/sdcard" and "a.txt" give "/sdcard/selratra/a.txt".
                File savefile = new File(sdCardDir.getCanonicalPath() + rootpath + filename);
                if (!savefile.exists()) {
                    Log.i(SIG, "read file failed, cannot find file: " + savefile);

                    readSDCardCallback.call("fail");
                    return;

                }
                inStream = new FileInputStream(savefile);
                // The buffer is sized from available() and filled by a single read call before the
                // bytes are decoded as UTF-8.
                byte[] buffer = new byte[inStream.available()];
                inStream.read(buffer);
                inStream.close();
                String str_Read = EncodingUtils.getString(buffer, "UTF-8");
                Log.i(SIG, "read file ok  content is: " + str_Read);

                readSDCardCallback.call(str_Read);

            } else {
                Log.i(SIG, "no SD card");
                readSDCardCallback.call("fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The stream is closed here as well, since the exception may have come after it was
            // opened; a close error is ignored so that Lua still gets "fail".
            try {
                if (inStream != null) inStream.close();
            } catch (IOException closeError) {
            }
            readSDCardCallback.call("fail");
        }


    }


    /**
     * Works like the three-argument overload but keeps the write callback id already set, which is
     * -1 if none has been registered.
     */
    public void writeToSD(String filename, String writeContent) {
        Log.i(SIG, "writeToSD in PermissionBean executed");
        this.curOperation = WRITE;
        this.filename = filename;
        this.writeContent = writeContent;

        Cocos2dxApp.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxApp.getContext().getPermissionsBean().reqSDCardPermission();
            }
        });
    }

    /**
     * 把writeContent写入到filename文件里，并设置写入结果的lua回调。
     *
     * @param filename
     * @param writeContent
     * @param callbackId
     */
    public void writeToSD(String filename, String writeContent, int callbackId) {
        Log.i(SIG, "writeToSD in PermissionBean executed");
        this.curOperation = WRITE;
        this.filename = filename;
        this.writeContent = writeContent;

        // Setting the id releases any earlier Lua function, so only the latest write callback
        // stays registered.
        setWriteSDCardCallback(callbackId);

        Cocos2dxApp.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxApp.getContext().getPermissionsBean().reqSDCardPermission();
            }
        });

    }

    /**
     * 把writeContent写入到filename文件里（SD卡）。请求回调。
     *
     * @param filename
     * @param writeContent
     */
    public static void reallyWriteToSD(String filename, String writeContent, WriteSDCardCallback callback) {
        OutputStream outputStream = null;

        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File sdCardDir = Environment.getExternalStorageDirectory();
                File savedir = new File(sdCardDir.getCanonicalPath() + rootpath);
                if (!savedir.exists()) {
                    // A missing /selratra/ directory is created first; if that fails, opening the
                    // file throws and the callback gets "fail".
                    savedir.mkdirs();
                }
                File file = new File(sdCardDir.getCanonicalPath() + rootpath + filename);
                // FileOutputStream replaces any existing content, so each write leaves only
                // writeContent in the file.
                outputStream = new FileOutputStream(file);
                // getBytes uses the platform default charset, which is UTF-8 on Android, matching
                // the UTF-8 decoding in reallyReadFromSD.
                byte[] contentInBytes = writeContent.getBytes();

                outputStream.write(contentInBytes);

                outputStream.flush();
                outputStream.close();
                Log.i(SIG, "reallyWriteToSD, write file ok, and content is : " + writeContent);
                callback.call("success");

            } else {
                Log.i(SIG, "no SD card");

                callback.call("fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException closeError) {
            }
            callback.call("fail");
        }
    }

    /**
     * Releases the Lua function held so far before storing the new id, so each replaced Lua
     * closure is freed.
     */
    public void setReadSDCardCallback(int readSDCardCallback) {
        if (PermissionsBean.readSDCardCallback != -1) {
            Log.d(SIG, "Release lua function readSDCardCallback :" + PermissionsBean.readSDCardCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(PermissionsBean.readSDCardCallback);
            PermissionsBean.readSDCardCallback = -1;
        }
        PermissionsBean.readSDCardCallback = readSDCardCallback;
    }

    public void setWriteSDCardCallback(int writeSDCardCallback) {
        if (PermissionsBean.writeSDCardCallback != -1) {
            Log.d(SIG, "Release lua function writeSDCardCallback :" + PermissionsBean.writeSDCardCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(PermissionsBean.writeSDCardCallback);
            PermissionsBean.writeSDCardCallback = -1;
        }
        PermissionsBean.writeSDCardCallback = writeSDCardCallback;
    }

    // lua回调函数id，-1表示未设置
    protected static int readSDCardCallback = -1;
    protected static int writeSDCardCallback = -1;

    /**
     * Receives the file text, or "fail" when storage is not mounted, the file is missing or
     * reading throws.
     */
    public interface ReadSDCardCallback {
        /**
         * to callback lua function.
         *
         * @param SDFileContent file content read from SD Card, error should be "fail", if has error.
         */
        void call(String SDFileContent);
    }

    public interface WriteSDCardCallback {
        /**
         * to callback lua function.
         *
         * @param retString "success" if the file was written, "fail" if has error.
         */
        void call(String retString);
    }

}

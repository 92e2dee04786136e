/*
 * A caller sets the callback id and the crop and compress options, then calls pickPicture, which
 * records the request code and opens the system picker. The picker's answer comes back through
 * onActivityResult, which matches that code, runs save and posts the resulting path to Lua. save
 * decodes the stream, centre-crops and scales it when crop options are set, caps the longer side,
 * then lowers JPEG quality until the size limit is met. Only one pick is tracked at a time, and
 * all of this state lives in one shared instance.
 */
package com.selratra.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.selratra.base.framework.Cocos2dxApp;
import com.selratra.base.framework.IBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Picks one picture from the system, crops and compresses it as the options say, writes it as JPEG
 * to the cache directory, and answers the Lua function with its path, or "fail".
 */
public class TakePhotoBean implements IBean {
    private static final String TAG = "TakePhotoBean";
    /**
     * Created lazily by create and never cleared, so every caller shares the callback, the request
     * code and the options.
     */
    private static TakePhotoBean instance;

    private int callback = -1;
    /**
     * -1 means no pick is pending.
     */
    private int requestCode = -1;
    private CropOptions cropOptions;
    private CompressConfig compressConfig;

    public static TakePhotoBean create() {
        if (instance == null) instance = new TakePhotoBean();
        return instance;
    }

    public void setCallback(int callback) {
        this.callback = callback;
    }

    /**
     * compressConfig must be set before a pick finishes, because save reads it unconditionally;
     * cropOptions may be null to skip cropping.
     */
    public void initData(CropOptions cropOptions, CompressConfig compressConfig) {
        this.cropOptions = cropOptions;
        this.compressConfig = compressConfig;
    }

    public void pickPicture(int requestCode) {
        this.requestCode = requestCode;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        Cocos2dxApp.getContext().startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) return;
        // Cleared at once, so a second result carrying the same code is ignored.
        this.requestCode = -1;
        String result = "fail";
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            try {
                result = save(activity, data.getData());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        final String path = result;
        // Read now, so a setCallback made after this point does not redirect this answer.
        final int func = callback;
        // runOnResume holds the job while the activity is not resumed, and the Lua call itself is
        // made on the GL thread.
        Cocos2dxApp.getContext().runOnResume(new Runnable() {
            @Override
            public void run() {
                Cocos2dxApp.getContext().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(func, path);
                    }
                });
            }
        });
    }

    private String save(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        if (bitmap == null) return "fail";
        if (cropOptions != null) {
            // The largest centred part of aspectX:aspectY, scaled to outputX by outputY.
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            // Starts from the full width; if the matching height does not fit, the full height is
            // used instead. Example: a 1000x800 picture at 1:1 gives a height of 1000 > 800, so
            // the crop is 800x800 at x 100, y 0. At 16:9 it is 1000x562 at y 119, with integer
            // division.
            int cropWidth = width, cropHeight = width * cropOptions.getAspectY() / cropOptions.getAspectX();
            if (cropHeight > height) {
                cropHeight = height;
                cropWidth = height * cropOptions.getAspectX() / cropOptions.getAspectY();
            }
            bitmap = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
            // The output size is applied as given, so an outputX:outputY ratio unlike the aspect
            // ratio stretches the picture.
            bitmap = Bitmap.createScaledBitmap(bitmap, cropOptions.getOutputX(), cropOptions.getOutputY(), true);
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > compressConfig.getMaxPixel()) {
            // Example: 3000x2000 with maxPixel 1200 gives scale 0.4 and a 1200x800 result;
            // Math.max keeps a side from rounding down to 0.
            float scale = compressConfig.getMaxPixel() / (float) longer;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        byte[] jpeg;
        int quality = 100;
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            jpeg = out.toByteArray();
            quality -= 10;
        } while (jpeg.length > compressConfig.getMaxSize() && quality > 0);
        File file = new File(context.getCacheDir(), "picture_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fileOut = new FileOutputStream(file);
        fileOut.write(jpeg);
        fileOut.close();
        return file.getPath();
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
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
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}

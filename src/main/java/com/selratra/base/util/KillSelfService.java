package com.selratra.base.util;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * 延迟重启应用程序的service
 */
public class KillSelfService extends Service {

    /**
     * The Handler is created on the service's main thread, so the restart runnable runs there
     * after the delay.
     */
    private Handler handler = new Handler();

    private static long stopDelayed = 50;
    private String packageName;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed brings no intent, so no restart is asked for.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // 停止多长时间后重启
        stopDelayed = intent.getLongExtra("Delayed", 50);
        // 要重启的应用包名
        packageName = intent.getStringExtra("PackageName");
        /*
         * 一.Handler.postDelayed(Runnable r, long delayMillis);
         *（多长时间后开始执行，传入的是Runnable对象）
         *线程处理类Handler，延迟delayMillis执行 Runnable;执行在UI线程
         */
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //二：重启应用程序
                Intent mStartActivity = getPackageManager()
                        .getLaunchIntentForPackage(packageName);
                // This opens the launch activity of the given package, which restarts the app; the
                // service then stops itself.
                startActivity(mStartActivity);
                //三：停止当前服务
                stopSelf();

            }
        }, stopDelayed);


        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}

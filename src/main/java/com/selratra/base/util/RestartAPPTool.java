package com.selratra.base.util;

import android.content.Context;
import android.content.Intent;

/**
 * Restarts the app: KillSelfService opens the package's launch activity after the delay, once this
 * process has ended.
 */
public class RestartAPPTool {

    public static void restartAPP(Context context, long delayed) {
        Intent intent = new Intent(context, KillSelfService.class);
        // KillSelfService reads these extra keys; Delayed is a long.
        intent.putExtra("PackageName", context.getPackageName());
        intent.putExtra("Delayed", delayed);
        context.startService(intent);
        // Ends this process at once, so nothing after this line runs. The service start must
        // already have been issued.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

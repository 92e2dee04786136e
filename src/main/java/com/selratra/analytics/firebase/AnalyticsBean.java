/*
 * Connects Firebase Analytics to the activity lifecycle as an IBean. onCreate stores the
 * FirebaseAnalytics instance in a static field, and the static logEvent forwards event names
 * through it, so events can be logged from anywhere once the bean has been created.
 */
package com.selratra.analytics.firebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selratra.base.framework.IBean;

public class AnalyticsBean implements IBean {

    /**
     * Static so the static logEvent can reach it, and null until onCreate runs.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }
    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onRestoreInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Logs the event with no parameters; onCreate must have run first or the field is still null.
     */
    public static void logEvent(String event){
        mFirebaseAnalytics.logEvent(event,null);
    }
}

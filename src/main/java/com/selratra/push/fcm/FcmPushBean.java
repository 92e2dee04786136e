/*
 * Implements every IBean callback with an empty body, so adding it to BeanManager changes nothing
 * in the lifecycle. The test's RecordingBean extends it so that it only has to override the calls
 * it records.
 */
package com.selratra.push.fcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selratra.base.framework.IBean;

public class FcmPushBean implements IBean {

    @Override
    public void onCreate(Activity activity, Bundle bundle) {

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

    /**
     * Request codes meant for other beans arrive here too, because BeanManager hands each result
     * to every bean; an override should check the code before acting on it.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}

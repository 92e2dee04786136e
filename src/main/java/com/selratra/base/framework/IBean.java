/*
 * Each method mirrors an activity callback. All of them except the permission result are handed
 * the activity as an argument, instead of the bean keeping a reference to it.
 */
package com.selratra.base.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A part of the app that receives the activity's lifecycle through BeanManager.
 */
public interface IBean {
	void onCreate(Activity activity, Bundle savedInstanceState);

	void onStart(Activity activity);

	void onRestart(Activity activity);

	void onResume(Activity activity);

	void onPause(Activity activity);

	void onStop(Activity activity);

	void onDestroy(Activity activity);

	/**
	 * BeanManager passes one outState to all beans, so their keys share one namespace.
	 */
	void onSaveInstanceState(Activity activity, Bundle outState);

	void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

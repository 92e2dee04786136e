/*
 * Owns a plain list of IBean objects and turns each activity callback it exposes into a loop that
 * calls the same method on every bean with the same arguments. As a result, all beans see the same
 * Bundle, Intent and arrays.
 */
package com.selratra.base.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the beans and forwards each lifecycle call to every one, in the order they were added.
 */
public class BeanManager {
	/**
	 * Duplicates are allowed: a bean added twice gets every call twice. The list is protected, so
	 * subclasses can reach it directly.
	 */
	protected List<IBean> beans = new ArrayList<IBean>();

	public void add(IBean bean) {
		beans.add(bean);
	}

	public void remove(IBean bean) {
		// Drops only the first entry equal to bean, so a bean added twice stays in the list once;
		// a bean that was never added is ignored.
		beans.remove(bean);
	}

	public void onCreate(Activity activity, Bundle savedInstanceState) {
		// A bean must not add or remove beans from inside a callback, because the for-each
		// iterator would then throw ConcurrentModificationException.
		for (IBean bean : beans) bean.onCreate(activity, savedInstanceState);
	}

	public void onStart(Activity activity) {
		for (IBean bean : beans) bean.onStart(activity);
	}

	public void onRestart(Activity activity) {
		for (IBean bean : beans) bean.onRestart(activity);
	}

	public void onResume(Activity activity) {
		for (IBean bean : beans) bean.onResume(activity);
	}

	public void onPause(Activity activity) {
		for (IBean bean : beans) bean.onPause(activity);
	}

	public void onStop(Activity activity) {
		for (IBean bean : beans) bean.onStop(activity);
	}

	public void onDestroy(Activity activity) {
		for (IBean bean : beans) bean.onDestroy(activity);
	}

	public void onSaveInstanceState(Activity activity, Bundle outState) {
		for (IBean bean : beans) bean.onSaveInstanceState(activity, outState);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		for (IBean bean : beans) bean.onActivityResult(activity, requestCode, resultCode, data);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (IBean bean : beans) bean.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}

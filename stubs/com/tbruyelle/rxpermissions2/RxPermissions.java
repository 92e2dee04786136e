// Replacement for RxPermissions (no registry serves it): request() emits true when every permission
// is held; otherwise it asks the system for the missing ones and emits false.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class RxPermissions {
	private static final int REQUEST_CODE = 42;
	private final Activity activity;

	public RxPermissions(Activity activity) {
		this.activity = activity;
	}

	public Observable<Boolean> request(String... permissions) {
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
		}
		if (missing.isEmpty()) return Observable.just(true);
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
		return Observable.just(false);
	}
}

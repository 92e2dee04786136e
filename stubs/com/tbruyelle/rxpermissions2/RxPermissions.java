// Replacement for RxPermissions (no registry serves it): request() emits true at once when every
// permission is held; otherwise a headless fragment asks the system for the missing ones and, once
// the user has answered, emits true if all of them were granted and false if not.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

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
		PermissionsFragment fragment = new PermissionsFragment();
		activity.getFragmentManager().beginTransaction().add(fragment, PermissionsFragment.class.getName()).commitNow();
		// This asks at once, on this call, whereas RxPermissions asks only when the Observable is
		// subscribed.
		fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
		return fragment.answer;
	}

	/** Asks for the permissions and hears the answer, then removes itself. */
	public static class PermissionsFragment extends Fragment {
		final PublishSubject<Boolean> answer = PublishSubject.create();

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) granted = false;
			}
			getFragmentManager().beginTransaction().remove(this).commit();
			answer.onNext(granted);
			answer.onComplete();
		}
	}
}

/*
 * Checks a Robolectric-hosted Cocos2dxApp in three areas. First, start-up builds the beans and the
 * GL view, and callbacks reach an added bean in order. Second, the wake lock is held after resume
 * and released after pause and stop. Third, runOnResume and runOnGLThreadDelay keep their timing,
 * and an analytics event reaches the Firebase log.
 */
package com.selratra.base.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.selratra.AppTest;
import com.selratra.analytics.firebase.AnalyticsInterface;
import com.selratra.push.fcm.FcmPushBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

public class Cocos2dxAppTest extends AppTest {

	/** Records the lifecycle calls it receives. */
	static class RecordingBean extends FcmPushBean {
		final List<String> calls = new ArrayList<String>();

		@Override public void onResume(Activity activity) { calls.add("resume"); }
		@Override public void onPause(Activity activity) { calls.add("pause"); }
		@Override public void onStop(Activity activity) { calls.add("stop"); }
		@Override public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode); }
		@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { calls.add("permissions " + requestCode); }
	}

	@Test
	public void appStarts() {
		// m42 is the messageCode extra that AppTest puts on the launch intent.
		assertEquals("m42", Cocos2dxApp.getMessageCode());
		assertNotNull(app.getFacebookBean());
		assertNotNull(app.getFcmPushBean());
		assertNotNull(app.getAnalyticsBean());
		assertNotNull(app.getPermissionsBean());
		assertTrue(shadowOf(app).getContentView() instanceof Cocos2dxGLSurfaceView);
		List<String> log = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxApp.SIG)) log.add(item.msg);
		// onCreate must be the first message logged under SIG.
		assertTrue(log.toString(), log.indexOf("onCreate") == 0 && log.contains("onResume"));

		RecordingBean bean = new RecordingBean();
		// Added after setup, so the bean missed the start-up callbacks and records only what
		// follows.
		app.getBeanManager().add(bean);
		controller.pause().resume();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Called directly, with null data, to check that results reach beans without a real
		// sub-activity.
		app.onActivityResult(7, Activity.RESULT_OK, null);
		app.onRequestPermissionsResult(8, new String[0], new int[0]);
		controller.pause().stop();
		assertFalse(lock.isHeld());
		assertEquals("[pause, resume, result 7, permissions 8, pause, stop]", bean.calls.toString());
	}

	@Test
	public void runOnResumeRunsAtOnceWhenResumedAndQueuesWhilePaused() throws Exception {
		final List<String> ran = new ArrayList<String>();
		// The activity is resumed after setup, so the job runs synchronously.
		app.runOnResume(new Runnable() { public void run() { ran.add("now"); } });
		assertEquals("[now]", ran.toString());

		controller.pause().stop();
		// Queued while stopped; the job records whether it finally ran on the background handler's
		// looper.
		app.runOnResume(new Runnable() { public void run() { ran.add("later:" + (Looper.myLooper() == app.getBackgroundHandler().getLooper())); } });
		assertEquals(1, ran.size());
		controller.restart().resume();
		// Advances the clock and idles the background looper so the queued job can run.
		settle(48);
		assertEquals("[now, later:true]", ran.toString());

		app.runOnGLThreadDelay(new Runnable() { public void run() { ran.add("gl"); } }, 500);
		// One millisecond short of the 500 ms delay, the job must still be waiting.
		shadowOf(Looper.getMainLooper()).idleFor(499, TimeUnit.MILLISECONDS);
		assertEquals(2, ran.size());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
		assertEquals("gl", ran.get(2));
	}

	@Test
	public void analyticsEventReachesFirebase() {
		AnalyticsInterface.logEvent("level_up");
		assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("logEvent level_up"));
	}
}

/*
 * Drives the static Util helpers under Robolectric and checks each result where it lands: a return
 * value, an Android shadow (vibrator, clipboard, started activities and services, a process kill),
 * the log under Util.TAG, or a value handed to a Lua function id. Asynchronous helpers are waited
 * on with the inherited awaitLua, await and settle. A test makes a call, answers any picker or
 * permission request the app opened through pick or answerPermissionRequest, and then reads what
 * reached the Lua id. Lua ids are distinct across the file, so answers from separate calls stay
 * apart.
 */
package com.selratra.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;

import com.selratra.AppTest;
import com.selratra.base.framework.Cocos2dxApp;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

public class UtilTest extends AppTest {

	@Test
	public void appFacts() {
		// The expected values come from the test build's manifest. SDK_INT 35 must match the API
		// level Robolectric runs this test at.
		assertEquals("1.2.8", Util.getVersion());
		assertEquals(60, Util.getAppVersionCode());
		assertEquals("com.selratra.kkkk", Util.getAppPackageName());
		assertEquals("1234567890", Util.getAppKey("com.facebook.sdk.ApplicationId"));
		assertTrue(Util.getAndroidVersion().contains("\"SDK_INT\":35"));
		assertTrue(Util.getMemoryInfo().startsWith("heapSize:"));
		// getInstallTime's return value is not checked, only the log line it writes under
		// Util.TAG.
		Util.getInstallTime();
		assertTrue(ShadowLog.getLogsForTag(Util.TAG).toString().contains("first install time"));
		assertTrue(new File(Util.getPackageCodePath()).exists());
		String millis = Util.getPackageCodeSimpleLastModifyTime();
		String nanos = Util.getPackageCodeLastModifyInNano();
		// The nano string must have 19 digits and share its first 10 digits with the millisecond
		// string. For example, millis starting 1234567890 need nanos of 19 digits that also start
		// with 1234567890.
		assertTrue(nanos, nanos.matches("\\d{19}") && nanos.startsWith(millis.substring(0, 10)));
	}

	@Test
	public void deviceHelpers() {
		Util.vibrate(120);
		// The vibrator shadow records the duration of the last vibrate call.
		assertEquals(120, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// There are two cases of getFixedWidthText. With last argument 10, the 26 letters give the
		// first ten letters plus two dots. With last argument 1, abc comes back untouched.
		assertEquals("abcdefghij..", Util.getFixedWidthText("", 20, "abcdefghijklmnopqrstuvwxyz", 10));
		assertEquals("abc", Util.getFixedWidthText("", 20, "abc", 1));
		assertEquals(0, Util.getNetworkState(app));
		WifiManager wifi = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The MAC is set on the Wi-Fi shadow's connection info, which is where getMacAddress must
		// read it.
		shadowOf(wifi.getConnectionInfo()).setMacAddress("aa:bb:cc:dd:ee:ff");
		assertEquals("aa:bb:cc:dd:ee:ff", Util.getMacAddress());
		// decimalTo62 writes base 62 with z as digit 61. So 0 gives the empty string, 61 gives z,
		// and 62 = 1*62 + 0 gives 10.
		assertEquals("", Util.decimalTo62(0));
		assertEquals("z", Util.decimalTo62(61));
		assertEquals("10", Util.decimalTo62(62));
		// The query string is shared static state: it is set, read back, and then reset to empty.
		Util.setBrowserQueryString("a=1");
		assertEquals("a=1", Util.getBrowserQueryString());
		Util.resetBrowserQueryString();
		assertEquals("", Util.getBrowserQueryString());
	}

	@Test
	public void wifiStateChangesReachLua() throws Exception {
		// Registers Lua id 31, which each Wi-Fi state broadcast sent to the app must then reach.
		Util.setWifiStateChangeCallback(31);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		// settle(0) lets the broadcasts and the Lua calls they post run before the check. Enabled
		// maps to open and disabled maps to closed, in send order.
		settle(0);
		assertEquals("[open, closed]", lua(31).toString());
	}

	/** Answers the picker that the app started with a picture of the given size, or with a cancel. */
	private void pick(int width, int height) throws Exception {
		// Takes the most recent activity the app started for a result, which must be the picture
		// picker.
		Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// A width of 0 means cancel: the picker answers RESULT_CANCELED with no data.
		if (width == 0) {
			shadowOf(app).receiveResult(picker, Activity.RESULT_CANCELED, null);
			return;
		}
		File picture = new File(app.getFilesDir(), "picked.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		// A blank bitmap of the requested size is saved as a quality-100 JPEG, so the app gets a
		// real file to crop and compress.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		// Answers as a picker does: RESULT_OK, with the picture's file URI as the data.
		shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
	}

	@Test
	public void pickedPicturesReachLuaCroppedAndCompressed() throws Exception {
		// A head picture from an 800 by 600 source must come back 150 by 150 and at most 20480
		// bytes.
		Util.getHeadPicNew(32);
		pick(800, 600);
		String head = awaitLua(32);
		BitmapFactory.Options size = new BitmapFactory.Options();
		BitmapFactory.decodeFile(head, size);
		assertEquals(150, size.outWidth);
		assertEquals(150, size.outHeight);
		assertTrue(new File(head).length() <= 20480);

		// A feedback picture keeps its aspect ratio with its longest side at 1920. 2400 by 1200
		// scales by 1920/2400 = 0.8 to 1920 by 960.
		Util.getFeedbackPicNew(33);
		pick(2400, 1200);
		BitmapFactory.decodeFile(awaitLua(33), size);
		assertEquals(1920, size.outWidth);
		assertEquals(960, size.outHeight);

		// A cancelled pick answers fail to the Lua id.
		Util.getFeedbackPicNew(34);
		pick(0, 0);
		assertEquals("fail", awaitLua(34));
	}

	@Test
	public void restartApplicationStartsKillSelfServiceWhichStartsTheApp() {
		// restartApplication kills its own process and starts KillSelfService, which launches the
		// app again after the delay carried in the intent.
		Util.restartApplication();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		Intent service = shadowOf(app.getApplication()).getNextStartedService();
		while (service.getComponent() == null) service = shadowOf(app.getApplication()).getNextStartedService(); // the SDKs' own
		assertEquals(KillSelfService.class.getName(), service.getComponent().getClassName());
		assertEquals("com.selratra.kkkk", service.getStringExtra("PackageName"));
		// The service is given the package to launch and a delay of 1000 ms.
		assertEquals(1000L, service.getLongExtra("Delayed", 0));

		// The service is run with the captured intent, and the main looper is then advanced by the
		// same 1000 ms, after which Cocos2dxApp must have been started.
		Robolectric.buildService(KillSelfService.class, service).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(Cocos2dxApp.class.getName(), shadowOf(app.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// A sticky restart after the process was killed comes with no intent.
		Robolectric.buildService(KillSelfService.class).create().get().onStartCommand(null, 0, 2);
	}

	@Test
	public void shellCommandsAnswerTheirOutput() throws Exception {
		// executeLinuxCommand returns the output lines. execCMD answers Lua with the exit value,
		// followed by the output with its newline.
		assertEquals(Arrays.asList("hi"), Util.executeLinuxCommand("echo hi"));
		Util.execCMD("echo hi", 35);
		assertEquals("[execCMD] exitValue:0 hi\n", awaitLua(35));

		// This command cannot start. Once the worker has logged the command, Lua must still have
		// no answer, because the answer is posted to the GL thread, and runOnGLThread runs it on
		// the UI thread here.
		Util.execCMD("/no/such/command", 41);
		// Polls the log up to 100 times at 20 ms intervals, about 2 seconds in all.
		for (int i = 0; i < 100 && !ShadowLog.getLogsForTag(Util.TAG).toString().contains("/no/such/command\""); i++) Thread.sleep(20);
		assertTrue("Lua is called on the GL thread, not the worker", lua(41).isEmpty());
		assertEquals("[execCMD] exception failed", awaitLua(41));
	}

	@Test
	public void appsTextAndSharing() throws Exception {
		// Only the app's own package is installed in the test package manager, so LINE counts as
		// missing.
		assertTrue(Util.isAppInstalled("com.selratra.kkkk"));
		assertFalse(Util.isAppInstalled("jp.naver.line.android"));
		Util.launchApp("com.selratra.kkkk");
		assertEquals(Cocos2dxApp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		Util.copyText("copied");
		final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy is waited on until the clipboard holds a primary clip.
		await(new Callable<Boolean>() { public Boolean call() { return clipboard.hasPrimaryClip(); } });
		assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		Util.gotoMarket();
		assertEquals("market://details?id=com.selratra.kkkk", shadowOf(app).getNextStartedActivity().getDataString());
		// The fb: URI is the one started, not the web address.
		Util.openFacebookPages("fb://page/1", "https://www.facebook.com/1");
		assertEquals("fb://page/1", shadowOf(app).getNextStartedActivity().getDataString());
		// LINE is not installed, so sending to it opens LINE's market page instead.
		Util.sendMsgToLine("hi");
		assertEquals("market://details?id=jp.naver.line.android", shadowOf(app).getNextStartedActivity().getDataString());
		Util.openSMS("sms:123", "body");
		Intent sms = shadowOf(app).getNextStartedActivity();
		// openSMS puts the number in the data URI and the text in the sms_body extra.
		assertEquals("sms:123 body", sms.getDataString() + " " + sms.getStringExtra("sms_body"));
		Util.sendMsgWithSocialApps("msg", "com.whatsapp", "WhatsApp");
		Intent share = shadowOf(app).getNextStartedActivity();
		// The share intent is aimed at the named package, with the message as EXTRA_TEXT.
		assertEquals("com.whatsapp msg", share.getPackage() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sdCardWriteWaitsForThePermissionAnswerThenReadsAndFailsWithoutAFileOrPermission() throws Exception {
		// With storage mounted, the write waits on the permission request the app opens, so
		// nothing reaches Lua 36 within 500 ms.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Util.writeToSD("note.txt", "hello", 36);
		settle(500);
		assertTrue(lua(36).isEmpty());
		// Granting lets the pending write finish and answer success.
		answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
		assertEquals("success", awaitLua(36));
		Util.readFromSD("note.txt", 37);
		assertEquals("hello", awaitLua(37));
		// Reading a missing file, writing into a folder that does not exist and reading a
		// directory each answer fail.
		Util.readFromSD("missing.txt", 38);
		assertEquals("fail", awaitLua(38));
		Util.writeToSD("no/folder.txt", "x", 42);
		assertEquals("fail", awaitLua(42));
		// The test assumes readFromSD resolves names under a selratra folder on external storage,
		// so this directory is what folder names.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "selratra/folder").mkdirs());
		Util.readFromSD("folder", 43);
		assertEquals("fail", awaitLua(43));

		// With read permission revoked, the read asks again, and a denied answer makes it fail.
		shadowOf(app.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Util.readFromSD("note.txt", 39);
		answerPermissionRequest(PackageManager.PERMISSION_DENIED);
		assertEquals("fail", awaitLua(39));
	}

	/** Answers the app's pending permission request as the system does, with the same result for each name. */
	private void answerPermissionRequest(int result) {
		// The pending request is recognised by the action Android uses for permission requests,
		// and the names are read from its extra.
		Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
		String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		int[] results = new int[names.length];
		Arrays.fill(results, result);
		// Granting in the shadow as well keeps later permission checks in line with the answer
		// given.
		if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app.getApplication()).grantPermissions(names);
		// The result carries names and per-name results under the platform's extras, so the app
		// receives an ordinary permission answer.
		shadowOf(app).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
	}

	@Test
	public void voiceIsRecordedOnlyWithPermissionAndPlayedBack() throws Exception {
		File voice = new File(app.getCacheDir(), "voice.amr");
		// Without RECORD_AUDIO, the first start only asks for it, so the recorder logs nothing.
		Util.startRecord(voice.getPath());
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
		assertTrue(ShadowLog.getLogsForTag("AudioRecorderUtil").isEmpty());

		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Once permission is granted, start and stop each log under AudioRecorderUtil.
		Util.startRecord(voice.getPath());
		Util.stopRecord();
		String log = ShadowLog.getLogsForTag("AudioRecorderUtil").toString();
		assertTrue(log, log.contains("startRecord startTime:") && log.contains("stopRecord length:"));

		// A file already at the path must be deleted by cancelRecord.
		assertTrue(voice.createNewFile());
		Util.startRecord(voice.getPath());
		Util.cancelRecord();
		assertFalse(voice.exists());

		// MediaPlayer's shadow needs media info for the path, here 200 ms long with no preparation
		// delay, before playVoice can answer success.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(200, 0));
		Util.playVoice(voice.getPath(), 40);
		assertEquals("success", awaitLua(40));
	}
}

/*
 * Main Cocos2d-x activity that does its own lifecycle work and then forwards the lifecycle
 * callbacks to its service beans through a shared BeanManager. onCreate starts a background
 * HandlerThread, builds handlers for it and for the main thread, and registers the Facebook, push,
 * analytics and permissions beans before dispatching onCreate to them. Work passed to runOnResume
 * is queued while the activity is not resumed, and onResume drains it onto the background handler.
 * A screen wake lock is taken in each onResume and released in onPause.
 */
package com.selratra.base.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.util.Log;

import com.selratra.analytics.firebase.AnalyticsBean;
import com.selratra.base.util.PermissionsBean;
import com.selratra.payment.iab.IabBean;
import com.selratra.push.fcm.FcmPushBean;
import com.selratra.social.facebook.FacebookBean;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.PSNetwork;

public class Cocos2dxApp extends Cocos2dxActivity {
	public static final String SIG = "Cocos2dxApp";
	/**
	 * Static, and replaced by each onCreate.
	 */
	protected static BeanManager beanManager;
	protected PermissionsBean permissionsBean;
	protected FacebookBean facebookBean;
	protected FcmPushBean fcmPushBean;
	protected AnalyticsBean analyticsBean;
	protected IabBean iabBean;
	protected PowerManager powerManager;
	protected PowerManager.WakeLock wakeLock;
	protected HandlerThread backgroundThread;
	protected Handler backgroundHandler;
	protected Handler mainHandler;

	/**
	 * Set under the resumeCallbacks lock in onResume, and read under it in runOnResume; cleared in
	 * onStop and onDestroy.
	 */
	protected boolean isResume = false;
	protected List<Runnable> resumeCallbacks = new ArrayList<Runnable>();
	public static Cocos2dxApp getContext() {
		return (Cocos2dxApp)Cocos2dxActivity.getContext();
	}
	protected static String messageCode;
	public static String getMessageCode() {
		return messageCode;
	}

	@Override
	public void onCreate(Bundle bundle) {
		Log.d(SIG, "onCreate");
		super.onCreate(bundle);
		// Read from the launching intent, and null when the extra is absent; it is static so
		// getMessageCode needs no instance.
		messageCode = getIntent().getStringExtra("messageCode");

		PSNative.init(this);
		PSNetwork.init(this);

		// run installs a process-wide default uncaught-exception handler, then enters the looper
		// loop. The handler logs each failure and passes it on to the default handler that was set
		// before, if there was one.
		backgroundThread = new HandlerThread(getClass().getName()+".backgroundThread"){
			@Override
			public void run() {
				final UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable exception) {
						Log.e(SIG, "Thread("+thread.getId()+")["+thread.getName()+"] uncaught exception:"+exception.getMessage(),exception);
						if(handler != null) handler.uncaughtException(thread, exception);
					}
				});
				super.run();
			}
		};
		backgroundThread.start(); // actually start the background thread
		// create a handler bound to the background thread
		backgroundHandler = new Handler(backgroundThread.getLooper());
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(SIG, "backgroundHandler " + Thread.currentThread().getId());
			}
		});

		PSNative.init(this);

		mainHandler = new Handler(getMainLooper());
		Log.d(SIG, "mainHandler " + Thread.currentThread().getId());

		beanManager = new BeanManager();
		facebookBean = new FacebookBean();
		beanManager.add(facebookBean);
		fcmPushBean = new FcmPushBean();
		beanManager.add(fcmPushBean);
		analyticsBean = new AnalyticsBean();
		beanManager.add(analyticsBean);
		permissionsBean = new PermissionsBean();
		beanManager.add(permissionsBean);

		// The four beans are registered before this dispatch; initIabBean adds its bean only
		// later.
		beanManager.onCreate(this, bundle);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView surface = new Cocos2dxGLSurfaceView(this);
		// Requests RGB565 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		surface.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return surface;
	}

	@Override
	protected void onPause() {
		Log.d(SIG, "onPause");
		super.onPause();
		try{
			// Balances the acquire in onResume; a failure is only logged, so the beans still get
			// onPause.
			if(wakeLock != null) wakeLock.release();
		}catch(Exception ex){
			Log.e(SIG, ex.getMessage(), ex);
		}
		beanManager.onPause(this);
	}

	@Override
	protected void onResume() {
		Log.d(SIG, "onResume");
		// Set under the lock before draining, so a racing runOnResume either sees true and runs
		// its callback itself, or has already queued it for the loop below.
		synchronized (resumeCallbacks) {
			isResume = true;
		}
		super.onResume();
		while(true){
			Runnable runnable;
			synchronized (resumeCallbacks) {
				// Callbacks are removed one at a time under the lock and run outside it, so
				// anything queued during the drain is also picked up.
				if(!resumeCallbacks.isEmpty()) runnable = resumeCallbacks.remove(0);
				else break;
			}
			if(runnable != null){
				// Deferred callbacks run on the background thread 48 ms later, not on the thread
				// that queued them; they run inline only when there is no background handler.
				if(backgroundHandler != null) backgroundHandler.postDelayed(runnable, 48L);
				else runnable.run();
			}
		}
		try{
			powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			// Keeps the screen bright while resumed; ON_AFTER_RELEASE keeps it on briefly after
			// onPause releases the lock.
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, SIG);
			wakeLock.acquire();
		}catch(Exception ex){
			Log.e(SIG, ex.getMessage(), ex);
		}
		beanManager.onResume(this);
	}

	@Override
	protected void onStop() {
		Log.d(SIG, "onStop");
		isResume = false;
		super.onStop();
		beanManager.onStop(this);
	}

	@Override
	protected void onDestroy() {
		Log.d(SIG, "onDestroy");
		isResume = false;
		// quit drops messages still pending on the background looper, including resume callbacks
		// that have not run yet.
		backgroundThread.quit();
		backgroundThread = null;
		super.onDestroy();
		beanManager.onDestroy(this);
	}

	public Handler getBackgroundHandler() {
		return backgroundHandler;
	}

	public Handler getMainHandler() {
		return mainHandler;
	}

	 //在activity的onCreate时候实例化
    public FacebookBean getFacebookBean() {
    	if(facebookBean == null) {
    		Log.d(SIG, "FacebookBean not initialize.");
    	}
        return facebookBean;
    }

	public void runOnResume(Runnable runnable) {
		// When resumed, runs synchronously on the caller's thread; otherwise it is deferred until
		// the next onResume.
		// Checked under the lock that onResume takes to set isResume, so a callback is either
		// run now or queued before the drain.
		synchronized (resumeCallbacks) {
			if(!isResume){
				resumeCallbacks.add(runnable);
				return;
			}
		}
		runnable.run();
	}
	/**
	 * Waits delay milliseconds on the main looper, then hands the runnable to the GL thread;
	 * nothing is scheduled when there is no context.
	 */
	public void runOnGLThreadDelay(final Runnable runnable, final long delay) {
		final Cocos2dxApp context = Cocos2dxApp.getContext();
		if (context != null) {
			context.getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					context.runOnGLThread(runnable);
				}
			}, delay);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onStart() {
		super.onStart();
		beanManager.onStart(this);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		beanManager.onRestart(this);
	}
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		beanManager.onSaveInstanceState(this, bundle);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		beanManager.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		beanManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public BeanManager getBeanManager() {
		return beanManager;
	}

	public FcmPushBean getFcmPushBean(){
		if(fcmPushBean == null) Log.d(SIG, "FcmPushBean not initialize.");
		return fcmPushBean;
	}
	public AnalyticsBean getAnalyticsBean(){
		if(analyticsBean == null) Log.d(SIG, "AnalyticsBean not initialize.");
		return analyticsBean;
	}
	/**
	 * Adds to the beanManager that onCreate creates, so it must be called after onCreate.
	 */
	public void initIabBean(String iabAppPublicKey){
		iabBean = new IabBean(iabAppPublicKey, true);
		beanManager.add(iabBean);
	}
	public IabBean getIabBean(){
		if(iabBean == null) Log.d(SIG, "IabBean not initialize.");
		return iabBean;
	}

	public PermissionsBean getPermissionsBean() {
		if(permissionsBean == null) Log.d(SIG, "permissionsBean not initialize.");
		return permissionsBean;
	}
}

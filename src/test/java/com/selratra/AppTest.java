package com.selratra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selratra.base.framework.Cocos2dxApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Robolectric hosts it, and reads what Lua was given from the bridge's log. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ActivityController<Cocos2dxApp> controller;
	protected Cocos2dxApp app;

	@Before
	public void startApp() {
		// setup() runs create, start and resume. appStarts expects the messageCode extra to come
		// back from getMessageCode.
		controller = Robolectric.buildActivity(Cocos2dxApp.class, new Intent().putExtra("messageCode", "m42")).setup();
		app = controller.get();
	}

	/** What the Lua bridge was asked to do, in order. */
	protected static List<String> bridgeLog() {
		List<String> calls = new ArrayList<String>();
		// lua() expects messages shaped "call <id> <value>".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) calls.add(item.msg);
		return calls;
	}

	/** The values Lua function id was called with, in order. */
	protected static List<String> lua(int id) {
		List<String> values = new ArrayList<String>();
		for (String call : bridgeLog()) {
			// The trailing space keeps id 1 from matching "call 12 ...".
			if (call.startsWith("call " + id + " ")) values.add(call.substring(("call " + id + " ").length()));
		}
		return values;
	}

	/** Lets the main and background loopers and worker threads run until Lua function id is called. */
	protected String awaitLua(final int id) throws InterruptedException {
		await(new Callable<Boolean>() { public Boolean call() { return !lua(id).isEmpty(); } });
		return lua(id).get(0);
	}

	/** Lets the main and background loopers and worker threads run until done holds. */
	protected void await(Callable<Boolean> done) throws InterruptedException {
		try {
			// 400 rounds of 50 ms allow 20 s of simulated clock before failing.
			for (int i = 0; i < 400; i++) {
				if (done.call()) return;
				settle(50);
			}
		} catch (InterruptedException e) {
			// Rethrown as-is so an interruption is not reported as an assertion failure.
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("still waiting");
	}

	/** Moves the clock on by ms, runs what is due on the main and background loopers, and gives worker threads a moment. */
	protected void settle(long ms) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
		// The background handler can be null.
		if (app.getBackgroundHandler() != null) shadowOf(app.getBackgroundHandler().getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// Worker threads run in real time, so the idle loopers alone would not wait for them.
		Thread.sleep(5);
	}
}

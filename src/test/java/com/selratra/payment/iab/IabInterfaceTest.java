/*
 * Checks IabInterface, the Lua-facing billing entry point, against a billing binder registered for
 * the Play Store's bind intent. setUpBilling registers that binder or leaves it out, initializes
 * billing and waits for the initialize answer. Each test then sets its callbacks and reads what
 * reached each Lua id. The binder supports in-app items, owns nothing unless givePurchase is
 * called, and answers a buy of an unowned item as cancelled, so most answers are success or fail
 * with nothing delivered.
 */
package com.selratra.payment.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.selratra.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class IabInterfaceTest extends AppTest {
	/**
	 * One binder per test instance. Calling givePurchase on it before setup makes the service own
	 * an item.
	 */
	private final IInAppBillingService.Stub store = new IInAppBillingService.Stub();

	/** Binds the billing stand-in, as the Play Store would serve it, and sets up billing from Lua. */
	private void setUpBilling(boolean withStore, int callback) throws Exception {
		if (withStore) {
			// Robolectric binds this exact intent, the action plus the Play Store package, to the
			// binder.
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			shadowOf(app.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
		}
		IabInterface.initIabBean("not-a-key");
		IabInterface.setInitializeCallback(callback);
		IabInterface.initialize();
		awaitLua(callback);
	}

	@Test
	public void initializeAnswersTrueWithTheBillingService() throws Exception {
		setUpBilling(true, 11);
		assertEquals("[true]", lua(11).toString());
		assertTrue(IabInterface.isSupport());
	}

	@Test
	public void initializeCalledAgainDuringSetupAnswersOnce() throws Exception {
		setUpBilling(true, 27);
		// delayDispose(0) followed by settle(10) releases the helper. The two initialize calls
		// then produce only one further true between them.
		IabInterface.delayDispose(0);
		settle(10);
		IabInterface.initialize();
		IabInterface.initialize();
		settle(100);
		assertEquals("[true, true]", lua(27).toString());
	}

	@Test
	public void initializeAnswersFalseWithoutABillingServiceAfterTheRetries() throws Exception {
		setUpBilling(false, 12);
		assertEquals("[false]", lua(12).toString());
		// Five log lines under GooglePlayPlugin are expected from the bind retries before the
		// answer is false.
		assertEquals(5, ShadowLog.getLogsForTag("GooglePlayPlugin").size());
		// Initialized stays true even though billing is not supported.
		assertTrue(IabInterface.isInitialized());
		assertFalse(IabInterface.isSupport());
	}

	@Test
	public void queryIventoryAnswersTheOwnedItemsAndDeliversNone() throws Exception {
		setUpBilling(true, 13);
		IabInterface.setDeliverCallback(14);
		IabInterface.setQueryIventoryCallback(15);
		// The binder owns nothing, so the query answers an empty list and delivers nothing.
		IabInterface.queryIventory("a,b");
		assertEquals("[]", awaitLua(15));
		assertTrue(lua(14).isEmpty());
	}

	@Test
	public void purchaseIsAnsweredFailByTheUnpaidStore() throws Exception {
		setUpBilling(true, 16);
		IabInterface.setPurchaseCallback(17);
		// The binder answers the buy as cancelled, and that reaches Lua as fail.
		IabInterface.purchase("order", "payment", "gem", "uid", "google");
		assertEquals("fail", awaitLua(17));
	}

	@Test
	public void checkPurchaseAndConsumeOfAnItemNotOwned() throws Exception {
		setUpBilling(true, 18);
		IabInterface.setPurchaseCallback(19);
		IabInterface.setConsumeCallback(20);
		// For an unowned gem, checkPurchase sends nothing to the purchase callback, while consume
		// still answers success.
		IabInterface.checkPurchase("gem");
		IabInterface.consume("gem");
		assertEquals("success", awaitLua(20));
		settle(100);
		assertTrue(lua(19).isEmpty());
	}

	@Test
	public void delayDisposeReleasesTheHelperAfterTheDelay() throws Exception {
		setUpBilling(true, 21);
		// The delay is in seconds: 2 means the helper is still held at 1900 ms and released by
		// 2100 ms.
		IabInterface.delayDispose(2);
		settle(1900);
		assertTrue(IabInterface.isInitialized());
		settle(200);
		assertFalse(IabInterface.isInitialized());
	}

	@Test
	public void aPurchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
		// The given purchase carries an empty signature, so the query answers fail and nothing is
		// delivered.
		store.givePurchase(app.getPackageName(), "gem");
		setUpBilling(true, 22);
		IabInterface.setDeliverCallback(23);
		IabInterface.setQueryIventoryCallback(24);
		IabInterface.queryIventory("gem");
		assertEquals("fail", awaitLua(24));
		assertTrue(lua(23).isEmpty());
	}

	@Test
	public void aCallbackSetterReleasesTheFunctionItReplaces() throws Exception {
		// The bridge log shows that -1 is neither released nor called, that 25 is released when 26
		// replaces it, and that 26 is called with x.
		IabInterface.setConsumeCallback(-1);
		IabInterface.callLuaConsumeCallback("none");
		IabInterface.setConsumeCallback(25);
		IabInterface.setConsumeCallback(26);
		IabInterface.callLuaConsumeCallback("x");
		settle(10);
		assertEquals("[release 25, call 26 x]", bridgeLog().toString());
	}
}

/*
 * Drives the payment overlay that addPayment opens for a 50-papaya sword, clicking its buttons by
 * label through shownView. The delegate logs finished, failed and closed events into events. The
 * stub server's balance and its count of json_iap requests show what reached the server.
 */
package com.jalvedex.social.internal.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvedex.SdkTestBase;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.social.PPYSession;
import com.jalvedex.social.internal.SocialInternal;
import com.jalvedex.stubserver.StubHttpServer;
import com.jalvedex.web.WebConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PaymentOverlayDialogTest extends SdkTestBase {
	private final List<String> events = new ArrayList<>();
	private final PPYPayment sword = new PPYPayment("Sword", "A sharp sword", 50, null, new PPYPaymentDelegate() {
		public void onPaymentFinished(PPYPayment p) {
			events.add("finished");
		}

		public void onPaymentFailed(PPYPayment p, int code, String error) {
			events.add("failed " + error);
		}

		public void onPaymentClosed(PPYPayment p) {
			events.add("closed");
		}
	});

	private void click(String button) {
		shownView(button).performClick();
	}

	private long iapRequests() {
		// Counts the purchase requests the stub logged.
		return StubHttpServer.requestLog().stream().filter(s -> s.contains("/json_iap?")).count();
	}

	@Test
	public void purchaseWithBalance() {
		startAndLogin();
		int uid = PPYSession.getInstance().getUID();
		// 120 - 50 leaves the 70 checked after the purchase.
		StubHttpServer.setBalance(uid, 120);
		SocialInternal.getInstance().addPayment(host, sword);
		waitFor(() -> shownView("120 papayas left") != null);
		assertNotNull(shownView("player" + uid));
		click("Purchase");
		waitFor(() -> !events.isEmpty());
		assertEquals("[finished]", events.toString());
		assertNotNull(sword.getTransactionID());
		assertNotNull(sword.getReceipt());
		assertEquals(70, StubHttpServer.balance(uid));
		assertNull(shownView("Sword"));
	}

	@Test
	public void knownLowBalanceShowsTipAndSendsNothing() {
		startAndLogin();
		SocialInternal.getInstance().addPayment(host, sword);
		// With no balance set, the overlay shows 0 and a tip toast.
		waitFor(() -> shownView("0 papayas left") != null);
		String tip = "You don't have enough papayas. Tap More to get more.";
		assertEquals(tip, ShadowToast.getTextOfLatestToast());
		// Reset so the Purchase click's toast is seen as a new one.
		ShadowToast.reset();
		click("Purchase");
		idle();
		assertEquals(tip, ShadowToast.getTextOfLatestToast());
		// A known low balance stops Purchase before any request.
		assertEquals(0, iapRequests());
		// More closes the overlay and opens the get-papayas page.
		click("More");
		idle();
		assertEquals("[closed]", events.toString());
		Intent page = shadowOf(host.getApplication()).getNextStartedActivity();
		assertEquals("static_getpapayas", page.getStringExtra(WebConstants.Extras.ACTIVE_TAB_URL));
		SocialInternal.getInstance().addPayment(host, sword);
		click("Close");
		assertEquals("[closed, closed]", events.toString());
		assertNull(shownView("Sword"));
	}

	@Test
	public void failedPurchasesReachDelegate() {
		startAndLogin();
		// Purchase before the balance is known: the server answers unpaid.
		SocialInternal.getInstance().addPayment(host, sword);
		click("Purchase");
		waitFor(() -> !events.isEmpty());
		assertEquals("[failed not enough papayas]", events.toString());
		// This reply is expected to fail with an internal error message.
		StubHttpServer.setIapRawReply("{\"status\":1}");
		SocialInternal.getInstance().addPayment(host, sword);
		click("Purchase");
		waitFor(() -> events.size() == 2);
		assertTrue(events.get(1), events.get(1).startsWith("failed Internal error"));
		// Both purchases reached the server, and neither set a transaction id.
		assertEquals(2, iapRequests());
		assertNull(sword.getTransactionID());
	}
}

/*
 * Drives function 2 through Phom with and without the billing service installed, and checks that a
 * buy that is refused, cancelled or badly signed replies with UNPAID and consumes nothing.
 */
package com.fenvaria.gamebaidoithuong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fenvaria.payment.bill.BillGoogleManager;

import org.junit.Test;

public class BillingTest extends Game {
	private static final String UNPAID = "{\"token\":\"\",\"result\":1}";

	@Test
	public void cancelledBuyScreenReportsFailureAndConsumesNothing() throws Exception {
		PlayBillingService play = PlayBillingService.install();
		start();
		callOut(2, "[\"server-7\",1]");
		assertTrue(play.answerBuyScreen(phom));
		assertEquals(UNPAID, callIn(2));
		// A cancelled flow never reaches consumeAsync, so consumed stays empty.
		assertTrue(play.consumed.isEmpty());
	}

	@Test
	public void purchaseFailingTheSignatureCheckIsRefused() throws Exception {
		PlayBillingService play = PlayBillingService.install();
		start();
		// The purchase handed back fails verification, so the reply and the consumed list match
		// the cancelled case.
		play.handBackPurchase();
		callOut(2, "[\"server-7\",1]");
		assertTrue(play.answerBuyScreen(phom));
		assertEquals(UNPAID, callIn(2));
		assertTrue(play.consumed.isEmpty());
	}

	@Test
	public void withoutBillingServiceABuyFails() {
		start();
		callOut(2, "[\"server-7\",1]");
		// Setup never succeeded, so launchPurchaseFlow fails before any buy screen is requested.
		assertNull(shadowOf(phom).getLastIntentSenderRequest());
		assertEquals(UNPAID, callIn(2));
	}

	@Test
	public void otherActivityResultsAreNotBillings() throws Exception {
		PlayBillingService.install();
		start();
		// No flow was launched, so the pending listener is null and the result is refused.
		assertFalse(BillGoogleManager.getInstance().handleActivityResult(64206, Activity.RESULT_OK, null));
	}
}

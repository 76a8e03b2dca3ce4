/*
 * Tests top-up request 12. An SMS goes out only on supported operators, and its short code and
 * body depend on the operator and on the first param.
 */
package com.fenvaria.gamebaidoithuong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SmsTest extends Game {

	@Test
	public void topUpTextDependsOnOperatorAndCarrier() {
		start();
		Device.setOperator("VIETTEL");
		callOut(12, "[1,42]");
		Intent sms = nextActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:9029", sms.getDataString());
		// Viettel with first param 1 gives this body, while Mobifone with 2 gives "MW BA1 NAP5
		// 42". The second param 42 ends both.
		assertEquals("MW 15000 BA1 NAP 42", sms.getStringExtra("sms_body"));
		Device.setOperator("MOBIFONE");
		callOut(12, "[2,42]");
		assertEquals("MW BA1 NAP5 42", nextActivity().getStringExtra("sms_body"));
	}

	@Test
	public void otherOperatorsGetAToastAndNoSms() {
		start();
		Device.setOperator("Other");
		callOut(12, "[1,42]");
		assertEquals("Chỉ hỗ trợ nạp SMS 3 mạng Mobi, Vina, Viettel!", ShadowToast.getTextOfLatestToast());
		assertNull(nextActivity());
	}
}

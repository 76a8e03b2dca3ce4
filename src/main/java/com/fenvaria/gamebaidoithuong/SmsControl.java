package com.fenvaria.gamebaidoithuong;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class SmsControl {
	private static SmsControl mInstant;

	public static SmsControl getInstant(){
		if(mInstant == null){
			mInstant = new SmsControl();
		}
		return mInstant;
	}

	/**
	 * Opens the SMS app on number with content filled in. Nothing is sent until the user does.
	 */
	public void sendSMS(Context context, String number, String content) {
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		smsIntent.putExtra("sms_body", content);
		smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(smsIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, "No SMS app installed.",
					Toast.LENGTH_LONG).show();
		}
	}
}

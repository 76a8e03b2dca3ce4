/*
 * Starts email and phone-dial intents for user feedback and support. getInstant lazily creates one
 * shared instance with no locking. feedBackCardPro composes a subject and a body ending with OS
 * and device details, then hands them to sendEmail, which shows an app chooser for an ACTION_SEND
 * intent.
 */
package com.fenvaria.gamebaidoithuong;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

public class MailControl {
	/**
	 * Request code for the chooser when started from an Activity, so that Activity's
	 * onActivityResult can recognise it.
	 */
	public final static int SEND_MAIL = 882;
	private static MailControl mInstant;
	
	public static MailControl getInstant(){
		if(mInstant == null){
			mInstant = new MailControl();			
		}
		return mInstant;
	}
	
	public void feedBackCardPro(Context context, String email) {
		String[] recs = { email };
		String mSubject = "[Bài PRO] Góp ý của người dùng";
		String deviceInfo = "";
		deviceInfo += "\n OS Version: " + System.getProperty("os.version")
				+ "(" + Build.VERSION.INCREMENTAL + ")";
		deviceInfo += "\n OS API Level: " + Build.VERSION.SDK;
		deviceInfo += "\n Device: " + Build.BRAND;
		deviceInfo += "\n Model (and Product): " + Build.MODEL
				+ " (" + Build.PRODUCT + ")";
		String mBody = "Chào admin, \n\n..... \n\n..... \n\nThanks, " + "\n\n\n\n***** THÔNG TIN MÁY ****"
				+ deviceInfo + "\n";
		sendEmail(context, recs, mSubject, mBody);
	}
	
	/**
	 * ACTION_DIAL only fills the dialer with the encoded number; the user must place the call.
	 */
	public void callSupport(Context context,String tel) {
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + Uri.encode(tel)));
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(callIntent);
	}

	/**
	 * A missing email handler raises ActivityNotFoundException, which is shown as a toast instead.
	 */
	public void sendEmail(Context context, String[] recips, String subject,
			String body) {
		Intent email = new Intent(Intent.ACTION_SEND,
				Uri.parse("mailto:"));
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL, recips);
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, body);
		 
		try {
			if(context instanceof Activity){
				((Activity) context).startActivityForResult(Intent.createChooser(email,
						"Send FeedBack"),SEND_MAIL);
			}else{
				// cannot check result of intent; NEW_TASK lets a non-Activity context start it
				context.startActivity(Intent.createChooser(email,
						"Send FeedBack").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}

		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, "No email client installed.",
					Toast.LENGTH_LONG).show();
		}
	}
}

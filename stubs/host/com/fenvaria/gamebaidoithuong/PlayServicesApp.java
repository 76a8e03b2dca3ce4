/*
 * Stand-in for the Google Play services app, which Robolectric's device does not have: under
 * this shadow GoogleApiAvailability finds it installed and up to date. Used by the start runner
 * and the registration test only.
 */
package com.fenvaria.gamebaidoithuong;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class PlayServicesApp {
	@Implementation
	protected int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}

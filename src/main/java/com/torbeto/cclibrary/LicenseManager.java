package com.torbeto.cclibrary;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenseManager {

	private static BaseActivity				activity=null;
	/**
	 * Bound to the looper of the thread that called doCheck, so doCheck must run on a looper
	 * thread such as the UI thread. The callback methods post through it instead of touching the
	 * activity directly.
	 */
	private static Handler					activityHandler;
	private static LicenseChecker			checker;
	
	private final static byte[] SALT = new byte[] {
	      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	private static final String PUBLIC_KEY=
					"YOUR_LICENSE_PUBLIC_KEY";
	
	public static final String LICENSE_ALLOW_FOR_PRE_ICS="License allow for pre-ICS user";

	/**
	 * Set only by the disconnector when it finds no activity; onResume clears it and reposts the
	 * disconnector.
	 */
	private static boolean disconnectorQueued=false;
	
	public static void onResume(BaseActivity a) {
		activity=a;
		if(disconnectorQueued) {
			disconnectorQueued=false;
			activityHandler.post(notLicensedDisconnector);
		}
	}
	
	public static void onPause() {
		activity=null;
	}
	
	public static void doCheck(BaseActivity a) {
		activity=a;
		activityHandler=new Handler();
		
		final String deviceId = Settings.Secure.getString(
					activity.getContentResolver(), Settings.Secure.ANDROID_ID) +
							Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;

		MyLicenseCheckerCallback clientServerCallback=new MyLicenseCheckerCallback();
		checker=new LicenseChecker(activity.getApplicationContext(), 
									new ServerManagedPolicy(activity.getApplicationContext(),
															new AESObfuscator(SALT, activity.getPackageName(), 
																			deviceId)), 
									PUBLIC_KEY);

		// Returns at once; the answer arrives later through one of the MyLicenseCheckerCallback
		// methods.
		checker.checkAccess(clientServerCallback);
	}
	
	public static boolean isGooglePlayAvailable(Context context) {
		boolean ret=false;
		
		try {
			// Any status except SERVICE_MISSING counts as available, so an installed but outdated
			// or disabled Play services still gives true.
			ret=(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SERVICE_MISSING);
		} catch (Throwable th) {
			Data.l("isGooglePlayAvailable", th);
		}
		
		Data.l(10, "GP Services available: %b", ret);
		
		return ret;
	}
	
	private static Runnable notLicensedDisconnector=new Runnable() {
		public void run() {
			// The activity is paused, because onPause cleared the reference, so the work is
			// deferred until onResume reposts this runnable.
			if(activity==null) {
				disconnectorQueued=true;
				return;
			}
			
			activity.performDisconnect();
			
			AlertDialog.Builder builder=Data.getBuilder(activity);
			builder.setTitle("Application not licensed.");
			builder.setMessage("This application does not appear to be licensed correctly through Google Play."+
						" Please make sure your internet connection is working, "+
						" and that you have indeed purchased the app through Google Play.\n\n"+
						"You are now being disconnected from calibre.");
			
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			builder.show();
			
			// Dropping the checker means another license check needs a fresh doCheck call.
			activity=null;
			checker=null;
		}
	};
	
	static class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		public void allow(int reason) {
			// Any throwable from licenseOk is swallowed, including the case where the activity was
			// cleared by onPause before the post ran.
			activityHandler.post(new Runnable() {
				public void run() {
					try {
						activity.licenseOk();
					} catch (Throwable th) {}
				}
			});
		}

		public void dontAllow(int reason) {
			// A refusal arriving with no activity, or a finishing one, is dropped here rather than
			// queued through disconnectorQueued.
			if(activity==null || activity.isFinishing())
				return;
			
			activityHandler.post(notLicensedDisconnector);
		}

		public void applicationError(int errorCode) {

		}		
	}
}

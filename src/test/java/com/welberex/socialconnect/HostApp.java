package com.welberex.socialconnect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.facebook.LoginActivity;
import com.facebook.Session;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Plays the host app under Robolectric: a new start of it with its Activity and SocialConnectMng,
 * and a native caller that prints and keeps each callback as "(action, result, response)".
 */
public class HostApp extends SocialConnectNativeCaller {
	
	public final List<String> m_aCalls = new ArrayList<String>();
	public final Activity m_activity = Robolectric.setupActivity(Activity.class);
	public final SocialConnectMng m_mng;
	
	public HostApp() throws Exception {
		FacebookStandIn.Install();
		// Session's statics outlive a Robolectric test: start as a new process would.
		for (String strField : new String[] { "activeSession", "staticContext" }) {
			Field field = Session.class.getDeclaredField(strField);
			field.setAccessible(true);
			field.set(null, null);
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		m_mng = new SocialConnectMng(m_activity, this);
	}
	
	@Override
	public void nativeOnFacebookActionCompleted(int iActionCode, int iResultCode, String strResponse) {
		String strCall = "(" + iActionCode + ", " + iResultCode + ", " + strResponse + ")";
		System.out.println(strCall);
		m_aCalls.add(strCall);
	}
	
	public FacebookSC Start() {
		m_mng.onCreate(null);
		m_mng.onStart();
		return m_mng.GetFacebook();
	}
	
	/**
	 * Runs the main looper until the native side has heard iCalls callbacks, and returns the last.
	 */
	public String Await(int iCalls) {
		Await(() -> m_aCalls.size() >= iCalls);
		return m_aCalls.get(iCalls - 1);
	}
	
	public static void Await(BooleanSupplier done) {
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(5000000);
		}
	}
	
	/**
	 * Runs the LoginActivity that the Activity started for a result, lets its oauth page answer, with
	 * bAccept false as a cancel, and hands the result on. Returns the page's URL.
	 */
	public String RunLogin(boolean bAccept) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(m_activity).getNextStartedActivityForResult();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
		shadowOf(login.get()).setCallingPackage(m_activity.getPackageName());
		login.setup();
		String strUrl = FacebookStandIn.AnswerDialog(bAccept);
		Await(() -> login.get().isFinishing());
		m_mng.onActivityResult(started.requestCode, shadowOf(login.get()).getResultCode(),
				shadowOf(login.get()).getResultIntent());
		return strUrl;
	}
}

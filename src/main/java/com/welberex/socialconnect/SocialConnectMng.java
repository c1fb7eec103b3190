/*
 * Holds the host's Activity and native caller, and makes one FacebookSC with this manager when
 * constructed. The host calls the lifecycle methods below, and each one is passed unchanged to
 * that FacebookSC.
 */
package com.welberex.socialconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Created by the host app's Activity, which forwards its lifecycle here.
 */
public class SocialConnectMng {
	
	private Activity m_activity;
	private SocialConnectNativeCaller m_nativeCaller;
	private FacebookSC m_facebook;
	
	public SocialConnectMng(Activity activity, SocialConnectNativeCaller nativeCaller) {
		m_activity = activity;
		m_nativeCaller = nativeCaller;
		// Made once here, before the host can call any delegate method, so every forward below
		// reaches the same non-null instance.
		m_facebook = new FacebookSC(this);
	}
	
	public Activity GetActivity() {
		return m_activity;
	}
	
	public SocialConnectNativeCaller GetNativeCaller() {
		return m_nativeCaller;
	}
	
	public FacebookSC GetFacebook() {
		return m_facebook;
	}
	
	// delegate methods
	public void onCreate(Bundle savedInstanceState) {
		m_facebook.onCreate(savedInstanceState);
	}
	
	public void onStart() {
		m_facebook.onStart();
	}
	
	public void onStop() {
		m_facebook.onStop();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		m_facebook.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onSaveInstanceState(Bundle outState) {
		m_facebook.onSaveInstanceState(outState);
	}
}

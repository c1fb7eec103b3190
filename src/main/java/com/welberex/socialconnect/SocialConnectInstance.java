package com.welberex.socialconnect;

import android.app.Activity;

/**
 * Base of the social network bridges: gives them the manager's Activity and native caller.
 */
public abstract class SocialConnectInstance {
	
	private SocialConnectMng m_manager;
	
	public SocialConnectInstance(SocialConnectMng manager) {
		m_manager = manager;
	}
	
	protected Activity GetActivity() {
		return m_manager.GetActivity();
	}
	
	protected SocialConnectNativeCaller GetNativeCaller() {
		return m_manager.GetNativeCaller();
	}
}

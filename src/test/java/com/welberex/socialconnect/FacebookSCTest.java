package com.welberex.socialconnect;

import static org.junit.Assert.*;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.SessionState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookSCTest {
	
	private SocialConnectMng m_mng;
	
	@Before
	public void SetUp() {
		Session.setActiveSession(null);
		m_mng = new SocialConnectMng(Robolectric.setupActivity(Activity.class), null);
	}
	
	@Test
	public void StartUpMakesANewSession() {
		m_mng.onCreate(null);
		m_mng.onStart();
		assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
		assertFalse(m_mng.GetFacebook().IsAuthorised());
	}
}

/*
 * Robolectric tests that drive FacebookSC through HostApp and FacebookStandIn. Each test checks
 * the "(action, result, response)" strings that HostApp records in call order. SetUp gives every
 * test a newly started host whose session is reset. Most tests pass a callback count to Await, so
 * the order in which callbacks arrive is part of what they check.
 */
package com.welberex.socialconnect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookSCTest {
	
	/**
	 * Only a prefix is compared: a session callback with action 0 and result 0, whose permission
	 * list starts with these two, so any further granted permissions don't matter.
	 */
	private static final String LOGGED_IN = "(0, 0, [user_birthday, user_location";
	
	private HostApp m_host;
	private FacebookSC m_facebook;
	
	@Before
	public void SetUp() throws Exception {
		m_host = new HostApp();
		m_facebook = m_host.Start();
	}
	
	private void LogIn() throws Exception {
		// Counting first makes the awaited callback the one that follows this Login, whatever
		// earlier steps recorded.
		int iCalls = m_host.m_aCalls.size();
		m_facebook.Login();
		m_host.RunLogin(true);
		assertTrue(m_host.Await(iCalls + 1).startsWith(LOGGED_IN));
	}
	
	@Test
	public void StartUpMakesANewSession() {
		assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
		assertFalse(m_facebook.IsAuthorised());
	}
	
	@Test
	public void StartUpOpensACachedTokenOrASavedSession() throws Exception {
		// After login and save, a second host finds the token cached in shared preferences; a
		// third, with that cache cleared, can only open from the saved Bundle.
		LogIn();
		Bundle saved = new Bundle();
		m_host.m_mng.onSaveInstanceState(saved);
		
		HostApp cached = new HostApp();
		cached.Start();
		assertTrue(cached.Await(1).startsWith(LOGGED_IN));
		// No login Activity was started, so the second host's open came from the cache alone.
		assertNull(shadowOf(cached.m_activity).getNextStartedActivityForResult());
		
		HostApp restored = new HostApp();
		new SharedPreferencesTokenCachingStrategy(restored.m_activity).clear();
		restored.m_mng.onCreate(saved);
		assertTrue(restored.m_mng.GetFacebook().IsAuthorised());
	}
	
	@Test
	public void OnStopSilencesSessionEvents() throws Exception {
		LogIn();
		m_host.m_mng.onStop();
		m_facebook.Logout();
		// Idling lets any queued callback arrive, so the count of 1, the login alone, shows Logout
		// reported nothing after onStop.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, m_host.m_aCalls.size());
	}
	
	@Test
	public void LoginForwardsOnlyItsOwnResult() throws Exception {
		m_facebook.Login();
		// Request code 1 with a cancel is expected not to reach the session, which stays OPENING
		// until the real login result comes.
		m_host.m_mng.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
		m_host.RunLogin(true);
		assertTrue(m_host.Await(1).startsWith(LOGGED_IN));
		assertTrue(m_facebook.IsAuthorised());
	}
	
	@Test
	public void CancelledLoginFailsQueuedRequestsAndLeavesANewSession() throws Exception {
		Session session = Session.getActiveSession();
		// Queued before any login, the request is failed with -1 by the cancel, ahead of the
		// session callback with result 10.
		m_facebook.RequestOpenGraph(7, "GET", "me", true, false);
		m_host.RunLogin(false);
		assertEquals("(7, -1, )", m_host.Await(1));
		assertEquals("(0, 10, )", m_host.Await(2));
		assertNotSame(session, Session.getActiveSession());
		assertEquals(SessionState.CREATED, Session.getActiveSession().getState());
	}
	
	@Test
	public void LoginAfterLogout() throws Exception {
		LogIn();
		m_facebook.Logout();
		// Logout is expected to report (0, 11, ), after which a second LogIn still succeeds.
		assertEquals("(0, 11, )", m_host.Await(2));
		assertFalse(m_facebook.IsAuthorised());
		LogIn();
	}
	
	@Test
	public void RequestPermissions() throws Exception {
		String[] friends = { "user_friends" };
		// The test expects 1 before login, then 1 and 1 after it, and 0 for the fourth call; only
		// after that is the started login checked for SUPPRESS_SSO and default_audience=only_me.
		assertEquals(1, m_facebook.RequestPermissions(true, false, friends, 0, 2));
		LogIn();
		assertEquals(1, m_facebook.RequestPermissions(true, true, friends, 0, 2));
		assertEquals(1, m_facebook.RequestPermissions(true, false, new String[] { "user_location" }, 0, 2));
		assertEquals(0, m_facebook.RequestPermissions(true, false, friends, 0, 2));
		assertEquals("SUPPRESS_SSO", shadowOf(m_host.m_activity).peekNextStartedActivityForResult().intent.getAction());
		assertTrue(m_host.RunLogin(true).contains("default_audience=only_me"));
		assertTrue(m_host.Await(2).matches("\\(0, 1, \\[.*user_friends.*\\]\\)"));
	}
	
	@Test
	public void RequestOpenGraph() throws Exception {
		LogIn();
		m_facebook.RequestOpenGraph(1, "POST", "me/feed?a=1&b=2&c", true, false);
		// Removing the leading "(1, 0, " and the closing ")" leaves the JSON body, whose id is
		// used by the next three requests.
		String strId = new JSONObject(m_host.Await(2).replaceAll("^\\(1, 0, |\\)$", "")).getString("id");
		m_facebook.RequestOpenGraph(2, "GET", strId, true, false);
		assertEquals("(2, 0, {\"a\":\"1\",\"b\":\"2\",\"c\":\"\",\"id\":\"" + strId + "\"})", m_host.Await(3));
		m_facebook.RequestOpenGraph(3, "DELETE", strId, true, false);
		// FacebookStandIn answers a DELETE with the bare value true, which arrives wrapped under
		// FACEBOOK_NON_JSON_RESULT.
		assertEquals("(3, 0, {\"FACEBOOK_NON_JSON_RESULT\":true})", m_host.Await(4));
		m_facebook.RequestOpenGraph(4, "GET", strId, true, false);
		// Once the object is deleted, a GET of its id is expected to fail with code 803.
		assertEquals("(4, 803, (#803) Some of the aliases you requested do not exist: " + strId + ")", m_host.Await(5));
		m_facebook.RequestOpenGraph(5, "GET", "me", false, false);
		// With the fourth argument false, the test expects the request to be sent without a token,
		// so it gets error 104.
		assertEquals("(5, 104, An access token is required to request this resource.)", m_host.Await(6));
	}
	
	@Test
	public void DeferredRequestRunsOnceLoggedIn() throws Exception {
		// Made while logged out, the request is expected to wait and to run only after the login
		// callback.
		m_facebook.RequestOpenGraph(8, "GET", "me?fields=id", true, false);
		m_host.RunLogin(true);
		assertTrue(m_host.Await(1).startsWith(LOGGED_IN));
		assertTrue(m_host.Await(2).startsWith("(8, 0, {\"id\":"));
	}
	
	@Test
	public void ExecuteBatchedRequests() throws Exception {
		// 0 is expected with nothing queued, and again with two requests queued but no login;
		// after login both run, and their answers come in order.
		assertEquals(0, m_facebook.ExecuteBatchedRequests());
		m_facebook.RequestOpenGraph(3, "POST", "me/feed?message=x", true, true);
		m_facebook.RequestOpenGraph(4, "GET", "me", true, true);
		assertEquals(0, m_facebook.ExecuteBatchedRequests());
		LogIn();
		assertEquals(2, m_facebook.ExecuteBatchedRequests());
		assertTrue(m_host.Await(2).startsWith("(3, 0, {\"id\":"));
		assertTrue(m_host.Await(3).startsWith("(4, 0, {\"id\":"));
	}
	
	@Test
	public void RequestDialogAction() throws Exception {
		// This dialog waits for the login. Once accepted, it reports the recipients "a,b"; without
		// a "to" the test expects 600, and a cancelled feed dialog gives 5.
		m_facebook.RequestDialogAction(5, "apprequests", "message=Hi&to=a,b");
		m_host.RunLogin(true);
		m_host.Await(1);
		FacebookStandIn.AnswerDialog(true);
		assertEquals("(5, 0, a,b)", m_host.Await(2));
		m_facebook.RequestDialogAction(6, "apprequests", "message=Hi");
		FacebookStandIn.AnswerDialog(true);
		assertEquals("(6, 600, )", m_host.Await(3));
		m_facebook.RequestDialogAction(7, "feed", "name=Hi");
		FacebookStandIn.AnswerDialog(false);
		assertEquals("(7, 5, )", m_host.Await(4));
	}
}

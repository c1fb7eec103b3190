/*
 * Runs the host app once from login to logout and prints each callback through HostApp. Each step
 * waits for the number of callbacks heard so far before the next starts. Its steps are a post and
 * read back, a two-request batch, a dialog, a publish permission and a logout.
 */
package com.welberex.socialconnect;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host app against the stand-ins of Facebook's servers and prints each
 * callback. Run it with: mvn -B -q test -Dtest=SocialConnectExample
 */
@RunWith(RobolectricTestRunner.class)
public class SocialConnectExample {
	
	@Test
	public void Run() throws Exception {
		HostApp host = new HostApp();
		FacebookSC facebook = host.Start();
		
		System.out.println("Login");
		facebook.Login();
		host.RunLogin(true);
		host.Await(1);
		
		System.out.println("POST me/feed?message=Hello, then GET of the new id");
		facebook.RequestOpenGraph(1, "POST", "me/feed?message=Hello", true, false);
		// Removing "(1, 0, " and the trailing ")" leaves the post's JSON, from which the new id is
		// read.
		String strId = new JSONObject(host.Await(2).replaceAll("^\\(1, 0, |\\)$", "")).getString("id");
		facebook.RequestOpenGraph(2, "GET", strId, true, false);
		host.Await(3);
		
		System.out.println("A batch of two");
		facebook.RequestOpenGraph(3, "POST", "me/feed?message=Batched", true, true);
		facebook.RequestOpenGraph(4, "GET", "me/feed", true, true);
		System.out.println("ExecuteBatchedRequests: " + facebook.ExecuteBatchedRequests());
		// Both batched requests answer separately, as callbacks 4 and 5.
		host.Await(5);
		
		System.out.println("apprequests dialog to a,b");
		facebook.RequestDialogAction(5, "apprequests", "message=Join&to=a,b");
		FacebookStandIn.AnswerDialog(true);
		host.Await(6);
		
		System.out.println("RequestPermissions publish_actions: "
				+ facebook.RequestPermissions(false, true, new String[] { "publish_actions" }, 1, 0));
		// The publish permission starts another login Activity, which has to be run before its
		// callback arrives.
		host.RunLogin(true);
		host.Await(7);
		
		System.out.println("Logout");
		facebook.Logout();
		host.Await(8);
		// onStop comes last, after the logout callback has been heard.
		host.m_mng.onStop();
	}
}

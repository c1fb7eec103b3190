/*
 * Connects a native caller to the Facebook Android SDK and reports each outcome through
 * nativeOnFacebookActionCompleted as an action code, a result code and a response string. The
 * activity lifecycle methods keep one active Session, restoring or reloading it when the activity
 * is created, and attach the shared status callback while the activity is started. Graph requests
 * are either queued for ExecuteBatchedRequests or passed to TryExecuteRequest. TryExecuteRequest
 * runs them on the UI thread, or parks them in the deferred list and starts Login when they need a
 * session that is not open. SessionStatusCallback later drains that list, running the parked work
 * once the session opens and failing it with -1 when login fails.
 */
package com.welberex.socialconnect;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FacebookSC extends SocialConnectInstance {
	
	private static final String LOG_TAG = "FacebookSC";
	/**
	 * Tags the login and permission activities so onActivityResult forwards only their results, and
	 * those of the logins that Session.openActiveSession starts, to the session.
	 */
	private static final int REQUEST_CODE = 1467425727;
	
	private static final List<String> READ_PERMISSIONS = Arrays.asList("user_birthday", "user_location");
	
	/**
	 * One shared instance is added in onStart and removed in onStop, so removeCallback finds the
	 * same object; Login and onCreate pass it too.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	private abstract class FacebookRunnable implements Runnable {
		/**
		 * Action code reported with result -1 if ForceFailRequest fails this work after a failed
		 * login.
		 */
		public int m_iActionCode;
	}
	
	/**
	 * Work that needs an open session waits here until SessionStatusCallback runs or force-fails
	 * it.
	 */
	private Collection<FacebookRunnable> m_aDeferredRequests = new CopyOnWriteArrayList<FacebookRunnable>();
	/**
	 * Requests queued in batch mode; they are sent only by ExecuteBatchedRequests, never deferred
	 * for login.
	 */
	private Collection<Request> m_aBatchedRequests = new CopyOnWriteArrayList<Request>();
	
	public FacebookSC(SocialConnectMng manager) {
		super(manager);
	}
	
	// delegate methods
	public void onCreate( Bundle savedInstanceState ) {
		// A new session is built only when none is active, so recreating the activity keeps an
		// existing one.
		Session session = Session.getActiveSession();
		
		// Called from OnCreate chain
	    if (session == null) {
	        if (savedInstanceState != null) {
	            session = Session.restoreSession(GetActivity(), null, statusCallback, savedInstanceState);
	        }
	        if (session == null) {
	            session = new Session(GetActivity());
	        }
	        Session.setActiveSession(session);
	        // A cached token lets the session open for read silently, without showing login UI.
	        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
	        	session.openForRead(new Session.OpenRequest(GetActivity()).setCallback(statusCallback));
	        }
	    }
	}
	
	public void onStart() {
		// Precondition: onCreate has already set an active session, since getActiveSession is used
		// without a null check here and in onStop.
		Session.getActiveSession().addCallback(statusCallback);
	}
	
	public void onStop() {
		Session.getActiveSession().removeCallback(statusCallback);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUEST_CODE == requestCode || Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE == requestCode) {
			Session.getActiveSession().onActivityResult(GetActivity(), requestCode, resultCode, data);
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
	    // Pairs with restoreSession in onCreate, which reads this Bundle back after recreation.
	    Session.saveSession(Session.getActiveSession(), outState);
	}
	
	// public methods
	public void Login() {
		Log.d(LOG_TAG, "Logging in");
		
		Session session = Session.getActiveSession();
		
		// A session that is neither opened nor closed is opened directly with the fixed
		// permissions and REQUEST_CODE. Any other session goes to openActiveSession with login UI
		// allowed.
		if (!session.isOpened() && !session.isClosed()) {
			Session.OpenRequest openRequest = new Session.OpenRequest(GetActivity())
												.setCallback(statusCallback)
												.setPermissions(READ_PERMISSIONS)
												.setDefaultAudience(SessionDefaultAudience.FRIENDS)
												.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK)
												.setRequestCode(REQUEST_CODE);
	        
			session.openForRead(openRequest);
	    } else {
	        Session.openActiveSession(GetActivity(), true, statusCallback);
	    }
	}
	
	public int RequestPermissions(boolean bReadPermissions, boolean bPublishPermissions, String[] szPermissions, 
			int iAudienceCode, int iLoginBehaviorCode) {
		Log.d(LOG_TAG, "RequestPermissions called");
		
		// Exactly one of the two flags must be set. Both true or both false return 1 without
		// asking for anything.
		if(bReadPermissions == bPublishPermissions) 
			return 1;
		
		List<String> aPermissions = Arrays.asList(szPermissions);
		
		Session session = Session.getActiveSession();
		// Returns 1 rather than logging in, so callers must have an open session first.
		if(session == null || !session.isOpened()) {
			// Don't log in at that point.
			return 1;
		} else {
			List<String> aSessionPermissions = session.getPermissions();
			// Returns 1 when every requested permission is already held. Example: asking for
			// "user_birthday" after Login already holds it gives 1, while "email" goes on to a
			// request and returns 0.
			if(aSessionPermissions.containsAll(aPermissions))
				return 1;
			
			Log.d(LOG_TAG, "Ready to request publish permitions");
			
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(GetActivity(), aPermissions);
			DecodeAudienceAndBehavior(iAudienceCode, iLoginBehaviorCode, newPermissionsRequest);
			// REQUEST_CODE makes onActivityResult forward the permission activity's result to the
			// session.
			newPermissionsRequest.setRequestCode(REQUEST_CODE);
			
			if(bReadPermissions)
				session.requestNewReadPermissions(newPermissionsRequest);
			else if(bPublishPermissions)
				session.requestNewPublishPermissions(newPermissionsRequest);
			else
				return 2;
			return 0;
		}
	}
	
	public void Logout() {
		Log.d(LOG_TAG, "Logging out");
		
		Session session = Session.getActiveSession();
		
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
	    }
	}
	
	public boolean IsAuthorised() {
		return Session.getActiveSession().isOpened();
	}
	
	public void RequestOpenGraph(int iActionCode, String strMethod, String strRequest, boolean bAuthorize, boolean bBatchMode) {
		Log.d(LOG_TAG, "RequestOpenGraph: " + strRequest);
		
		// Example: "me/feed?message=hi&link=x" gives path "me/feed" and params {message=hi,
		// link=x}. "me" has no "?" and keeps params null. "me?" gives an empty Bundle.
		int iQuestionIdx = strRequest.indexOf("?");
		
		String strRequestPath = strRequest;
		String strRequestParams = "";
		Bundle params = null;
		if(-1 != iQuestionIdx) {
			strRequestPath = strRequest.substring(0, iQuestionIdx);
			if(iQuestionIdx < strRequest.length() - 1)
				strRequestParams = strRequest.substring(iQuestionIdx + 1);
			
			params = ParseAllParams(strRequestParams);
		}
		
		Request.Callback callback = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				Log.d(LOG_TAG, "Request.Callback.onCompleted, response: " + response);
				
				String strResponse = "";
				// On success the code is 0 and the response is the Graph object's JSON text. On
				// error they are the Graph error code and message.
				int iResultCode = 0;
				FacebookRequestError error = response.getError();
				if(error != null) {
					iResultCode = error.getErrorCode();
					strResponse = error.getErrorMessage();
				} else {
					GraphObject object = response.getGraphObject();
					strResponse = object.getInnerJSONObject().toString();
				}
				try {
					if(GetNativeCaller() != null) {
						GetNativeCaller().nativeOnFacebookActionCompleted(iActionCode, iResultCode, strResponse);
					}
				} catch (Throwable e) {
					Log.e(LOG_TAG, "Request.Callback: " + e);
					e.printStackTrace();
				}
			}
	    };

	    // Any other method string, such as "PUT", falls back to GET.
	    HttpMethod method = HttpMethod.GET;
	    if(strMethod.equalsIgnoreCase("GET")) {
	    	method = HttpMethod.GET;
	    } else if(strMethod.equalsIgnoreCase("POST")) {
	    	method = HttpMethod.POST;
	    } else if(strMethod.equalsIgnoreCase("DELETE")) {
	    	method = HttpMethod.DELETE;
	    }
	    
	    // With bAuthorize false the request carries no session and is sent without an access
	    // token.
	    Request request = new Request(bAuthorize ? Session.getActiveSession() : null, strRequestPath, params,
	    		                                      method, callback);
	    if(bBatchMode) {
	    	m_aBatchedRequests.add(request);
	    } else {
	    	FacebookRunnable fr = new FacebookRunnable() {
	    		Request m_request = request;
	    		
	    		@Override
				public void run() {
	    			// Authorized requests pick up the session that is active at execution time
	    			if(m_request.getSession() != null) {
	    				m_request.setSession(Session.getActiveSession());
	    			}
					m_request.executeAsync();
				}
	    	};
	    	
			fr.m_iActionCode = iActionCode;
			// Passing bAuthorize means only authorized requests can be parked behind a login.
			TryExecuteRequest(fr, bAuthorize);
	    }
	}
	
	public void RequestDialogAction(int iActionCode, String strMethod, String strParams) {
		Log.d(LOG_TAG, "RequestDialogAction: " + strMethod + "?" + strParams);
		
		Bundle params = ParseAllParams(strParams);
		// Dialog errors report result 5 with the exception's message. Successful dialogs report 0
		// with an empty response, except apprequests.
		final WebDialog.OnCompleteListener callback = new WebDialog.OnCompleteListener() {
			@Override
	    	public void onComplete(Bundle values, FacebookException error) {
				Log.d(LOG_TAG, "DialogCallback, values: " + values + " , error = " + error);
				
				int iActionResultCode = 0;
				String strResponse = "";
				
				if(error != null) {
					iActionResultCode = 5;
					strResponse = error.getLocalizedMessage();
				} else {		        
					if(strMethod.equalsIgnoreCase("apprequests")) {
						String strComma = "";
						// No recipients found means the request was not sent
						iActionResultCode = 600;
						// Collects the recipient ids stored as to[0], to[1], and so on into a
						// comma list. Example: values {request=r, to[0]=11, to[1]=22} has size 3,
						// and the loop finds "11,22" with code 0. If no to[i] key is found, the
						// code stays 600.
						for(int i = 0; i < values.size(); i++) {
							String strKey = "to[" + i + "]";
							String strToI = values.getString(strKey);
							if(strToI != null) {
								iActionResultCode = 0;
								strResponse = strResponse + strComma + strToI;
								strComma = ",";
							}
						}
					}
				}
				
				// The exception's message can be null, and the native side then receives an empty
				// string instead.
				if(strResponse == null)
					strResponse = "";
				
				try {
				if (GetNativeCaller() != null) {
					GetNativeCaller().nativeOnFacebookActionCompleted(iActionCode, iActionResultCode, strResponse);
					}
				} catch (Throwable e) {
					Log.e(LOG_TAG, "WebDialog.OnCompleteListener: " + e);
					e.printStackTrace();
				}
	    	}
		};

		FacebookRunnable fr = new FacebookRunnable() {
	        public void run() {
	        	// The session is read when the dialog is shown, so a login finished after deferral
	        	// is picked up.
	        	Session session = Session.getActiveSession();
	            WebDialog webDialog = (new WebDialog.Builder(GetActivity(), session, strMethod, params))
	                    .setOnCompleteListener(callback)
	                    .build();
	            webDialog.show();
	        }
	    };
	    fr.m_iActionCode = iActionCode;
	    // Dialogs always require an open session, so they are deferred behind Login when none is
	    // open.
	    TryExecuteRequest(fr, true);
	}
	
	/**
	 * Returns how many requests were sent. It returns 0 when the queue is empty or the session is
	 * not open, and then the queued requests stay for a later call.
	 */
	public int ExecuteBatchedRequests() {
		if(m_aBatchedRequests.isEmpty())
			return 0;
		
		if(!Session.getActiveSession().isOpened()) {
			return 0;
		}
		
		Log.d(LOG_TAG, "Ready to execute batched requests");
		
		Collection<Request> aRequestsForBatch = new CopyOnWriteArrayList<Request>();
		aRequestsForBatch.addAll(m_aBatchedRequests);
		// Only the snapshotted requests are removed, so any added after the copy wait for the next
		// call.
		m_aBatchedRequests.removeAll(aRequestsForBatch);
		int iExecutedRequestsCount = aRequestsForBatch.size();
		
		RequestBatch batchRequest = new RequestBatch(aRequestsForBatch);
		batchRequest.executeAsync();
		
		return iExecutedRequestsCount;
	}
	
	// private methods
	private void DecodeAudienceAndBehavior(int iAudienceCode, int iLoginBehaviorCode,
			Session.NewPermissionsRequest newPermissionsRequest) {
		// Codes outside 0–2 keep these defaults, which match the audience and behavior Login uses.
		SessionDefaultAudience defAudience = SessionDefaultAudience.FRIENDS;
		SessionLoginBehavior loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
		switch(iAudienceCode) {
			case 0: defAudience = SessionDefaultAudience.ONLY_ME;
			break;
			case 1: defAudience = SessionDefaultAudience.FRIENDS;
			break;
			case 2: defAudience = SessionDefaultAudience.EVERYONE;
			break;
			default: break;
		}
		
		switch(iLoginBehaviorCode) {
			case 0: loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
			break;
			case 1: loginBehavior = SessionLoginBehavior.SSO_ONLY;
			break;
			case 2: loginBehavior = SessionLoginBehavior.SUPPRESS_SSO;
			break;
			default: break;
		}
		newPermissionsRequest.setDefaultAudience(defAudience);
		newPermissionsRequest.setLoginBehavior(loginBehavior);
	}
	
	/**
	 * Splits at the first "=", so "a=b=c" gives key "a" and value "b=c". A piece with no "=" is a
	 * key with an empty value. An empty piece adds nothing. Values are stored without URL decoding.
	 */
	private void ParseOneKeyParams(String strParam, Bundle retBundle) {
		// Parse one param pair like key=value
		if(strParam.length() == 0)
			return;
		
		// Example: "message=hi" gives key "message" and value "hi", while "flag" gives key "flag"
		// and value "".
		int iPosEq = strParam.indexOf("=");
		String strKey = iPosEq == -1 ? strParam : strParam.substring(0, iPosEq);
		String strVal = iPosEq == -1 ? "" : strParam.substring(iPosEq + 1);
		retBundle.putString(strKey, strVal);
	}
	
	/**
	 * Example: "a=1&b=2" finds "&" at 3 and parses "a=1". iLast then becomes 4, no further "&" is
	 * found, and "b=2" is parsed before the loop ends. An empty string yields one empty piece and
	 * an empty Bundle.
	 */
	private Bundle ParseAllParams(String strRequestParams) {
		Bundle retBundle = new Bundle();
		
		int iPosAmp;
		int iLast = 0;
		
		// Parse request parameter list like key1=value1&key2=value2&key3=value3&... to Bundle object
		do {
			iPosAmp = strRequestParams.indexOf("&", iLast + 1);
			String strParam;
			if(iPosAmp != -1) {
				strParam = strRequestParams.substring(iLast, iPosAmp);
			} else {
				strParam = strRequestParams.substring(iLast);
			}
			
			ParseOneKeyParams(strParam, retBundle);
			
			iLast = iPosAmp + 1;
		} while(iPosAmp != -1);
		return retBundle;
	}
	
	private void TryExecuteRequest(FacebookRunnable request, boolean bAuthenticate) {
		// Work is deferred only when it needs authentication and the active session is not open.
		boolean bAuthenticationRequired = bAuthenticate && !Session.getActiveSession().isOpened();
		
		Log.d(LOG_TAG, "Trying to execute request: bAuthenticate = " + bAuthenticate +
				", bAuthenticationRequired = " + bAuthenticationRequired);
		
		if(bAuthenticationRequired) {
			m_aDeferredRequests.add(request);
			// Login leads to SessionStatusCallback, which drains this list on open or fails it on
			// login failure.
			Login();
		} else {
			// Each runnable runs on the activity's UI thread, where the dialog is shown and async
			// requests are started.
			GetActivity().runOnUiThread(request);
		}
	}
	
	private void ForceFailRequest(FacebookRunnable request) {
		Log.d(LOG_TAG, "Forcing to fail request");
		
		try {
			if (GetNativeCaller() != null) {
				// Result -1 with an empty response marks work dropped because login failed.
				GetNativeCaller().nativeOnFacebookActionCompleted(request.m_iActionCode, -1, "");
			}
		} catch (Throwable e) {
			Log.e(LOG_TAG, "Forcing to fail requestr: " + e);
			e.printStackTrace();
		}
	}
	
	private void ExecuteDeferredRequests() {
		if(m_aDeferredRequests.isEmpty())
			return;
		
		Log.d(LOG_TAG, "Ready to execute deferred requests");
		
		Collection<FacebookRunnable> aRequestsForBatch = new CopyOnWriteArrayList<FacebookRunnable>();
		aRequestsForBatch.addAll(m_aDeferredRequests);
		// Snapshot and remove first, so work re-added while the loop runs is not lost or run
		// twice.
		m_aDeferredRequests.removeAll(aRequestsForBatch);
		for (FacebookRunnable r : aRequestsForBatch) {
			// Passing false means a re-run is never deferred again, even if the session has closed
			// in the meantime.
			TryExecuteRequest(r, false);
		}
	}
	
	private void ForceFailDeferredRequests() {
		Log.d(LOG_TAG, "Forcing to execute deferred requests");
		
		Collection<FacebookRunnable> aRequestsForBatch = new CopyOnWriteArrayList<FacebookRunnable>();
		aRequestsForBatch.addAll(m_aDeferredRequests);
		m_aDeferredRequests.removeAll(aRequestsForBatch);
		for (FacebookRunnable r : aRequestsForBatch) {
			ForceFailRequest(r);
		}
	}
	
	// classes
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.d(LOG_TAG, "SessionStatusCallback: state = " + state + ", Exception: " + exception);
			
			// Deferred work is drained on any open state, including a token update, before the
			// state is reported.
			if(session.isOpened()) {
				ExecuteDeferredRequests();
			}
			
			// Only opened or closed states are reported, always with action code 0. Intermediate
			// states such as opening produce no report.
			if (state.isOpened() || state.isClosed()) {
				int iActionResultCode;
				String strResponse = "";
				
				switch (state) {
					// Opened states send the session's permission list as the response: 0 for a
					// new open and 1 for a token update.
					case OPENED: iActionResultCode = 0; strResponse = session.getPermissions().toString();
						break;
					case OPENED_TOKEN_UPDATED: iActionResultCode = 1; strResponse = session.getPermissions().toString();
						break;
					case CLOSED_LOGIN_FAILED: iActionResultCode = 10;
						ForceFailDeferredRequests();
						// The failed session is replaced with a fresh, unopened one, so the next
						// Login takes the direct openForRead branch.
						Session.setActiveSession(new Session(GetActivity()));
						break;
					case CLOSED: iActionResultCode = 11;
						break;
					default: iActionResultCode = 100;
						break;
				}
				
				try {
					if (GetNativeCaller() != null) {
						GetNativeCaller().nativeOnFacebookActionCompleted(0, iActionResultCode, strResponse);
					}
				} catch (Throwable e) {
					Log.e(LOG_TAG, "SessionStatusCallback: " + e);
					e.printStackTrace();
				}
			}
		}
	}
}

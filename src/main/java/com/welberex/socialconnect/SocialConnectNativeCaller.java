package com.welberex.socialconnect;

/**
 * The native app's side: it implements nativeOnFacebookActionCompleted through JNI.
 */
public class SocialConnectNativeCaller {
	public native void nativeOnFacebookActionCompleted(int iActionCode, int iResultCode, String strResponse);
}

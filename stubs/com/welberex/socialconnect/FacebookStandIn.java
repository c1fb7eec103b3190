/*
 * Answers https connections and Facebook web dialogs from memory instead of the network. Install
 * sets a JVM-wide URL handler factory once, and each connection gathers its query and body into
 * one Graph call. AnswerDialog makes the showing WebDialog's client see a success or cancel
 * redirect.
 */
package com.welberex.socialconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.widget.WebDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Facebook's servers, which can't be had here. Its Graph API answers every https request
 * in this JVM from an in-memory store of one user; its dialog pages answer the WebDialog that is
 * showing, through its WebViewClient's redirect. Install() once before the first request.
 */
public class FacebookStandIn extends URLStreamHandler implements URLStreamHandlerFactory {
	
	private static final Map<String, JSONObject> m_objects = new HashMap<String, JSONObject>();
	private static final Map<String, JSONArray> m_lists = new HashMap<String, JSONArray>();
	private static final Set<String> m_tokens = new LinkedHashSet<String>();
	private static final Set<String> m_granted = new LinkedHashSet<String>();
	private static String m_strUserId;
	private static int m_iLastId;
	
	public static synchronized void Install() {
		if (m_strUserId == null) {
			URL.setURLStreamHandlerFactory(new FacebookStandIn());
			m_strUserId = Store("users", new JSONObject());
		}
	}
	
	@Override
	public URLStreamHandler createURLStreamHandler(String strProtocol) {
		return "https".equals(strProtocol) ? this : null;
	}
	
	@Override
	protected URLConnection openConnection(URL url) {
		return new HttpURLConnection(url) {
			private ByteArrayOutputStream m_body = new ByteArrayOutputStream();
			private JSONObject m_answer;
			
			// HttpURLConnection would open and close a network connection; connect and disconnect
			// here do nothing, and the answer is only made when a response code or input stream is
			// first asked for.
			@Override
			public void connect() {
			}
			
			@Override
			public void disconnect() {
			}
			
			@Override
			public boolean usingProxy() {
				return false;
			}
			
			@Override
			public OutputStream getOutputStream() {
				return m_body;
			}
			
			@Override
			public int getResponseCode() throws IOException {
				return Answer().optInt("code");
			}
			
			@Override
			public InputStream getInputStream() throws IOException {
				return new ByteArrayInputStream(Answer().optString("body").getBytes(StandardCharsets.UTF_8));
			}
			
			@Override
			public InputStream getErrorStream() {
				// HttpURLConnection gives null here when there was no error; this one returns the
				// stored answer's body, whatever its code.
				return new ByteArrayInputStream(m_answer.optString("body").getBytes(StandardCharsets.UTF_8));
			}
			
			private JSONObject Answer() throws IOException {
				if (m_answer == null) {
					InputStream body = new ByteArrayInputStream(m_body.toByteArray());
					if (m_body.size() > 0 && "gzip".equals(getRequestProperty("Content-Encoding")))
						body = new GZIPInputStream(body);
					Map<String, String> params = Parse(url.getQuery());
					params.putAll(Parse(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
					m_answer = Handle(method, url.getPath(), params);
				}
				return m_answer;
			}
		};
	}
	
	/**
	 * Answers one Graph call as {code, body}; a batch answers each of its entries the same way.
	 */
	private static synchronized JSONObject Handle(String strMethod, String strPath, Map<String, String> params) {
		try {
			strPath = strPath.replaceFirst("^/?(v[0-9.]+/?)?", "");
			if (params.containsKey("batch")) {
				JSONArray batch = new JSONArray(params.get("batch"));
				JSONArray answers = new JSONArray();
				for (int i = 0; i < batch.length(); i++) {
					JSONObject entry = batch.getJSONObject(i);
					String strUrl = entry.getString("relative_url");
					Map<String, String> entryParams = Parse(strUrl.replaceFirst("^[^?]*\\??", ""));
					entryParams.putAll(Parse(entry.optString("body")));
					answers.put(Handle(entry.getString("method"), strUrl.replaceFirst("\\?.*", ""), entryParams));
				}
				return Answer(200, answers);
			}
			if (!m_tokens.contains(params.remove("access_token")))
				return Error(104, "An access token is required to request this resource.");
			params.keySet().removeAll(Arrays.asList("format", "sdk"));
			strPath = strPath.replaceFirst("^me(?=/|$)", m_strUserId);
			JSONObject object = m_objects.get(strPath);
			if ("POST".equals(strMethod))
				return Answer(200, new JSONObject().put("id", Store(strPath, new JSONObject(params))));
			if (strPath.equals(m_strUserId + "/permissions")) {
				JSONArray permissions = new JSONArray();
				for (String strPermission : m_granted)
					permissions.put(new JSONObject().put("permission", strPermission).put("status", "granted"));
				return Answer(200, new JSONObject().put("data", permissions));
			}
			if (object != null && "DELETE".equals(strMethod)) {
				m_objects.remove(strPath);
				for (JSONArray list : m_lists.values())
					for (int i = list.length() - 1; i >= 0; i--)
						if (list.getJSONObject(i) == object)
							list.remove(i);
				return Answer(200, true);
			}
			if (object != null)
				return Answer(200, object);
			if (m_lists.containsKey(strPath))
				return Answer(200, new JSONObject().put("data", m_lists.get(strPath)));
			return Error(803, "(#803) Some of the aliases you requested do not exist: " + strPath);
		} catch (JSONException e) {
			return Error(100, e.getMessage());
		}
	}
	
	private static JSONObject Answer(int iCode, Object body) {
		try {
			return new JSONObject().put("code", iCode).put("body", body.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	private static JSONObject Error(int iCode, String strMessage) {
		try {
			return Answer(400, new JSONObject().put("error",
					new JSONObject().put("message", strMessage).put("type", "OAuthException").put("code", iCode)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Keeps a new object under a new id and adds it to the list at strPath.
	 */
	private static synchronized String Store(String strPath, JSONObject object) {
		String strId = String.valueOf(++m_iLastId);
		try {
			object.put("id", strId);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		m_objects.put(strId, object);
		if (!m_lists.containsKey(strPath))
			m_lists.put(strPath, new JSONArray());
		m_lists.get(strPath).put(object);
		return strId;
	}
	
	private static Map<String, String> Parse(String strQuery) {
		Map<String, String> params = new HashMap<String, String>();
		for (String strPair : (strQuery == null ? "" : strQuery).split("&")) {
			int iPosEq = strPair.indexOf("=");
			if (iPosEq > 0)
				params.put(URLDecoder.decode(strPair.substring(0, iPosEq), StandardCharsets.UTF_8),
						URLDecoder.decode(strPair.substring(iPosEq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}
	
	/**
	 * Answers the dialog page that is showing as the user's choice would leave it: with bAccept false
	 * the user pressed Cancel. Returns the page's URL.
	 */
	public static synchronized String AnswerDialog(boolean bAccept) {
		Dialog dialog = null;
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof WebDialog && shown.isShowing())
				dialog = shown;
		WebView webView = FindWebView(dialog.getWindow().getDecorView());
		String strUrl = shadowOf(webView).getLastLoadedUrl();
		Uri uri = Uri.parse(strUrl);
		String strAnswer = "fbconnect://cancel";
		if (bAccept && uri.getPath().endsWith("/oauth")) {
			String strToken = "token" + (m_tokens.size() + 1);
			m_tokens.add(strToken);
			if (uri.getQueryParameter("scope") != null)
				for (String strPermission : uri.getQueryParameter("scope").split(","))
					m_granted.add(strPermission);
			strAnswer = "fbconnect://success#access_token=" + strToken + "&expires_in=5183999&granted_scopes="
					+ String.join(",", m_granted);
		} else if (bAccept && uri.getPath().endsWith("/apprequests")) {
			strAnswer = "fbconnect://success?request=" + Store("apprequests", new JSONObject(Parse(uri.getQuery())));
			String[] to = uri.getQueryParameter("to") == null ? new String[0] : uri.getQueryParameter("to").split(",");
			for (int i = 0; i < to.length; i++)
				strAnswer += "&to[" + i + "]=" + to[i];
		} else if (bAccept && uri.getPath().endsWith("/feed")) {
			strAnswer = "fbconnect://success?post_id=" + Store(m_strUserId + "/feed", new JSONObject(Parse(uri.getQuery())));
		}
		// A real page would load and redirect by itself; here the redirect URL is handed to the
		// WebViewClient directly.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, strAnswer);
		return strUrl;
	}
	
	private static WebView FindWebView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView webView = FindWebView(((ViewGroup) view).getChildAt(i));
			if (webView != null)
				return webView;
		}
		return null;
	}
}

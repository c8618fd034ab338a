/*
 * Stand-in for a page's JavaScript (cordova.js and the page's script), which Robolectric does not run.
 * It plays what the page does through Cordova's own bridge: the load finishing, the bridge handshake,
 * exec calls to the plugin and the polling of the results that native code queues for the page.
 */
package com.ralteto.eonconnect.standin;

import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaBridge;
import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

public class PageStandIn {
	/** A result the page received: its callback id, whether it is an error, and its payload. */
	public static class Result {
		public final String callbackId;
		public final boolean error;
		public final String payload;

		Result(String callbackId, boolean error, String payload) {
			this.callbackId = callbackId;
			this.error = error;
			this.payload = payload;
		}
	}

	private final WebView view;
	private CordovaBridge bridge;
	private int secret;
	private int nextId = 1;
	private String listenerId;
	public final List<Result> results = new ArrayList<>();

	public PageStandIn(WebView view) {
		this.view = view;
	}

	public String url() {
		return shadowOf(view).getLastLoadedUrl();
	}

	/** The page finishes loading, cordova.js opens the bridge (polling mode) and the page binds its listener. */
	public PageStandIn load() throws Exception {
		String url = url();
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		Object api = shadowOf(view).getJavascriptInterface("_cordovaNative");
		Field field = api.getClass().getDeclaredField("bridge");
		field.setAccessible(true);
		bridge = (CordovaBridge) field.get(api);
		secret = Integer.parseInt(bridge.promptOnJsPrompt(url, "", "gap_init:0"));
		listenerId = exec("bindListener", null);
		return this;
	}

	/** cordova.exec("JBLG4Plugin", action, [arg]); returns the call's callback id. */
	public String exec(String action, Object arg) throws Exception {
		String id = "JBLG4Plugin" + nextId++;
		String args = arg == null ? "[]" : "[" + (arg instanceof String ? JSONObject.quote((String) arg) : arg) + "]";
		take(bridge.jsExec(secret, "JBLG4Plugin", action, id, args));
		return id;
	}

	/** Polls the queue as cordova.js does and returns every result received so far. */
	public List<Result> poll() throws Exception {
		String messages;
		while ((messages = bridge.jsRetrieveJsMessages(secret, false)) != null && !messages.isEmpty()) {
			take(messages);
		}
		return results;
	}

	/** The events the bound listener received so far, in order. */
	public List<JSONObject> events() throws Exception {
		List<JSONObject> events = new ArrayList<>();
		for (Result r : poll()) {
			if (r.callbackId.equals(listenerId) && r.payload.startsWith("{")) {
				events.add(new JSONObject(r.payload));
			}
		}
		return events;
	}

	/** The last event of that type, or null. */
	public JSONObject event(String eventType) throws Exception {
		JSONObject found = null;
		for (JSONObject e : events()) {
			if (e.optString("eventType").equals(eventType)) {
				found = e;
			}
		}
		return found;
	}

	/** The results of one exec call, in order. */
	public List<Result> resultsOf(String callbackId) throws Exception {
		List<Result> list = new ArrayList<>();
		for (Result r : poll()) {
			if (r.callbackId.equals(callbackId)) {
				list.add(r);
			}
		}
		return list;
	}

	// Packed messages: "<length> <message>" repeated; a plugin result is "S|F" keep status " " id " " payload.
	private void take(String packed) {
		int i = 0;
		while (packed != null && i < packed.length() && packed.charAt(i) != '*') {
			int space = packed.indexOf(' ', i);
			int length = Integer.parseInt(packed.substring(i, space));
			String message = packed.substring(space + 1, space + 1 + length);
			i = space + 1 + length;
			char kind = message.charAt(0);
			// Only plugin results are kept. Any other message, such as JavaScript that cordova.js
			// would evaluate, is skipped here.
			if (kind == 'S' || kind == 'F') {
				int idStart = message.indexOf(' ') + 1;
				int idEnd = message.indexOf(' ', idStart);
				String payload = message.substring(idEnd + 1);
				// Only the 's' string marker is stripped. Other encoded payload types stay in
				// their raw text, where cordova.js decodes them into values.
				if (!payload.isEmpty() && payload.charAt(0) == 's') {
					payload = payload.substring(1);
				}
				results.add(new Result(message.substring(idStart, idEnd), kind == 'F', payload));
			}
		}
	}
}

/*
 * Stand-in for Facebook's Graph API server, which can't be reached here. install() routes the
 * SDK's https requests for graph.* hosts to it through a JVM-wide URL stream handler; other hosts
 * keep the JVM's own handler. It answers from an in-memory store of accounts keyed by access
 * token: GET me and me/friends, POST me/photos (the upload is kept; publish_actions needed),
 * POST <app id>/activities (the app events are kept), GET <app id> (the app's settings: none
 * set), and Graph error 190 for a token it does not know.
 */
package com.fenvaria.gamebaidoithuong;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer {
	// The handler is set once per JVM, but test sandboxes load this class again: the one
	// installed last answers, through a java.* type that all of them share.
	private static final String CURRENT = GraphServer.class.getName();

	public static class Account {
		public final String id, name;
		public final List<String> permissions;
		public final List<Account> friends = new ArrayList<Account>();

		public Account(String id, String name, List<String> permissions) {
			this.id = id;
			this.name = name;
			this.permissions = permissions;
		}

		JSONObject toJson() throws JSONException {
			JSONObject url = new JSONObject().put("url", "https://graph.facebook.com/" + id + "/picture");
			return new JSONObject().put("id", id).put("name", name).put("picture", new JSONObject().put("data", url));
		}
	}

	private static final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	public static final List<byte[]> photos = Collections.synchronizedList(new ArrayList<byte[]>());
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static synchronized void install() throws IOException {
		accounts.clear();
		photos.clear();
		events.clear();
		Function<URL, URLConnection> server = Connection::new;
		if (System.getProperties().put(CURRENT, server) == null) {
			final URL jvmHttps = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@SuppressWarnings("unchecked")
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					if (url.getHost().startsWith("graph.")) {
						return ((Function<URL, URLConnection>) System.getProperties().get(CURRENT)).apply(url);
					}
					return new URL(jvmHttps, url.toString()).openConnection();
				}
			});
		}
	}

	public static void addAccount(String token, Account account) {
		accounts.put(token, account);
	}

	static JSONObject answer(String method, String path, Map<String, Object> params) throws JSONException {
		String[] parts = path.split("/");
		boolean get = "GET".equals(method);
		if (parts[0].equals("me")) {
			Account account = accounts.get(String.valueOf(params.get("access_token")));
			if (account == null) {
				return error(190, "Invalid OAuth access token.");
			} else if (parts.length == 1 && get) {
				return account.toJson();
			} else if (path.equals("me/friends") && get) {
				JSONArray data = new JSONArray();
				for (Account friend : account.friends) {
					data.put(friend.toJson());
				}
				// Friends come back in a single page with no paging object, whereas Facebook's
				// server pages this list.
				return new JSONObject().put("data", data);
			} else if (path.equals("me/photos") && !get) {
				if (!account.permissions.contains("publish_actions")) {
					return error(200, "(#200) Permissions error");
				} else if (!(params.get("picture") instanceof byte[])) {
					return error(324, "(#324) Requires upload file");
				}
				photos.add((byte[]) params.get("picture"));
				String photoId = String.valueOf(photos.size());
				// The photo id is this store's running count ("1" for the first upload), whereas
				// Facebook's server issues its own object ids.
				return new JSONObject().put("id", photoId).put("post_id", account.id + "_" + photoId);
			}
		} else if (parts.length == 2 && parts[1].equals("activities") && !get) {
			// The SDK sends logged events as a JSON file.
			Object custom = params.get("custom_events_file");
			if (custom instanceof byte[]) {
				JSONArray list = new JSONArray(new String((byte[]) custom, StandardCharsets.UTF_8));
				for (int i = 0; i < list.length(); i++) {
					events.add(list.getJSONObject(i).getString("_eventName"));
				}
			} else {
				events.add(String.valueOf(params.get("event")));
			}
			return new JSONObject().put("success", true);
		} else if (parts.length == 1 && get) {
			return new JSONObject().put("id", parts[0]);
		}
		return error(803, "(#803) Some of the aliases you requested do not exist: " + path);
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException")
				.put("code", code));
	}

	private static class Connection extends HttpURLConnection {
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private byte[] reply;

		Connection(URL url) {
			super(url);
		}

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
			return body;
		}

		@Override
		public int getResponseCode() throws IOException {
			respond();
			return responseCode;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			if (getResponseCode() >= 400) {
				throw new IOException("Server returned HTTP response code: " + responseCode);
			}
			return new ByteArrayInputStream(reply);
		}

		@Override
		public InputStream getErrorStream() {
			return responseCode >= 400 ? new ByteArrayInputStream(reply) : null;
		}

		private synchronized void respond() throws IOException {
			if (reply != null) {
				return;
			}
			Map<String, Object> params = new HashMap<String, Object>();
			readForm(url.getQuery(), params);
			byte[] sent = body.toByteArray();
			if (sent.length > 0 && "gzip".equals(getRequestProperty("Content-Encoding"))) {
				sent = new GZIPInputStream(new ByteArrayInputStream(sent)).readAllBytes();
			}
			String type = String.valueOf(getRequestProperty("Content-Type"));
			if (type.startsWith("multipart/form-data")) {
				readMultipart(new String(sent, StandardCharsets.ISO_8859_1), type.substring(type.indexOf("boundary=") + 9),
						params);
			} else {
				readForm(new String(sent, StandardCharsets.UTF_8), params);
			}
			try {
				JSONObject answer = answer(method, url.getPath().replaceFirst("^/(v\\d+\\.\\d+/)?", ""), params);
				responseCode = answer.has("error") ? 400 : 200;
				reply = answer.toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static void readForm(String form, Map<String, Object> params) throws IOException {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}

		private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

		/** The body is read as ISO-8859-1 so that file bytes pass through unchanged. */
		private static void readMultipart(String form, String boundary, Map<String, Object> params) {
			for (String part : form.split("--" + Pattern.quote(boundary))) {
				int headerEnd = part.indexOf("\r\n\r\n");
				Matcher name = PART_NAME.matcher(part);
				if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
					continue;
				}
				String header = part.substring(0, headerEnd);
				String content = part.substring(headerEnd + 4);
				byte[] value = content.substring(0, content.length() - (content.endsWith("\r\n") ? 2 : 0))
						.getBytes(StandardCharsets.ISO_8859_1);
				params.put(name.group(1), header.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
			}
		}
	}
}

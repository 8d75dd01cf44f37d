/*
 * Serves HTTPS on loopback port 443 for both hosts, answering every request from the JSON data
 * file reread each time, while tokens it issues or expires live only in memory. handle routes by
 * Host header and path, and query evaluates a small FQL subset through table, matches, splitAnd
 * and literal.
 */
package com.dravetor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's servers, graph.facebook.com and api.facebook.com, on this machine: an HTTPS
 * server on 127.0.0.1:443 that stubs/settings/hosts points both names at, with the certificate that
 * stubs/settings/truststore.p12 trusts. It answers from a data file of users, friendships and access
 * tokens (stubs/data/facebook.json), read anew for each request so that runs and tests may change it:
 * the Graph API's "me" and each user's picture, the REST server's fql.query (evaluating the FQL the
 * app sends) and auth.expireSession, and auth.promoteSession.
 */
public class FacebookServer {
	public static final File DEFAULT_DATA = new File("stubs/data/facebook.json");
	private static final File SETTINGS = new File("stubs/settings");
	private static final Pattern SELECT = Pattern.compile(
			"(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)\\s+WHERE\\s+(.+?)(?:\\s+ORDER\\s+BY\\s+(\\w+)(?:\\s+(ASC|DESC))?)?\\s*");
	private static final Pattern IN = Pattern.compile("(?is)(\\w+)\\s+in\\s*\\((.*)\\)");
	private static final Pattern EQUALS = Pattern.compile("(?is)(\\w+)\\s*=\\s*(.+)");

	private static FacebookServer running;
	private HttpsServer https;

	private volatile File data = DEFAULT_DATA;
	/** Tokens the sign-in stand-in issued, each with its user. */
	private final Map<String, String> issued = new ConcurrentHashMap<String, String>();
	/** Tokens auth.expireSession ended. */
	private final Set<String> expired = ConcurrentHashMap.newKeySet();

	/** Starts the server for this JVM, or brings it up again after stop(); answers the one server. */
	public static synchronized FacebookServer start() throws Exception {
		if (running == null)
			running = new FacebookServer();
		if (running.https == null) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(new File(SETTINGS, "server.p12"))) {
				keys.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);

			HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", running::handle);
			https.start();
			running.https = https;
		}
		return running;
	}

	/** Takes the server down, as when Facebook cannot be reached. */
	public static synchronized void stop() {
		if (running != null && running.https != null) {
			running.https.stop(0);
			running.https = null;
		}
	}

	/** Serves another data file from now on (null: the default one). */
	public void setData(File file) {
		data = file == null ? DEFAULT_DATA : file;
	}

	public JSONObject data() throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
	}

	/** Signs in the data file's device user, as the Facebook app would, and answers a new token. */
	public String signIn() throws IOException, JSONException {
		String token = "issued-" + UUID.randomUUID();
		issued.put(token, data().getString("device_user"));
		return token;
	}

	public boolean isExpired(String token) {
		return expired.contains(token);
	}

	/** The user a live token belongs to, or null. */
	public String userOf(JSONObject db, String token) throws JSONException {
		if (token == null || expired.contains(token))
			return null;
		if (issued.containsKey(token))
			return issued.get(token);
		JSONObject row = find(db, "tokens", "token", token);
		return row == null ? null : row.getString("uid");
	}

	/** The row of the data's list whose key holds the value, or null. */
	private static JSONObject find(JSONObject db, String list, String key, String value) throws JSONException {
		JSONArray rows = db.getJSONArray(list);
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString(key).equals(value))
				return rows.getJSONObject(i);
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = parameters(exchange);
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			JSONObject db = data();
			String me = userOf(db, params.get("access_token"));

			if (host.equals("graph.facebook.com")) {
				Matcher picture = Pattern.compile("/(\\w+)/picture").matcher(path);
				if (picture.matches() && find(db, "users", "uid", picture.group(1)) != null) {
					// Every known user gets the same picture.png bytes here, whereas the real
					// Graph API serves each user's own picture.
					reply(exchange, 200, "image/png", Files.readAllBytes(new File(DEFAULT_DATA.getParentFile(), "picture.png").toPath()));
				} else if (!path.equals("/me")) {
					replyJson(exchange, 404, new JSONObject().put("error", graphError("Unknown path components: " + path, 2500)));
				} else if (me == null) {
					replyJson(exchange, 200, new JSONObject().put("error", graphError("Invalid OAuth access token.", 190)));
				} else {
					JSONObject user = find(db, "users", "uid", me);
					// Only id and name come back, where the real /me returns more profile fields.
					replyJson(exchange, 200, new JSONObject().put("id", me).put("name", user.getString("name")));
				}
			} else if (path.equals("/method/auth.promoteSession")) {
				JSONObject token = me == null ? null : find(db, "tokens", "token", params.get("access_token"));
				String xml = token == null
						? "<error_response xmlns=\"http://api.facebook.com/1.0/\"><error_code>190</error_code><error_msg>Invalid OAuth 2.0 Access Token</error_msg></error_response>"
						: "<auth_promoteSession_response xmlns=\"http://api.facebook.com/1.0/\">" + token.getString("secret") + "</auth_promoteSession_response>";
				reply(exchange, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/restserver.php")) {
				String method = String.valueOf(params.get("method"));
				if (me == null) {
					replyJson(exchange, 200, restError(190, "Invalid OAuth 2.0 Access Token"));
				} else if (method.equals("auth.expireSession")) {
					expired.add(params.get("access_token"));
					reply(exchange, 200, "application/json", "true".getBytes(StandardCharsets.UTF_8));
				} else if (method.equals("fql.query")) {
					try {
						reply(exchange, 200, "application/json", query(db, params.get("query"), me).toString().getBytes(StandardCharsets.UTF_8));
					} catch (IllegalArgumentException e) {
						replyJson(exchange, 200, restError(601, "Parser error: " + e.getMessage()));
					}
				} else {
					replyJson(exchange, 200, restError(3, "Unknown method"));
				}
			} else {
				replyJson(exchange, 404, restError(1, "Unknown host or path"));
			}
		} catch (JSONException e) {
			replyJson(exchange, 500, restError(1, String.valueOf(e.getMessage())));
		} finally {
			exchange.close();
		}
	}

	/** Evaluates "SELECT fields FROM table WHERE conditions [ORDER BY field ASC|DESC]" for the user me. */
	JSONArray query(JSONObject db, String fql, String me) throws JSONException {
		Matcher select = SELECT.matcher(String.valueOf(fql));
		if (!select.matches())
			throw new IllegalArgumentException(String.valueOf(fql));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : table(db, select.group(2))) {
			if (matches(db, row, select.group(3), me))
				rows.add(row);
		}
		if (select.group(4) != null) {
			String field = select.group(4);
			int order = "DESC".equalsIgnoreCase(select.group(5)) ? -1 : 1;
			rows.sort((a, b) -> order * a.optString(field).compareTo(b.optString(field)));
		}
		JSONArray result = new JSONArray();
		for (JSONObject row : rows) {
			JSONObject out = new JSONObject();
			for (String field : select.group(1).split(",")) {
				if (row.has(field.trim()))
					out.put(field.trim(), row.get(field.trim()));
			}
			result.put(out);
		}
		return result;
	}

	private List<JSONObject> table(JSONObject db, String name) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		// Only the user and friend tables exist in this stub; any other FQL table the real service
		// offers ends as a parser error (601) here.
		if (name.equalsIgnoreCase("user")) {
			JSONArray users = db.getJSONArray("users");
			for (int i = 0; i < users.length(); i++)
				rows.add(users.getJSONObject(i));
		} else if (name.equalsIgnoreCase("friend")) {
			JSONArray pairs = db.getJSONArray("friendships");
			for (int i = 0; i < pairs.length(); i++) {
				String a = pairs.getJSONArray(i).getString(0), b = pairs.getJSONArray(i).getString(1);
				rows.add(new JSONObject().put("uid1", a).put("uid2", b));
				rows.add(new JSONObject().put("uid1", b).put("uid2", a));
			}
		} else {
			throw new IllegalArgumentException("unknown table " + name);
		}
		return rows;
	}

	/** Conditions joined by AND: field=value, field=me(), field in(values) and field in(SELECT …). */
	private boolean matches(JSONObject db, JSONObject row, String where, String me) throws JSONException {
		// Conditions can only be joined by AND, and me() is the only function understood, unlike
		// real FQL, which also takes OR and other functions.
		for (String condition : splitAnd(where)) {
			Matcher in = IN.matcher(condition.trim());
			Matcher equals = EQUALS.matcher(condition.trim());
			List<String> values = new ArrayList<String>();
			String field;
			if (in.matches()) {
				field = in.group(1);
				if (in.group(2).trim().toUpperCase().startsWith("SELECT")) {
					JSONArray inner = query(db, in.group(2), me);
					for (int i = 0; i < inner.length(); i++) {
						JSONObject r = inner.getJSONObject(i);
						values.add(r.getString(r.keys().next()));
					}
				} else {
					for (String value : in.group(2).split(","))
						values.add(literal(value, me));
				}
			} else if (equals.matches()) {
				field = equals.group(1);
				values.add(literal(equals.group(2), me));
			} else {
				throw new IllegalArgumentException(condition);
			}
			if (!values.contains(row.optString(field, null)))
				return false;
		}
		return true;
	}

	private static List<String> splitAnd(String where) {
		List<String> parts = new ArrayList<String>();
		int depth = 0, start = 0;
		for (int i = 0; i < where.length(); i++) {
			char c = where.charAt(i);
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (depth == 0 && where.regionMatches(true, i, " AND ", 0, 5)) {
				parts.add(where.substring(start, i));
				start = i + 5;
			}
		}
		parts.add(where.substring(start));
		return parts;
	}

	private static String literal(String value, String me) {
		String v = value.trim();
		if (v.equalsIgnoreCase("me()"))
			return me;
		return v.startsWith("'") && v.endsWith("'") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
	}

	private static JSONObject graphError(String message, int code) throws JSONException {
		return new JSONObject().put("message", message).put("type", "OAuthException").put("code", code);
	}

	private static JSONObject restError(int code, String message) {
		try {
			return new JSONObject().put("error_code", code).put("error_msg", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<String, String>();
		for (String source : new String[] { query, body }) {
			if (source == null || source.isEmpty())
				continue;
			for (String pair : source.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void replyJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
		reply(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

package com.dravetor.stubs;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Facebook chat, chat.facebook.com:5222 (stubs/settings/hosts points the name at
 * 127.0.0.1): a small XMPP server without TLS that answers from the Facebook server stand-in's data
 * and tokens. It offers SASL X-FACEBOOK-PLATFORM with a fresh nonce per challenge and accepts the
 * response only when api_key is the app id and access_token a live token; after the stream restarts
 * it binds the resource and opens the session, then serves the roster of the token user's friends as
 * -uid@chat.facebook.com, each friend whose online_presence is active or idle with an available
 * presence.
 */
public class ChatServer {
	private static final String DOMAIN = "chat.facebook.com";
	private static ChatServer running;

	private final FacebookServer facebook;

	private ChatServer(FacebookServer facebook) {
		this.facebook = facebook;
	}

	/** Starts the server once for this JVM, beside the Facebook server stand-in whose data it reads. */
	public static synchronized ChatServer start() throws Exception {
		if (running == null) {
			ChatServer server = new ChatServer(FacebookServer.start());
			ServerSocket socket = new ServerSocket(5222, 50, InetAddress.getLoopbackAddress());
			Thread acceptor = new Thread(() -> {
				while (true) {
					try {
						Socket client = socket.accept();
						Thread session = new Thread(() -> server.serve(client), "chat stand-in session");
						session.setDaemon(true);
						session.start();
					} catch (IOException e) {
						return;
					}
				}
			}, "chat stand-in");
			acceptor.setDaemon(true);
			acceptor.start();
			running = server;
		}
		return running;
	}

	/** One parsed stanza: its name, attributes, text and child elements. */
	private static class Element {
		String name;
		String namespace;
		Map<String, String> attributes = new HashMap<String, String>();
		StringBuilder text = new StringBuilder();
		List<Element> children = new ArrayList<Element>();

		Element child(String childName) {
			for (Element child : children) {
				if (child.name.equals(childName))
					return child;
			}
			return null;
		}
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			XMLStreamReader in = XMLInputFactory.newFactory().createXMLStreamReader(socket.getInputStream(), "UTF-8");
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			String user = null;
			String nonce = null;
			String resource = null;
			while (in.hasNext()) {
				int event = in.next();
				if (event == XMLStreamConstants.END_ELEMENT && in.getLocalName().equals("stream"))
					return;
				if (event != XMLStreamConstants.START_ELEMENT)
					continue;
				if (in.getLocalName().equals("stream")) {
					send(out, "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
							+ UUID.randomUUID() + "' from='" + DOMAIN + "' version='1.0'><stream:features>"
							+ (user == null
									? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>X-FACEBOOK-PLATFORM</mechanism></mechanisms>"
									: "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>")
							+ "</stream:features>");
					continue;
				}
				Element stanza = read(in);
				if (stanza.name.equals("auth")) {
					if (!"X-FACEBOOK-PLATFORM".equals(stanza.attributes.get("mechanism"))) {
						send(out, "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><invalid-mechanism/></failure>");
						continue;
					}
					nonce = UUID.randomUUID().toString().replace("-", "");
					String challenge = "version=1&method=auth.xmpp_login&nonce=" + nonce;
					send(out, "<challenge xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
							+ Base64.getEncoder().encodeToString(challenge.getBytes(StandardCharsets.UTF_8)) + "</challenge>");
				} else if (stanza.name.equals("response")) {
					user = verify(stanza.text.toString().trim(), nonce);
					nonce = null;
					send(out, user == null ? "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>"
							: "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
				} else if (stanza.name.equals("iq") && user != null) {
					String id = escape(String.valueOf(stanza.attributes.get("id")));
					Element bind = stanza.child("bind");
					if (bind != null) {
						resource = bind.child("resource") == null ? "fbchat" : bind.child("resource").text.toString();
						send(out, "<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>"
								+ escape(jid(user) + "/" + resource) + "</jid></bind></iq>");
					} else if (stanza.child("query") != null && "jabber:iq:roster".equals(stanza.child("query").namespace)) {
						send(out, roster(user, resource, id));
					} else {
						send(out, "<iq type='result' id='" + id + "'/>");
					}
				}
			}
		} catch (IOException | XMLStreamException | JSONException e) {
			// The client went away or sent what this stand-in does not read: the session ends.
		}
	}

	/** Reads the element the reader stands on, to its end. */
	private static Element read(XMLStreamReader in) throws XMLStreamException {
		Element element = new Element();
		element.name = in.getLocalName();
		element.namespace = in.getNamespaceURI();
		for (int i = 0; i < in.getAttributeCount(); i++)
			element.attributes.put(in.getAttributeLocalName(i), in.getAttributeValue(i));
		while (true) {
			int event = in.next();
			if (event == XMLStreamConstants.START_ELEMENT)
				element.children.add(read(in));
			else if (event == XMLStreamConstants.CHARACTERS)
				element.text.append(in.getText());
			else if (event == XMLStreamConstants.END_ELEMENT)
				return element;
		}
	}

	/**
	 * The user whose token the response carries, when it answers this nonce for this app; else null.
	 * Smack lower-cases the user name, which carries the app id (digits, on Facebook).
	 */
	private String verify(String response, String nonce) throws IOException, JSONException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : new String(Base64.getDecoder().decode(response), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		JSONObject db = facebook.data();
		if (nonce == null || !nonce.equals(fields.get("nonce")) || !"auth.xmpp_login".equals(fields.get("method"))
				|| !db.getString("app_id").equalsIgnoreCase(fields.get("api_key")) || fields.get("call_id") == null || !"1.0".equals(fields.get("v")))
			return null;
		return facebook.userOf(db, fields.get("access_token"));
	}

	/** The available presences of the user's online friends, then the roster itself. */
	private String roster(String user, String resource, String id) throws IOException, JSONException {
		JSONObject db = facebook.data();
		JSONArray pairs = db.getJSONArray("friendships");
		JSONArray users = db.getJSONArray("users");
		StringBuilder presences = new StringBuilder();
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < users.length(); i++) {
			JSONObject friend = users.getJSONObject(i);
			String uid = friend.getString("uid");
			boolean isFriend = false;
			for (int p = 0; p < pairs.length(); p++) {
				JSONArray pair = pairs.getJSONArray(p);
				isFriend |= (pair.getString(0).equals(user) && pair.getString(1).equals(uid))
						|| (pair.getString(1).equals(user) && pair.getString(0).equals(uid));
			}
			if (!isFriend)
				continue;
			items.append("<item jid='").append(jid(uid)).append("' name='").append(escape(friend.optString("name")))
					.append("' subscription='both'><group>Friends</group></item>");
			String presence = friend.optString("online_presence");
			if (presence.equals("active") || presence.equals("idle")) {
				presences.append("<presence from='").append(jid(uid)).append("/fbchat' to='").append(escape(jid(user) + "/" + resource))
						.append("'>").append(presence.equals("idle") ? "<show>away</show>" : "").append("</presence>");
			}
		}
		return presences + "<iq type='result' id='" + id + "'><query xmlns='jabber:iq:roster'>" + items + "</query></iq>";
	}

	private static String jid(String uid) {
		return "-" + uid + "@" + DOMAIN;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	private static void send(Writer out, String xml) throws IOException {
		out.write(xml);
		out.flush();
	}
}

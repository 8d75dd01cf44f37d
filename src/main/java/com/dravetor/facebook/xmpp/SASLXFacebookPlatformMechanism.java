package com.dravetor.facebook.xmpp;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The X-FACEBOOK-PLATFORM mechanism: the user name is the application's api key and the password
 * is the session's access token. The server's challenge "version=1&method=…&nonce=…" is answered
 * with the method and nonce echoed, the token, the api key, a call id and v=1.0.
 */
public class SASLXFacebookPlatformMechanism extends SASLMechanism
{
	public static final String NAME = "X-FACEBOOK-PLATFORM";

	private String _apiKey = "";
	private String _accessToken = "";

	public SASLXFacebookPlatformMechanism(SASLAuthentication saslAuthentication)
	{
		super(saslAuthentication);
	}

	@Override
	public void authenticate(String apiKey, String host, String accessToken) throws IOException, XMPPException
	{
		_apiKey = apiKey;
		_accessToken = accessToken;
		hostname = host;
		// The auth carries no text; the credentials go in the answer to the challenge.
		getSASLAuthentication().send(new AuthMechanism(getName(), ""));
	}

	@Override
	protected String getName()
	{
		return NAME;
	}

	@Override
	public void challengeReceived(String challenge) throws IOException
	{
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : new String(StringUtils.decodeBase64(challenge), "UTF-8").split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), pair.substring(eq + 1));
		}

		String response = "method=" + URLEncoder.encode(String.valueOf(fields.get("method")), "UTF-8")
				+ "&nonce=" + URLEncoder.encode(String.valueOf(fields.get("nonce")), "UTF-8")
				+ "&access_token=" + URLEncoder.encode(_accessToken, "UTF-8")
				+ "&api_key=" + URLEncoder.encode(_apiKey, "UTF-8")
				+ "&call_id=" + System.currentTimeMillis()
				+ "&v=1.0";

		getSASLAuthentication().send(new Response(StringUtils.encodeBase64(response.getBytes("UTF-8"), false)));
	}
}

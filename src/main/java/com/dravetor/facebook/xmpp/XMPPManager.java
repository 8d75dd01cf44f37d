/*
 * Keeps one shared XMPP connection to Facebook chat and answers presence questions from its
 * roster. GetInstance lazily creates the single instance. Initialize must run while a current
 * Session exists, because it logs in with that session's app ID and access token.
 * GetOnlinePresence and GetOnlineFriendsUIDs read only the stored roster. Until a login succeeds,
 * they report Offline and an empty array.
 */
package com.dravetor.facebook.xmpp;

import com.dravetor.facebook.Session;
import com.dravetor.facebook.friends.OnlinePresence;
import com.dravetor.utils.DBLogger;

import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class XMPPManager
{
	private boolean _initialized = false;
	
	private static XMPPManager _instance;
	
	public static XMPPManager GetInstance()
	{
		if(_instance == null)
			_instance = new XMPPManager();
		return _instance;
	}

	public boolean IsInitialized()
	{
		return _initialized;
	}
	
	private XMPPConnection _conn;
	private Roster _roster;
	
	public void Initialize()
	{
		if(!_initialized)
		{
			// The flag is set before connecting so that a repeated call does nothing. Each failure
			// path clears it again so that a later call can retry.
			_initialized=true;
			ConnectionConfiguration config = new ConnectionConfiguration("chat.facebook.com", 5222);
			
			config.setSASLAuthenticationEnabled(true);
			config.setRosterLoadedAtLogin(true);
			config.setReconnectionAllowed(true);
			
			// create connection
			String apiKey = Session.GetCurrentSession().GetFb().getAppId();
		
			// Registers the custom mechanism and places it at index 0 of Smack's preference list,
			// so the login below tries it first.
			SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", SASLXFacebookPlatformMechanism.class);
			SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);

			_conn = new XMPPConnection(config);
			
			try
			{
				_conn.connect();
			}
			catch (XMPPException ex)
			{
				DBLogger.e(Session.GetLogTag(),ex);
				_initialized=false;
				return;
			}
			try
			{
				// _roster is assigned only after login succeeds. A failed login disconnects the
				// already open connection and leaves _roster unchanged.
				_conn.login(apiKey, Session.GetCurrentSession().GetFb().getAccessToken(), Session.GetAppName());
				_roster = _conn.getRoster();
			} 
			catch (XMPPException e)
			{
				DBLogger.e(Session.GetLogTag(),e);
				_conn.disconnect();
				_initialized=false;
			}
		}
	}

	public Roster GetRoster()
	{
		return _roster;
	}
	
	public OnlinePresence GetOnlinePresence(String uid)
	{
		Roster roster = this.GetRoster();
		if(roster == null)
			return OnlinePresence.Offline;

		String userId = "-" + uid + "@chat.facebook.com";
		
		Presence p = roster.getPresence(userId);
		if(p == null)
			return OnlinePresence.Offline;
		else if(p.isAvailable())
		{
			return OnlinePresence.Active;
		}
		else
		{
			return OnlinePresence.Offline;
		}
	}
	
	public String[] GetOnlineFriendsUIDs()
	{
		Roster roster = this.GetRoster();
		if(roster == null)
			return new String[0];

		Object[] entries = roster.getEntries().toArray();
		ArrayList<String> uids = new ArrayList<String>();
		
		for (int i = 0; i < entries.length; i++)
		{
			String userId = ((RosterEntry)entries[i]).getUser();

			if(roster.getPresence(userId).isAvailable())
			{
				// valid user
				// remove the @chat.facebook.com postfix				
				uids.add(userId.replace("@chat.facebook.com", "").replace("-",""));
			}
		}
		
		return uids.toArray(new String[uids.size()]);
	}
}

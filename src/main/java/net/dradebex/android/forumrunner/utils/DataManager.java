/*
 * Process-wide holder for one Data object, persisted as a single serialized string under the key
 * "data" in the default shared preferences. On its first call, getInstance creates the sole
 * instance and loads that string. If the key is absent or deserializing fails, it starts from a
 * fresh Data. Each setter changes one field, then re-serializes and commits the whole object at
 * once. Getters only read the in-memory copy. clearData resets everything to defaults and saves.
 */
package net.dradebex.android.forumrunner.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DataManager
{
	private Context mainApp;
	private static DataManager instanceSingleton;
	
	private Data data;

	public DataManager (Context ctx)
	{
		// Keep the application context rather than the caller's Context.
		this.mainApp = ctx.getApplicationContext();

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mainApp);

	    // With no saved key, the fields start at their Java defaults, plus the initializers in
	    // Data.
	    if (prefs.contains("data"))
	    {
			try
			{
				data = (Data) ObjectSerializer.deserialize(prefs.getString("data", ""));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// If deserializing fails, data stays null and is replaced with defaults; the stored
			// string stays as it was until the next save.
			if (data == null)
				data = new Data();
	    }
	    else
	    	data = new Data();
	}

	
	/**
	 * Only the first caller's context is used; later callers get the same instance, whatever
	 * context they pass.
	 */
	public static DataManager getInstance (Context ctx)
	{
		if (instanceSingleton == null)
			instanceSingleton = new DataManager(ctx);

	    return instanceSingleton;
	}

	/**
	 * If serializing fails, the error is printed and commit still runs with no new value, so the
	 * previous stored string remains. commit writes synchronously.
	 */
	private void save()
	{
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mainApp);
	    SharedPreferences.Editor editor = prefs.edit();
		
		try
		{
			editor.putString("data", ObjectSerializer.serialize(data));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		editor.commit();
	}
	
	/**
	 * Resets every field: logged out, push flags false, favorite maps null.
	 */
	public void clearData ()
	{
		data = new Data();
		
		this.save();
	}
	
	public int getCurrentForumID()
	{
		return data.currentForumID;
	}
	
	/**
	 * Every setter from here on follows this pattern: assign the field, then rewrite the whole
	 * stored object through save.
	 */
	public void setCurrentForumID (int currentForumID)
	{
		data.currentForumID = currentForumID;
		
		this.save();
	}
	
	public String getFrVersion()
	{
		return data.frVersion;
	}
	
	public void setFrVersion (String frVersion)
	{
		data.frVersion = frVersion;
		
		this.save();
	}

	public String getFrPlatform()
	{
		return data.frPlatform;
	}
	
	public void setFrPlatform (String frPlatform)
	{
		data.frPlatform = frPlatform;
		
		this.save();
	}

	public boolean getLoggedIn()
	{
		return data.loggedIn;
	}

	public void setLoggedIn (boolean loggedIn)
	{
		data.loggedIn = loggedIn;
		
		this.save();
	}
	
	public int getAds()
	{
		return data.ads;
	}
	
	public void setAds (int ads)
	{
		data.ads = ads;
		
		this.save();
	}
	
	public boolean getUseCMS()
	{
		return data.useCMS;
	}
	
	public void setUseCMS (boolean useCMS)
	{
		data.useCMS = useCMS;
		
		this.save();
	}
	
	public boolean getAllowRegistration()
	{
		return data.allowRegistration;
	}
	
	public void setAllowRegistration (boolean allowRegistration)
	{
		data.allowRegistration = allowRegistration;
		
		this.save();
	}

	public int getCmsSectionID()
	{
		return data.cmsSectionID;
	}
	
	public void setCmsSectionID (int cmsSectionID)
	{
		data.cmsSectionID = cmsSectionID;
		
		this.save();
	}
	
	public String getUsername()
	{
		return data.username;
	}
	
	public void setUsername (String username)
	{
		data.username = username;
		
		this.save();
	}
	
	public String getSubCount()
	{
		return data.subCount;
	}
	
	public void setSubCount (String subCount)
	{
		data.subCount = subCount;
		
		this.save();
	}
	
	public String getPmCount()
	{
		return data.pmCount;
	}
	
	public void setPmCount (String pmCount)
	{
		data.pmCount = pmCount;
		
		this.save();
	}
	
	public String getMd5Password()
	{
		return data.md5Password;
	}
	
	/**
	 * LoginDialog passes null here to clear a rejected or unparseable login.
	 */
	public void setMd5Password (String md5Password)
	{
		data.md5Password = md5Password;
		
		this.save();
	}

	public String getPtPassword()
	{
		return data.ptPassword;
	}
	
	public void setPtPassword (String ptPassword)
	{
		data.ptPassword = ptPassword;
		
		this.save();
	}
	
	public String getDeviceToken()
	{
		return data.deviceToken;
	}
	
	public void setDeviceToken (String deviceToken)
	{
		data.deviceToken = deviceToken;
		
		this.save();
	}
	
	public boolean getUsingPush()
	{
		return data.usingPush;
	}
	
	public void setUsingPush (boolean usingPush)
	{
		data.usingPush = usingPush;
		
		this.save();
	}
	
	public String getPushUsername()
	{
		return data.pushUsername;
	}
	
	public void setPushUsername (String pushUsername)
	{
		data.pushUsername = pushUsername;
		
		this.save();
	}
	
	public String getPushPassword()
	{
		return data.pushPassword;
	}
	
	public void setPushPassword (String pushPassword)
	{
		data.pushPassword = pushPassword;
		
		this.save();
	}
	
	public boolean getPushVerified()
	{
		return data.pushVerified;
	}
	
	public void setPushVerified (boolean pushVerified)
	{
		data.pushVerified = pushVerified;
		
		this.save();
	}
	
	public String getHeaderColor()
	{
		return data.headerColor;
	}
	
	public void setHeaderColor (String headerColor)
	{
		data.headerColor = headerColor;
		
		this.save();
	}
	
	public String getAdMobPublisherID()
	{
		return data.adMobPublisherID;
	}
	
	public void setAdMobPublisherID (String adMobPublisherID)
	{
		data.adMobPublisherID = adMobPublisherID;
		
		this.save();
	}
}

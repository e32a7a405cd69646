package net.dradebex.android.forumrunner.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Wraps a writable SQLite database with tables for cached forums, saved logins, favorite forums
 * and cookies. The constructor opens it through the nested OpenHelper, which creates the tables
 * and one seed forum row. Any version change drops all tables and rebuilds them. Lookups return
 * HashMaps keyed by column name, and the map is empty when no row matches. Favorites form two
 * levels: parentForumID 0 marks a top-level entry, and adding a child also re-adds its parent at
 * level 0.
 */
public class DataHelper
{
	/**
	 * Changing this number wipes every stored forum, login, favorite and cookie, because onUpgrade
	 * drops all tables.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_NAME = "ForumRunner.db";
	
	private Context context;
	public SQLiteDatabase db;
	
	public DataHelper (Context context)
	{
		this.context = context;

		OpenHelper openHelper = new OpenHelper(this.context);

		this.db = openHelper.getWritableDatabase();
	}
	
	/**
	 * Upserts by remote forumID and returns the local row id. For example, if forumID 5 already
	 * sits at id 3, that row is updated and 3 is returned; otherwise the new insert's row id is
	 * returned, or -1 if the insert fails.
	 */
	public long cacheForum (long forumID, String forumName, String forumURL)
	{
		Cursor cursor = this.db.query("forums", new String[] { "forumID", "id" }, "forumID = ?", new String[] { String.valueOf(forumID) }, null, null, null);
		
		ContentValues newRow = new ContentValues();
		newRow.put("forumName", forumName);
		newRow.put("forumURL", forumURL);
		newRow.put("forumID", forumID);

		long out;
		
		if (cursor.moveToFirst())
		{
			// The update targets the row's local autoincrement id (column 1), not forumID.
			this.db.update("forums", newRow, "id = ?", new String[] { cursor.getString(1) });

			out = cursor.getLong(1);
		}
		else
			out = this.db.insert("forums", null, newRow);

		cursor.close();

		return out;
	}
	
	/**
	 * forumID comes back boxed as a Long (from getLong), so callers must cast it to Long, as
	 * addFavoriteForum does.
	 */
	public HashMap<String, Object> getForumData (int forumID)
	{
		HashMap<String, Object> forumData = new HashMap<String, Object>();

		Cursor cursor = this.db.query("forums", new String[] { "forumName", "forumURL", "forumID" }, "forumId = ?", new String[] { String.valueOf(forumID) }, null, null, null);

		if (cursor.moveToFirst())
		{
			forumData.put("forumName", cursor.getString(0));
			forumData.put("forumURL", cursor.getString(1));
			forumData.put("forumID", cursor.getLong(2));
		}

		cursor.close();
		
		return forumData;
	}
	
	/**
	 * plainText chooses the ptpassword column over the password column; the map is empty when no
	 * login is saved for the forum.
	 */
	public HashMap<String, String> getForumCredentials (int forumID, boolean plainText)
	{
		HashMap<String, String> forumCreds = new HashMap<String, String>();

		Cursor cursor = this.db.query("logins", new String[] { "username", "password", "ptpassword" }, "forumID = ?", new String[] { String.valueOf(forumID) }, null, null, null);

		if (cursor.moveToFirst())
		{
			forumCreds.put("username", cursor.getString(0));
			
			if (plainText)
				forumCreds.put("password", cursor.getString(2));
			else
				forumCreds.put("password", cursor.getString(1));
		}

		cursor.close();
		
		return forumCreds;
	}
	
	public void setForumCredentials (int forumID, String username, String password, String ptPassword)
	{
		// Deleting first leaves a single login row per forum, since this is the only insert into
		// logins here.
		this.clearForumCredentials(forumID);

		ContentValues newRow = new ContentValues();

		newRow.put("forumID", forumID);
		newRow.put("username", username);
		newRow.put("password", password);
		newRow.put("ptPassword", ptPassword);
		
		this.db.insert("logins", null, newRow);
	}
	
	public void clearForumCredentials (int forumID)
	{
		this.db.execSQL("DELETE FROM logins WHERE forumID = ?", new String[] { String.valueOf(forumID) });
	}
	
	/**
	 * Keys are boxed Integers; if one forum appears twice under the same parent, the later row
	 * wins.
	 */
	public HashMap<Number, String> getFavoriteForums (int parentForumID)
	{
		HashMap<Number, String> favs = new HashMap<Number, String>();

		Cursor cursor = this.db.query("favorites", new String[] { "forumID", "forumName" }, "parentForumID = ?", new String[] { String.valueOf(parentForumID) }, null, null, null);
		 
		if (cursor.moveToFirst())
		{
			do
			{
				favs.put(cursor.getInt(0), cursor.getString(1));
			}
			while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return favs;
	}
	
	public void deleteFavoriteForum (int parentForumID, int forumID, boolean deleteSubforums)
	{
		this.db.execSQL("DELETE FROM favorites WHERE parentForumID = ? AND forumID = ?", new String[] { String.valueOf(parentForumID), String.valueOf(forumID) });
		
		// Child entries are removed only when deleting a top-level favorite and deleteSubforums is
		// set.
		if (parentForumID == 0 && deleteSubforums)
			this.db.execSQL("DELETE FROM favorites WHERE parentForumID = ?", new String[] { String.valueOf(forumID) });
	}
	
	/**
	 * Adding forum 12 under parent 4 works like this: delete the (4, 12) row, look up forum 4 in
	 * the forums table, and call addFavoriteForum(0, 4, name, true). That call deletes (0, 4) but
	 * keeps 4's children, then inserts (0, 4), and finally (4, 12) is inserted. The parent must
	 * exist in the forums table, or unboxing the missing forumID throws NullPointerException.
	 */
	public void addFavoriteForum (int parentForumID, int forumID, String forumName, boolean addingToMain)
	{
		// When a forum is added at top level with addingToMain false, its existing children are
		// dropped; with true, they are kept.
		this.deleteFavoriteForum(parentForumID, forumID, !addingToMain);
		
		if (parentForumID > 0)
		{
			HashMap<String, Object> forumInfo = this.getForumData(parentForumID);

			this.addFavoriteForum(0, ((Long) forumInfo.get("forumID")).intValue(), (String)  forumInfo.get("forumName"), true);
		}
		
		ContentValues newRow = new ContentValues();

		newRow.put("forumID", forumID);
		newRow.put("parentForumID", parentForumID);
		newRow.put("forumName", forumName);
		
		this.db.insert("favorites", null, newRow);
	}
	
	private static class OpenHelper extends SQLiteOpenHelper
	{
		OpenHelper (Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}  

		@Override
		public void onCreate (SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE forums (id INTEGER PRIMARY KEY AUTOINCREMENT, forumName VARCHAR, forumURL VARCHAR, forumID INTEGER)");
			db.execSQL("CREATE TABLE favorites (id INTEGER PRIMARY KEY AUTOINCREMENT, parentForumID INTEGER, forumID INTEGER, forumName VARCHAR)");
			db.execSQL("CREATE TABLE cookies (id INTEGER PRIMARY KEY AUTOINCREMENT, version INTEGER, name VARCHAR, value VARCHAR, domain VARCHAR, path VARCHAR, expiry INTEGER)");
			db.execSQL("CREATE TABLE logins (id INTEGER PRIMARY KEY AUTOINCREMENT, forumID INTEGER, username VARCHAR, password VARCHAR, ptpassword VARCHAR)");
			// Seed row so the forum list starts with one entry, forum ID 1.
			db.execSQL("INSERT INTO forums (forumName, forumURL, forumID) VALUES ('Forum Runner Support', 'http://www.app-support.example/community', 1)");
		}

		@Override
		public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Drops every table whatever the old and new versions are, then recreates them empty
			// apart from the seed row.
			db.execSQL("DROP TABLE IF EXISTS forums");
			db.execSQL("DROP TABLE IF EXISTS cookies");
			db.execSQL("DROP TABLE IF EXISTS favorites");
			db.execSQL("DROP TABLE IF EXISTS logins");

			onCreate(db);
		}
	}
}

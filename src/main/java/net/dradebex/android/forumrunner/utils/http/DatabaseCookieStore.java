/*
 * Keeps HTTP cookies as rows of a "cookies" table in the application database, so each client
 * built with this store reads and writes the same persisted set. addCookie first deletes any row
 * with the same name and domain, then inserts the cookie only if it is unexpired and its value is
 * under 4000 characters. getCookies rebuilds BasicClientCookie objects from the rows.
 * getCookieStringForURI does its own domain, path and expiry matching to build a request header
 * string, and clearExpired and clear delete rows.
 */
package net.dradebex.android.forumrunner.utils.http;

import android.content.ContentValues;
import android.database.Cursor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.dradebex.android.forumrunner.ForumRunnerApplication;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Implements HttpClient's CookieStore so a DefaultHttpClient can use it directly; no cookies are
 * cached in memory, so every call queries the table afresh.
 */
public class DatabaseCookieStore implements CookieStore {
	/**
	 * Only its db.db database handle is used, by every method.
	 */
	private volatile ForumRunnerApplication ctx;
	
	public DatabaseCookieStore(ForumRunnerApplication ctx) {
		this.ctx = ctx;
	}
	
	@Override
	public synchronized void addCookie(Cookie cookie) {
		// A null cookie is ignored without error.
		if (cookie != null) {
			// Delete any current cookie with this name and domain
			Cursor cursor = this.ctx.db.db.query("cookies", new String[] { "id" }, "name = ? AND domain = ?", new String[] { cookie.getName(), cookie.getDomain() }, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					
					// The id comes from the table as an int, so it is concatenated straight into
					// the statement.
					this.ctx.db.db.execSQL("DELETE FROM cookies WHERE id = " + id);
				} while (cursor.moveToNext());
			}
			cursor.close();
			
			// The old row is deleted before this check, so adding an expired cookie, or one whose
			// value reaches 4000 characters, works as a removal.
			if (!cookie.isExpired(new Date()) && cookie.getValue().length() < 4000) {
				ContentValues newRow = new ContentValues();
				newRow.put("name", cookie.getName());
				// The version is stored but getCookies never reads it back.
				newRow.put("version", cookie.getVersion());
				newRow.put("domain", cookie.getDomain());
				newRow.put("path", cookie.getPath());
				newRow.put("value", cookie.getValue());
				
				if (cookie.getExpiryDate() == null) {
					// A session cookie has no expiry: it is kept with none
					newRow.putNull("expiry");
				} else {
					// Expiry is stored as epoch milliseconds, the unit that clearExpired and
					// getCookieStringForURI compare against.
					newRow.put("expiry", cookie.getExpiryDate().getTime());
				}
				
				this.ctx.db.db.insert("cookies", null, newRow);
			}
		}
	}
	
	public synchronized void addCookies(Cookie[] cookies) {
		if (cookies != null) {
			for (Cookie cur : cookies) {
				// The lock is reentrant, so calling the synchronized addCookie here does not
				// deadlock.
				this.addCookie(cur);
			}
		}
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		ArrayList<Cookie> cookies = new ArrayList<Cookie>();
		Cursor cursor = this.ctx.db.db.rawQuery("SELECT name, value, domain, path, expiry FROM cookies", null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Rows with over-long values are skipped, matching the limit addCookie enforces.
				if (cursor.getString(1).length() < 4000) {
					BasicClientCookie cookie = new BasicClientCookie(cursor.getString(0), cursor.getString(1));
					cookie.setDomain(cursor.getString(2));
					cookie.setPath(cursor.getString(3));
					// A NULL expiry comes back as a null date, which marks a session cookie.
					cookie.setExpiryDate(cursor.isNull(4) ? null : new Date(cursor.getLong(4)));
					cookies.add(cookie);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return Collections.unmodifiableList(cookies);
	}
	
	/**
	 * Returns "" when nothing matches; for two matches the result looks like "a=1;b=2;". Unlike
	 * the other methods it is not synchronized.
	 */
	public String getCookieStringForURI(URI uri) {
		Cursor cursor = this.ctx.db.db.rawQuery("SELECT name, value, domain, path, expiry FROM cookies", null);
		StringBuffer cookies = new StringBuffer();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// The host is the cookie's domain or lies under it; an expired cookie is not sent
				String host = uri.getHost().toLowerCase(), domain = cursor.getString(2).toLowerCase().replaceFirst("^\\.", "");
				if ((host.equals(domain) || host.endsWith("." + domain)) && uri.getPath().startsWith(cursor.getString(3)) && (cursor.isNull(4) || cursor.getLong(4) > System.currentTimeMillis())) {
					// For host forum.example.com, a stored domain ".example.com" becomes
					// "example.com" and matches via the "." suffix test, and path "/" matches
					// every URI path.
					cookies.append(String.format("%s=%s;", cursor.getString(0), cursor.getString(1)));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return cookies.toString();
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean expired = false;
		if (date != null) {
			// In SQL, NULL < x is not true, so session cookies with no expiry are never removed
			// here.
			Cursor cursor = this.ctx.db.db.rawQuery("SELECT id FROM cookies WHERE expiry < ?", new String[] { String.valueOf(date.getTime()) });
			if (cursor != null && cursor.moveToFirst()) {
				// Returns true as soon as at least one row matched.
				expired = true;
				
				do {
					this.ctx.db.db.execSQL("DELETE FROM cookies WHERE id = " + cursor.getInt(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		return expired;
	}

	@Override
	public synchronized void clear() {
		// Removes every row, including session cookies.
		this.ctx.db.db.execSQL("DELETE FROM cookies");
	}

}

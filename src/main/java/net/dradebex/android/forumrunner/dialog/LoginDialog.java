/*
 * Builds an AlertDialog whose content is fixed when it is constructed. It shows a logout
 * confirmation when DataManager reports a logged-in user, a username/password form with a Register
 * button when not, or a password-only form when forumLogin is true. Login and logout post a form
 * to the forum's /forumrunner/request.php through HttpConnection. A Handler passes the response
 * body to processResponse, which parses the JSON, updates ForumRunnerApplication and DataManager,
 * shows a toast or an error dialog, and broadcasts the outcome. Each request shows a progress
 * dialog first, and processResponse dismisses it before doing anything else.
 */
package net.dradebex.android.forumrunner.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.MessageFormat;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.RegistrationActivity;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.MD5;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONObject;

public class LoginDialog extends AlertDialog
{
	/**
	 * These tell processResponse which branch to run for the response it receives.
	 */
	private static final int MODE_LOGIN = 1;
	private static final int MODE_LOGOUT = 2;

	private Context context;
	/**
	 * Static and reassigned by every constructor, so all instances read whatever value the newest
	 * dialog stored.
	 */
	private static volatile ForumRunnerApplication mainApp;
	private OnLoginListener onLoginListener;
	/**
	 * Set by onLogin and onLogout just before the request and dismissed in processResponse, which
	 * assumes it is already set.
	 */
	private ProgressDialog dialog;
	
	/**
	 * Used only in forumLogin mode; it receives the password exactly as typed, without hashing.
	 */
	public interface OnLoginListener
	{
		public void onLogin (String password);
	}

	/**
	 * Account login or logout dialog; the null listener is never read because forumLogin is false.
	 */
	public LoginDialog (Context context)
	{
		this(context, false, null);
	}

	public LoginDialog (final Context context, boolean forumLogin, final OnLoginListener onLoginListenerIn)
	{
		super(context);

		this.context = context;
		mainApp = (ForumRunnerApplication) context.getApplicationContext();

		if (!forumLogin)
		{
			// Login state is read once here, so the dialog's buttons do not follow later changes
			// to it.
			if (DataManager.getInstance(mainApp).getLoggedIn())
			{
				setMessage(context.getString(R.string.verifylogout));

				setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						onLogout();
					}
				});
			}
			else
			{
				setTitle(R.string.login);
	
				final View loginDialogView = LayoutInflater.from(context).inflate(R.layout.logindialog, null);
	
				setView(loginDialogView);
	
				// This branding option holds a string resource ID (hence the Integer cast) that
				// replaces the username label.
				if (Branding.options.get("FR_LOGIN_USERNAME_FIELD_TITLE") != null)
				{
					((TextView) loginDialogView.findViewById(R.id.username_view)).setText(context.getString((Integer) Branding.options.get("FR_LOGIN_USERNAME_FIELD_TITLE")), TextView.BufferType.NORMAL);
				}
	
				setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.login), new OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						String username = ((EditText) loginDialogView.findViewById(R.id.username_edit)).getText().toString();
						String password = ((EditText) loginDialogView.findViewById(R.id.password_edit)).getText().toString();
						
						onLogin(username, password);
					}
				});
				
				setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.Register), new OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						Context context = ((AlertDialog) dialog).getContext();
						
						// If the server allows it, registration opens in the app; otherwise the
						// forum's web sign-up page opens in the browser.
						if (DataManager.getInstance(mainApp).getAllowRegistration())
						{
							Intent intent = new Intent(context, RegistrationActivity.class);

							context.startActivity(intent);
						}
						else
						{
							String url = (String) mainApp.getForumData().get("forumURL");
	
							// Appends the sign-up path for the detected forum software; for
							// example, a vB forum gives <forumURL>/register.php. If none of the
							// four checks match, the bare forum URL is opened.
							if (mainApp.isVB())
								url = url + "/register.php";
							else if (mainApp.isPHPBB())
								url = url + "/ucp.php?mode=register";
							else if (mainApp.isXEN())
								url = url + "/index.php?register";
							else if (mainApp.isMYBB())
								url = url + "/member.php?action=register";
	
							Uri uri = Uri.parse(url);
	
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	
							// Tags the browser intent with this app's package so the browser can
							// reuse the same window for later links from the app.
							intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
							
							context.startActivity(intent);
						}
					}
				});
			}
		}
		else
		{
			setTitle(R.string.forumpassword);

			final View loginDialogView = LayoutInflater.from(context).inflate(R.layout.logindialog, null);
			setView(loginDialogView);

			setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.login), new OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					String password = ((EditText) loginDialogView.findViewById(R.id.password_edit)).getText().toString();

					// The field is read at click time, so the assignment at the end of the
					// constructor is already in place.
					onLoginListener.onLogin(password);
				}
			});

			((TextView) loginDialogView.findViewById(R.id.username_view)).setVisibility(View.GONE);
			((EditText) loginDialogView.findViewById(R.id.username_edit)).setVisibility(View.GONE);
		}

		// Added in every mode; AlertDialog closes itself on any button press, so nothing else is
		// needed.
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Do Nothing
			}
		});

		this.onLoginListener = onLoginListenerIn;
	}

	private void onLogin (String username, String password)
	{
		// Input that is empty or only whitespace is ignored without a message, and the dialog has
		// already closed.
		if (username.trim().length() == 0 || password.trim().length() == 0)
			return;

		// Only DID_SUCCEED is acted on; for any other message code processResponse is not called,
		// so the progress dialog is not dismissed here.
		final Handler handler = new Handler()
		{
			public void handleMessage(Message message)
			{
				switch (message.what)
				{
					case HttpConnection.DID_SUCCEED:

						processResponse(MODE_LOGIN, (String) message.obj);

					break;
				}
			}
		};

		dialog = ProgressDialog.show(this.context, "", this.context.getString(R.string.loading), true);

		HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);

		// The typed username and the MD5 of the password are saved before the request;
		// processResponse clears both if the server refuses or the reply can't be parsed.
		DataManager.getInstance(mainApp).setUsername(username);
		DataManager.getInstance(mainApp).setMd5Password(MD5.md5(password));

		request.addParam("cmd", "login");
		// Reads back the value stored on the line above.
		request.addParam("username", DataManager.getInstance(mainApp).getUsername());

		// The push username and branding flag ("1" for branded builds, else "0") are sent only
		// when push is on, verified, and a push username exists.
		if (mainApp.usingPush && mainApp.pushVerified && mainApp.pushUsername != null)
		{
			request.addParam("fr_username", mainApp.pushUsername);
			request.addParam("fr_b", (Branding.IS_BRANDED) ? "1" : "0");
		}

		// The typed password is also stored as entered and posted unhashed in the password
		// parameter.
		DataManager.getInstance(mainApp).setPtPassword(password);

		request.addParam("password", password);

		request.post((String) mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	private void onLogout()
	{
		Handler handler = new Handler()
		{
			public void handleMessage(Message message)
			{
				switch (message.what)
				{
					case HttpConnection.DID_SUCCEED:

						processResponse(MODE_LOGOUT, (String) message.obj);

					break;
				}
			}
		};

		dialog = ProgressDialog.show(this.context, "", this.context.getString(R.string.loading), true);

		HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);

		request.addParam("cmd", "logout");
		request.post((String) mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	public void processResponse (int type, String response)
	{
		// Dismissed first, so the spinner goes away on every path, including the catch block.
		dialog.dismiss();

		try
		{
			// Malformed JSON, or any missing required key below, jumps to the catch block.
			JSONObject json = new JSONObject(response);

			if (json.getBoolean("success"))
			{
				boolean sendStateChanged = true;

				switch (type)
				{
					case MODE_LOGIN:

						// The server's spelling of the username replaces the typed one, unless
						// branding sets FR_LOGIN_SKIP_USERNAME_SAVE.
						if (json.getJSONObject("data").has("username") && Branding.options.get("FR_LOGIN_SKIP_USERNAME_SAVE") == null)
							DataManager.getInstance(mainApp).setUsername(json.getJSONObject("data").getString("username"));

						// If the server omits cms or cms_section, the defaults are false and 0.
						boolean useCMS = false;
						int cmsSectionID = 0;

						if (json.getJSONObject("data").has("cms"))
							useCMS = json.getJSONObject("data").getBoolean("cms");

						if (json.getJSONObject("data").has("cms_section"))
							cmsSectionID = json.getJSONObject("data").getInt("cms_section");

						// "p" and "v" must be in data or this throws; "ads" is read from the top
						// level and defaults to 0.
						mainApp.doLogin(json.getJSONObject("data").getString("p"), json.getJSONObject("data").getString("v"), json.optInt("ads", 0), useCMS, cmsSectionID);

						Toast.makeText(mainApp, MessageFormat.format(mainApp.getString(R.string.loggedin), DataManager.getInstance(mainApp).getUsername()), Toast.LENGTH_LONG).show();

					break;

					case MODE_LOGOUT:

						mainApp.doLogout(true);

						Toast.makeText(mainApp, mainApp.getString(R.string.loggedout), Toast.LENGTH_LONG).show();

						// requires_authentication must be present in data. When it is true, the
						// app is sent out of the forum instead of being told the login state
						// changed.
						if (json.getJSONObject("data").getBoolean("requires_authentication"))
						{
							mainApp.sendBroadcast(new Intent(ForumRunnerApplication.B_EXIT_FORUM));

							sendStateChanged = false;
						}

					break;
				}

				// Each success sends exactly one broadcast: exit-forum or login-state-changed.
				if (sendStateChanged)
					mainApp.sendBroadcast(new Intent(ForumRunnerApplication.B_LOGIN_STATE_CHANGED));
			}
			else
			{
				// On a failure the server reports, the credentials saved by onLogin are cleared
				// and the server's message is shown.
				DataManager.getInstance(mainApp).setUsername(null);
				DataManager.getInstance(mainApp).setMd5Password(null);

				new AlertDialog.Builder(this.context)
					.setTitle(R.string.error)
					.setPositiveButton(R.string.ok, null)
					.setMessage(json.getString("message"))
					.show();
			}
		}
		catch (Exception e)
		{
			// On a parse failure, the credentials are cleared the same way and the URL and raw
			// response are reported silently. The user then sees a generic parse error.
			DataManager.getInstance(mainApp).setUsername(null);
			DataManager.getInstance(mainApp).setMd5Password(null);

			ErrorReporter.getInstance().addCustomData("REQUEST_URL", (String) mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
			ErrorReporter.getInstance().addCustomData("BADJSON", response);
			ErrorReporter.getInstance().handleSilentException(e);

			new AlertDialog.Builder(this.context)
				.setTitle(R.string.error)
				.setPositiveButton(R.string.ok, null)
				.setMessage(this.context.getString(R.string.parseerror))
				.show();

			e.printStackTrace();
		}
	}
}

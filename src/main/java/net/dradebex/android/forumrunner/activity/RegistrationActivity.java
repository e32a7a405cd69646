/*
 * Runs the forum sign-up screen through two posts to the forum's request.php, both with
 * cmd=register. On creation it colours the title bar, seeds the birthday with today's date and
 * posts a bare register command. The success reply says whether a birthday is needed and carries
 * the forum rules, and processResponse uses it to set up the form and its buttons. The register
 * button runs onRegister, which checks the fields and posts the full details. The second reply
 * either shows a toast and closes the screen or shows the server's message. The shared request
 * field lets the loading dialog's cancel reach whichever post is in flight.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.MD5;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONObject;

public class RegistrationActivity extends Activity {
    private static volatile ForumRunnerApplication mainApp;
    /**
     * Holds the most recent connection, replaced by each post, so the loading dialog's cancel
     * listener flags the call in flight.
     */
    private HttpConnection request;
    private int birthdayYear;
    private int birthdayMonth;
    private int birthdayDay;
    /**
     * Set from the first server reply; onRegister sends the birthday parameter only when it is
     * true.
     */
    private boolean birthdayRequired;
    /**
     * Dialog ids passed to showDialog and dismissDialog and matched in onCreateDialog.
     */
    final static int DIALOG_DATE = 0;
    final static int DIALOG_LOADING = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object supplies the cookie store, forum URL, header colour and alert
        // helper used throughout.
        this.mainApp = (ForumRunnerApplication) getApplicationContext();

        setContentView(R.layout.registration);

        // Restores the birthday choice after the activity is recreated, for example on rotation.
        if (savedInstanceState != null) {
            birthdayYear = savedInstanceState.getInt("birthdayYear");
            birthdayMonth = savedInstanceState.getInt("birthdayMonth");
            birthdayDay = savedInstanceState.getInt("birthdayDay");
            birthdayRequired = savedInstanceState.getBoolean("birthdayRequired");
        }

        // The stored header colour is a string for Color.parseColor; when none is stored the
        // layout's own background stays.
        String color = DataManager.getInstance(mainApp).getHeaderColor(); 
        if (color != null) {
            ((RelativeLayout) findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
        }

        ((RelativeLayout) findViewById(R.id.title_container)).setVisibility(View.VISIBLE);

        TextView title = (TextView) findViewById(R.id.title_left);

        title.setText(getResources().getString(R.string.registertitle));

        // Only a fresh start seeds the birthday with today's Calendar fields; a restored state
        // keeps the saved values.
        if (savedInstanceState == null) {
            Calendar cal = Calendar.getInstance();
            birthdayYear = cal.get(Calendar.YEAR);
            birthdayMonth = cal.get(Calendar.MONTH);
            birthdayDay = cal.get(Calendar.DAY_OF_MONTH);
        }

        // Runs on every creation, restored or not, so the form setup and birthdayRequired are
        // refreshed from the server each time.
        updatePage();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putInt("birthdayYear", birthdayYear);
        outState.putInt("birthdayMonth", birthdayMonth);
        outState.putInt("birthdayDay", birthdayDay);
        outState.putBoolean("birthdayRequired", birthdayRequired);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // An id not handled below yields null.
        Dialog dialog = null;
        switch( id ){
            case DIALOG_DATE: {
                // Android builds each dialog id once and reuses it, so the picker opens on the
                // date held when it was first shown.
                dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The text shows the picked date as MM/DD/YYYY with a one-based month:
                        // picking 7 May 1990 (monthOfYear 4) gives 05/07/1990, which onRegister
                        // sends unchanged.
                        birthdayYear = year;
                        birthdayMonth = monthOfYear + 1;
                        birthdayDay = dayOfMonth;

                        ((EditText) findViewById(R.id.birthday)).
                        setText( String.format("%02d/%02d/%d", birthdayMonth, birthdayDay, birthdayYear) );
                    }
                }, birthdayYear, birthdayMonth, birthdayDay);
                
                break;
            }
            case DIALOG_LOADING:{
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.loading));
                progress.setOnCancelListener(new Dialog.OnCancelListener() {

                    // Cancelling only sets cancelRequest on the current connection; if no request
                    // exists yet, nothing happens.
                    public void onCancel(DialogInterface dialog) {
                        if (request != null) {
                            request.cancelRequest = true;
                        }
                    }
                });
                dialog = progress;
            }
        }

        return dialog;
    }

    private void updatePage() {
        final Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // dismissDialog throws when the dialog is not being managed, so the call is
                    // wrapped and the reply is still handled.
                    dismissDialog(DIALOG_LOADING);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Only DID_SUCCEED is acted on; any other code just closes the loading dialog and
                // leaves the form unchanged.
                switch (msg.what) {
                    case HttpConnection.DID_SUCCEED:
                    {
                        processResponse((String)msg.obj, false);
                        break;
                    }
                }
            }
        };

        // Uses the application's cookie store so cookies are shared with the app's other requests.
        request = new HttpConnection(myHandler, mainApp.cookieStore);
        request.addParam("cmd", "register");
        // The loading dialog is shown before posting so the handler has a dialog to dismiss when
        // the reply arrives.
        showDialog(DIALOG_LOADING);
        request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
    }

    /**
     * register is false for the first reply, which sets up the form, and true for the reply to the
     * full sign-up post.
     */
    private void processResponse(String response, boolean register) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                if (!register) {
                    final EditText et = ((EditText) findViewById(R.id.birthday));
                    // A missing birthday key counts as false: the field is hidden and email, now
                    // the last field, gets a Done action instead of Next.
                    if (!json.getJSONObject("data").optBoolean("birthday", false)) {
                        et.setVisibility(View.GONE);
                        ((EditText) findViewById(R.id.email)).setImeOptions(EditorInfo.IME_ACTION_DONE);
                        birthdayRequired = false;
                    } else {
                        birthdayRequired = true;
                        ((EditText) findViewById(R.id.email)).setImeOptions(EditorInfo.IME_ACTION_NEXT);

                        et.setVisibility(View.VISIBLE);

                        // Tapping the field and focusing it, for example via Next from email, both
                        // open the date picker.
                        et.setOnClickListener(new View.OnClickListener() {
                            public void onClick (View v) {
                                RegistrationActivity.this.showDialog(DIALOG_DATE);
                            }
                        });

                        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            public void onFocusChange(View view, boolean hasFocus) {
                                if (hasFocus) {
                                    RegistrationActivity.this.showDialog(DIALOG_DATE);
                                }
                            }
                        });
                    }
                    
                    // When the reply has no rules an empty string is passed to ForumRulesActivity.
                    final String rules = json.getJSONObject("data").optString("rules", "");
                    Button bttn = (Button) findViewById(R.id.viewforumrules);
                    bttn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent i = new Intent(v.getContext(), ForumRulesActivity.class);
                            i.putExtra("rules", rules);
                            v.getContext().startActivity(i);
                        }
                    });

                    // The register button gets its listener only here, so it does nothing until
                    // the first reply has succeeded.
                    bttn = (Button) findViewById(R.id.registerbutton);

                    bttn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onRegister();

                        }
                    });

                } else {
                    // When emailverify is absent the verify-your-email message is shown.
                    boolean verifyEmail = json.getJSONObject("data").optBoolean("emailverify", true);
                    Toast.makeText(mainApp,
                            verifyEmail ?
                                    getString(R.string.registeredverify) :
                                    getString(R.string.registerednoverify), Toast.LENGTH_LONG).show();
                    // Closing the screen returns to the previous activity; the toast uses the
                    // application context so it outlives this one.
                    finish(); //close this activity
                }
            } else {
                // A reply with success false shows the server's own message.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.error)
                ).setPositiveButton(R.string.ok, null).setMessage(
                        json.getString("message")
                ).show();
            }
        } catch (Exception e) {
            // Reached on malformed JSON or missing keys such as success, data or message. The URL
            // and raw response are attached to a silent report before the generic parse error is
            // shown.
            ErrorReporter.getInstance().addCustomData("REQUEST_URL", 
                    mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
            ErrorReporter.getInstance().addCustomData("BADJSON", response);
            ErrorReporter.getInstance().handleSilentException(e);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.error)
            ).setPositiveButton(R.string.ok, null).setMessage(
                    getString(R.string.parseerror)
            ).show();
            e.printStackTrace();
        }
    }

    private void onRegister() {

        // Fields are checked in screen order and the first empty one stops the sign-up with an
        // alert naming it.
        String username = ((EditText) findViewById(R.id.username)).getText().toString().trim();
        if (username.length() == 0) {
            mainApp.showAlert(this, getString(R.string.error),
                    MessageFormat.format(getString(R.string.youmustenter), getString(R.string.username)));
            return;
        }

        // Passwords are trimmed, so surrounding spaces are dropped before the match check and
        // before sending.
        String password = ((EditText) findViewById(R.id.password)).getText().toString().trim();
        if (password.length() == 0) {
            mainApp.showAlert(this, getString(R.string.error),
                    MessageFormat.format(getString(R.string.youmustenter), getString(R.string.password)));
            return;
        }

        String confirmpassword = ((EditText) findViewById(R.id.confirmpassword)).getText().toString().trim();
        if (confirmpassword.length() == 0){
            mainApp.showAlert(this, getString(R.string.error),
                    MessageFormat.format(getString(R.string.youmustenter), getString(R.string.confirmpassword)));
            return;
        }

        String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
        if (email.length() == 0){
            mainApp.showAlert(this, getString(R.string.error),
                    MessageFormat.format(getString(R.string.youmustenter), getString(R.string.email)));
            return;
        }

        // The birthday text is neither trimmed nor checked for emptiness.
        String birthday = ((EditText) findViewById(R.id.birthday)).getText().toString();

        // The match check comes after both password fields are known to be non-empty.
        if (!password.equals(confirmpassword)) {
            mainApp.showAlert(this, getString(R.string.error),
                    getString(R.string.passwordsmustmatch));
            return;
        }

        if (!((CheckBox)findViewById(R.id.agreeforumrules)).isChecked()) {
            mainApp.showAlert(this, getString(R.string.error), getString(R.string.youmustagreerules));
            return;
        }

        // Same handling as the first post, except processResponse takes the registration branch.
        final Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    dismissDialog(DIALOG_LOADING);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                switch (msg.what) {
                    case HttpConnection.DID_SUCCEED:
                    {
                        processResponse((String)msg.obj, true);
                        break;
                    }
                }
            }
        };

        // Replaces the earlier connection so a cancel now applies to this post.
        request = new HttpConnection(myHandler, mainApp.cookieStore);
        request.addParam("cmd", "register");
        request.addParam("username", username);
        request.addParam("email", email);

        if (birthdayRequired) {
            request.addParam("birthday", birthday);
        }
        // When isVB is true only an MD5 hash of the password is sent, under a different parameter
        // name.
        if (mainApp.isVB()) {
            request.addParam("password_md5", MD5.md5(password));
        } else {
            request.addParam("password", password);
        }

        // Whole-hour offset plus one during daylight saving: a raw offset of -18000000 ms gives
        // -5, sent as -4 in summer.
        TimeZone tz = TimeZone.getDefault();
        request.addParam("timezone", String.format("%d", tz.getRawOffset()/3600000 +
            (tz.inDaylightTime(new Date()) ? 1 : 0)));

        // Also sends the zone ID, such as Europe/Berlin, alongside the numeric offset.
        request.addParam("timezone_name", tz.getID());

        // The reply reaches myHandler above, which calls processResponse with register true.
        request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
    }

}

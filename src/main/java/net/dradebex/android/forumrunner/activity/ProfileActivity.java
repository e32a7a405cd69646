/*
 * Shows a forum member's profile. On creation it posts a get_profile command to the forum's
 * request.php, and processResponse fills in the avatar, name, post count, join date and an
 * optional trader line, then builds a list of actions. Picking an action opens a thread or post
 * search, the private-message editor, or the ban flow. When isVB() or isMYBB() holds, the ban flow
 * first fetches ban user groups with get_ban_data, then doBan shows a form whose confirmed values
 * are posted as ban_user. All requests share the request field, and each reply goes through
 * processResponse with a type code.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.google.android.imageloader.ImageLoader.BindResult;

import java.io.Serializable;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.data.Search;
import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONObject;

public class ProfileActivity extends Activity {
    /**
     * Ids for showDialog and onCreateDialog; the login dialog is removed before each showing, so a
     * fresh LoginDialog is built every time.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_LOGIN = 2;

    /**
     * Type codes passed to processResponse so one parser can route the reply of each request kind
     * to its own handling.
     */
    private static final int PROFILE_GET_PROFILE = 1;
    private static final int PROFILE_GET_BAN = 2;
    private static final int PROFILE_BAN_USER = 3;

    /**
     * Holds the member's fields and is written to the Bundle in onSaveInstanceState, which is why
     * ProfileItem is Serializable.
     */
    private ProfileItem profile;
    /**
     * Set from getApplicationContext in every onCreate; it supplies the cookie store, the forum
     * URL and the forum-type checks used by every request and list action.
     */
    private static volatile ForumRunnerApplication mainApp;
    /**
     * The most recent HttpConnection; each new request overwrites it, so the loading dialog's
     * cancel only reaches whichever request started last.
     */
    private HttpConnection request;
    private ImageLoader imageLoader = new ImageLoader();
    /**
     * True when the screen was opened from the app menu, in which case Back switches to tab 0
     * instead of leaving the activity.
     */
    private boolean fromMenu;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainApp = (ForumRunnerApplication)this.getApplicationContext();


        // On recreation the saved profile and flag are reused; otherwise the member id comes from
        // the intent, defaulting to -1, which makes doLoad send get_profile without a userid.
        if (savedInstanceState != null) {
            profile = (ProfileItem)savedInstanceState.getSerializable("profile");
            fromMenu = savedInstanceState.getBoolean("fromMenu");

        } else {
            profile = new ProfileItem();
            fromMenu = getIntent().getBooleanExtra("fromMenu", false);
            profile.userID = getIntent().getIntExtra("userID", -1);
        }
        this.setContentView(R.layout.profile);

        // The header colour is optional; when DataManager has one, Color.parseColor turns it into
        // a colour that tints both the title bar and the action bar.
        if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
            ((RelativeLayout)findViewById(R.id.title_container)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
                ((RelativeLayout)findViewById(R.id.actionlayout)).setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
        }
        TextView title;
        ((RelativeLayout)findViewById(R.id.title_container)).setVisibility(View.VISIBLE);
        title = (TextView)findViewById(R.id.title_left);
        title.setText(getResources().getString(R.string.Profile));

            // A restored profile keeps its member but not its rows: it is loaded again
            updatePage(false);
        }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The profile goes into the Bundle as a whole object, and onCreate reads it back with the
        // same key.
        outState.putSerializable("profile", profile);
        outState.putBoolean("fromMenu", fromMenu);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        // With fromMenu set, Back broadcasts B_GOTO_TAB with tab 0 and reports the key as handled,
        // so the default handling that would leave the activity never runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && fromMenu) {
            final Intent i = new Intent(ForumRunnerApplication.B_GOTO_TAB);
            i.putExtra("tab", 0);
            sendBroadcast(i);
            processed = true;
        } else {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_LOADING:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            // Cancelling the loading dialog sets cancelRequest on the current request, and does
            // nothing when no request has started yet.
            progressDialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (request != null) {
                        request.cancelRequest = true;
                    }
                }
            });
            dialog = progressDialog;
            break;

        case DIALOG_LOGIN:
            dialog = new LoginDialog(this);
            break;
        default:
            dialog = null;
        }

        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem tmpMenu;

        // The login item is retitled on every menu preparation, showing logout while DataManager
        // reports a logged-in user and login otherwise.
        tmpMenu = menu.findItem(R.id.login);
        if (tmpMenu != null) {
            if (DataManager.getInstance(mainApp).getLoggedIn()) {
                tmpMenu.setTitle(getString(R.string.logout));
            } else {
                tmpMenu.setTitle(getString(R.string.login));
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.profile, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch (item.getItemId()) {
        case R.id.refresh:
            doRefresh();
            processed = true;
            break;
        case R.id.login:
            // Removing the dialog first discards any cached LoginDialog, so onCreateDialog builds
            // a new one instead of reusing the last instance.
            removeDialog(DIALOG_LOGIN);
            showDialog(DIALOG_LOGIN);
            processed = true;
            break;
        default:
            processed = false;
        }

        return processed;
    }

    private void doRefresh() {
        updatePage(false);
    }

    /**
     * Loads only when restored is false; every call in this class passes false, so both creation
     * and refresh always start a new get_profile request.
     */
    private void updatePage(boolean restored) {
        if (!restored) {
            doLoad();
        }
    }

    /**
     * Shows the loading dialog, then posts cmd=get_profile, adding userid only for a positive id.
     * The handler acts only on DID_SUCCEED, and processResponse later closes the dialog.
     */
    private void doLoad() {
        showDialog(DIALOG_LOADING);
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message m) {
                switch (m.what) {
                case HttpConnection.DID_SUCCEED:
                    processResponse((String)m.obj, PROFILE_GET_PROFILE);
                    break;
                }
            };
        };

        // Each request gets the application's cookie store, so it carries the same cookies as the
        // rest of the app.
        request = new HttpConnection(handler, mainApp.cookieStore);

        request.addParam("cmd", "get_profile");
        if (profile.userID > 0) {
            request.addParam("userid", String.valueOf(profile.userID));
        }
        // forumURL comes from the application's forum data, and every command in this class is
        // posted to the same request.php path under it.
        request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
    }

    /**
     * Fetches the ban user groups. On success the loading dialog is dismissed, with any error from
     * that only printed, before the reply goes to processResponse as PROFILE_GET_BAN, which hands
     * the whole JSON to doBan.
     */
    private void requestBanInformation() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message m) {
                switch (m.what) {
                case HttpConnection.DID_SUCCEED:
                    try {
                        dismissDialog(DIALOG_LOADING);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    processResponse((String)m.obj, PROFILE_GET_BAN);
                    break;
                }
            };
        };

        showDialog(DIALOG_LOADING);
        request = new HttpConnection(handler, mainApp.cookieStore);
        request.addParam("cmd", "get_ban_data");
        request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
    }

    /**
     * Builds and shows the ban form, using the profile's username in its text. json is null when
     * the forum needs no ban groups, and in that case the group spinner is hidden.
     */
    private void doBan(JSONObject json) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.banuser, null);
        ab.setTitle(R.string.banuser);
        ab.setInverseBackgroundForced(true);
        ab.setView(layout);
        ((TextView)layout.findViewById(R.id.banusertext)).setText(MessageFormat.format(getString(R.string.banusertext), profile.username));

        Spinner spinner;
        ArrayAdapter<String> items;

        spinner = (Spinner)layout.findViewById(R.id.banwheretomove);
        final ArrayList<String> choices = new ArrayList<String>();
        final HashMap<String, String> userGroups = new HashMap<String, String>();

        // The group spinner is used only when isVB() or isMYBB() holds and ban data was fetched.
        // data.ban_usergroups maps group id to name, and each pair is kept twice: as a name in the
        // spinner list and as an id-to-name map for the reverse lookup on submit.
        if ((!mainApp.isVB() && !mainApp.isMYBB()) || json == null) {
            spinner.setVisibility(View.GONE);
        } else {
            JSONObject groups;
            try {
                // If ban_usergroups is absent, groups is null and the keys() call throws; the
                // catch below absorbs it and the spinner is shown with no entries. Groups read
                // before any later failure stay in the list.
                groups = json.getJSONObject("data").optJSONObject("ban_usergroups");

                Iterator<?> keys = groups.keys();
                while (keys.hasNext()) {
                    String groupID = (String)keys.next();
                    String groupName = groups.getString(groupID);
                    choices.add(groupName);
                    userGroups.put(groupID, groupName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            items = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, choices.toArray(new String[choices.size()]));

            items.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(items);
            spinner.setVisibility(View.VISIBLE);
        }

        // These duration labels must match the strings that getBanTime compares against; the first
        // entry, never, has no match there and becomes PERMANENT.
        spinner = (Spinner)layout.findViewById(R.id.banliftwhen);

        items = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, new String[] {
                getString(R.string.never),
                getString(R.string.oneday),
                getString(R.string.twodays),
                getString(R.string.threedays),
                getString(R.string.fourdays),
                getString(R.string.fivedays),
                getString(R.string.sixdays),
                getString(R.string.sevendays),
                getString(R.string.eightdays),
                getString(R.string.tendays),
                getString(R.string.twoweeks),
                getString(R.string.threeweeks),
                getString(R.string.onemonth),
                getString(R.string.twomonths),
                getString(R.string.threemonths),
                getString(R.string.fourmonths),
                getString(R.string.fivemonths),
                getString(R.string.sixmonths),
                getString(R.string.oneyear),
                getString(R.string.twoyears)});

        items.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(items);


        // OK opens a second confirmation, built on the ban dialog's context. Only Yes sends
        // ban_user with the user id, the group id when one applies, the period code and the typed
        // reason; No and Cancel send nothing.
        ab.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                new AlertDialog.Builder(((AlertDialog)dialog).getContext())
                .setMessage(getString(R.string.areyousureban))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message m) {
                                switch (m.what) {
                                case HttpConnection.DID_SUCCEED:
                                    processResponse((String)m.obj, PROFILE_BAN_USER);
                                    break;
                                }
                            };
                        };

                        request = new HttpConnection(handler, mainApp.cookieStore);
                        request.addParam("cmd", "ban_user");
                        request.addParam("userid", String.valueOf(profile.userID));

                        // The spinner holds only group names, so the id is recovered by scanning
                        // the map for the first entry whose name equals the selection. If two
                        // groups share a name, whichever the HashMap yields first is sent, and no
                        // usergroupid is added when nothing matches.
                        if (mainApp.isVB() || mainApp.isMYBB()) {
                            Spinner spinner = (Spinner)layout.findViewById(R.id.banwheretomove);
                            String bannedUserGroupValue = (String)spinner.getSelectedItem();

                            Iterator<String> keys = userGroups.keySet().iterator();
                            String key = null;

                            while (keys.hasNext()) {
                                key = keys.next();

                                if (userGroups.get(key).equals(bannedUserGroupValue)) {
                                    request.addParam("usergroupid", String.valueOf(key));
                                    break;
                                }
                            }
                        }

                        // The selected label is turned into a period code; for example, choosing
                        // the twoweeks label sends period D_14.
                        request.addParam("period", getBanTime((String)((Spinner)layout.findViewById(R.id.banliftwhen)).getSelectedItem()));
                        request.addParam("reason",((EditText)layout.findViewById(R.id.banreason)).getText().toString());
                        request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
            }

        });

        ab.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }

        });

        ab.show();
    }

    /**
     * Parses a request.php reply and routes it by type. While the user is logged in, pm_notices
     * and sub_notices are stored as strings in DataManager before success is checked, and each
     * defaults to "0" when absent. A false success shows the server's message in an alert.
     */
    public void processResponse(String response, int type) {
        JSONObject json, obj;
        try {
            json = new JSONObject(response);

            if (DataManager.getInstance(mainApp).getLoggedIn()) {
                DataManager.getInstance(mainApp).setPmCount(String.valueOf(json.optInt("pm_notices", 0)));
                DataManager.getInstance(mainApp).setSubCount(String.valueOf(json.optInt("sub_notices", 0)));
            }

            if (json.getBoolean("success")) {
                // data must exist on a successful reply; getJSONObject throws otherwise, and the
                // failure lands in the catch below as a parse error.
                obj = json.getJSONObject("data");
                switch (type) {
                case PROFILE_GET_PROFILE:
                    profile.avatarURL = obj.optString("avatarurl");
                    profile.username = obj.optString("username");
                    profile.joinDate = obj.optString("joindate");
                    profile.posts = obj.optString("posts");

                    // The trader line is set only when both fields exist; for example, score 12
                    // and percent 100 give "12, 100".
                    if (obj.has("itrader_score") && obj.has("itrader_percent")) {
                        profile.iTrader = obj.getString("itrader_score") + ", " + obj.getString("itrader_percent");
                    }

                    ImageView avatar;
                    avatar = (ImageView)findViewById(R.id.avatar);
                    // Any cookies for the avatar URL are passed to the image loader, and a bad URI
                    // leaves the cookie string null. An immediate ERROR from bind, a later
                    // onImageError, or a reply without avatarurl all show the noavatar image.
                    if (obj.has("avatarurl")) {
                        String cookieString = null;
                        try {
                            cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(obj.getString("avatarurl")));
                        } catch (Exception e) { e.printStackTrace(); }
                        if (imageLoader.bind(avatar, obj.getString("avatarurl"), new ImageLoader.Callback() {

                            @Override
                            public void onImageError(ImageView view, String url,
                                    Throwable error) {
                                view.setImageResource(R.drawable.noavatar);
                            }

                            @Override
                            public void onImageLoaded(ImageView view, String url) {
                                ;
                            }

                        }, cookieString) == BindResult.ERROR) {
                            avatar.setImageResource(R.drawable.noavatar);
                        }
                    } else {
                        avatar.setImageResource(R.drawable.noavatar);
                    }

                    ((TextView)findViewById(R.id.username)).setText(profile.username);
                    ((TextView)findViewById(R.id.posts)).setText(
                            Html.fromHtml(MessageFormat.format(getResources().getString(R.string.posts), profile.posts)));
                    ((TextView)findViewById(R.id.joindate)).setText(
                            Html.fromHtml(MessageFormat.format(getResources().getString(R.string.joindate), profile.joinDate)));

                    // The trader row is hidden unless a trader line has been set on the profile.
                    if (profile.iTrader != null) {
                        ((TextView)findViewById(R.id.itrader)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.itrader)).setText(
                                Html.fromHtml(MessageFormat.format(getResources().getString(R.string.itrader), profile.iTrader)));
                    } else {
                        ((TextView)findViewById(R.id.itrader)).setVisibility(View.GONE);
                    }

                    // Action rows are built as follows: showthreads appears only when isVB, isXEN
                    // or isMYBB holds, and showposts always appears. sendmessage and banuser need
                    // a positive user id and a logged-in user, and banuser also needs data.ban to
                    // be true. For example, a logged-in viewer of user 42 on an isVB forum with
                    // ban true gets four rows.
                    ArrayAdapter<String> adapter;
                    ArrayList<String> items = new ArrayList<String>();

                    if (mainApp.isVB() || mainApp.isXEN() || mainApp.isMYBB()) {
                        items.add(getResources().getString(R.string.showthreads));
                    }
                    items.add(getResources().getString(R.string.showposts));
                    if (profile.userID > 0 && DataManager.getInstance(mainApp).getLoggedIn()) {
                        items.add(getResources().getString(R.string.sendmessage));
                    }

                    if (profile.userID > 0 && DataManager.getInstance(mainApp).getLoggedIn()) {
                        if (obj.optBoolean("ban", false)) {
                            items.add(getResources().getString(R.string.banuser));
                        }
                    }

                    adapter = new ArrayAdapter<String>(this, R.layout.profilerow, items.toArray(new String[items.size()]));
                    ListView list = (ListView)findViewById(R.id.list);
                    list.setAdapter(adapter);
                    // Taps are matched back to actions by the row's label text, so the four labels
                    // must stay distinct from one another.
                    list.setOnItemClickListener(new OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
                            ListView listView = (ListView)parent;
                            // The list's context is this activity, and it is used to start the
                            // follow-up screens.
                            ProfileActivity activity = (ProfileActivity)listView.getContext();
                            String row = (String)listView.getAdapter().getItem(position);

                            // For a thread search, isPHPBB forums use cmd search, while isVB,
                            // isXEN and isMYBB forums use search_finduser with starteronly 1;
                            // other forum types send no cmd. showposts 0 asks for results as
                            // threads.
                            if (row.equals(getResources().getString(R.string.showthreads))) {
                                Intent i = new Intent(activity, ForumBrowserActivity.class);
                                i.putExtra("pageType", ForumBrowserActivity.PAGETYPE_SEARCHRESULTS);
                                Search searchCriteria = new Search();
                                if (mainApp.isPHPBB()) {
                                    searchCriteria.criteria.put("cmd", "search");
                                } else if (mainApp.isVB() || mainApp.isXEN() || mainApp.isMYBB()) {
                                    searchCriteria.criteria.put("cmd", "search_finduser");
                                    searchCriteria.criteria.put("starteronly", "1");
                                }
                                if (profile.userID > 0) {
                                    searchCriteria.criteria.put("userid", String.valueOf(profile.userID));
                                }
                                searchCriteria.criteria.put("showposts", "0");
                                i.putExtra("searchCriteria", searchCriteria);
                                i.putExtra("forumName", MessageFormat.format(getResources().getString(R.string.allthreadsstartedby), profile.username));
                                activity.startActivity(i);
                            } else if (row.equals(getResources().getString(R.string.showposts))) {
                                Intent i = new Intent(activity, ForumBrowserActivity.class);
                                i.putExtra("pageType", ForumBrowserActivity.PAGETYPE_SEARCHRESULTS);
                                Search searchCriteria = new Search();
                                if (mainApp.isPHPBB()) {
                                    searchCriteria.criteria.put("cmd", "search");
                                } else if (mainApp.isVB() || mainApp.isXEN() || mainApp.isMYBB()) {
                                    searchCriteria.criteria.put("cmd", "search_finduser");
                                    searchCriteria.criteria.put("starteronly", "0");
                                }
                                if (profile.userID > 0) {
                                    searchCriteria.criteria.put("userid", String.valueOf(profile.userID));
                                }
                                searchCriteria.criteria.put("showposts", "1");
                                i.putExtra("searchCriteria", searchCriteria);
                                i.putExtra("forumName", MessageFormat.format(getResources().getString(R.string.allpostsby), profile.username));
                                activity.startActivity(i);
                            } else if (row.equals(getResources().getString(R.string.sendmessage))) {
                                // The private-message editor opens with the member's username as
                                // the recipient.
                                Intent i = new Intent(activity, EditorActivity.class);
                                i.putExtra("editorType", EditorActivity.TYPE_PM);
                                i.putExtra("recipients", profile.username);
                                activity.startActivity(i);
                            } else if (row.equals(getResources().getString(R.string.banuser))) {
                                // isVB and isMYBB forums fetch the ban groups first; other forums
                                // go straight to a form without the group spinner.
                                if (mainApp.isVB() || mainApp.isMYBB()) {
                                    requestBanInformation();
                                } else {
                                    doBan(null);
                                }
                            }
                        }

                    });
                    break;
                // The ban-data reply is passed whole, because doBan reads data.ban_usergroups
                // itself.
                case PROFILE_GET_BAN:
                    doBan(json);
                    break;
                // A successful ban needs no further screen update; the shared dismiss below closes
                // any loading dialog.
                case PROFILE_BAN_USER:

                    break;
                }
            } else {
                new AlertDialog.Builder(ProfileActivity.this)
                .setTitle(getString(R.string.error)).setPositiveButton(R.string.ok, null)
                .setMessage(json.getString("message")).show();
            }
        } catch (Exception e) {
            // Any exception in parsing or display is reported silently along with the request URL
            // and the raw reply body, then shown to the user as a parse error.
            ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
            ErrorReporter.getInstance().addCustomData("BADJSON", response);
            ErrorReporter.getInstance().handleSilentException(e);
            new AlertDialog.Builder(ProfileActivity.this)
            .setTitle(getString(R.string.error)).setPositiveButton(R.string.ok, null)
            .setMessage(getString(R.string.parseerror)).show();
            e.printStackTrace();
        }
        try {
            // Runs after every reply type and outcome; a failure from dismissing the dialog is
            // only printed.
            dismissDialog(DIALOG_LOADING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

        // Maps the selected ban duration label to the server's period code
        private String getBanTime(String banTime) {
                // Any label with no match, including never, falls back to PERMANENT. Codes use a
                // D_, M_ or Y_ prefix followed by a count; for example, threeweeks gives D_21 and
                // oneyear gives Y_1.
                String period = "PERMANENT";

                if (banTime.equals(getString(R.string.oneday))) {
                        period = "D_1";
                } else if (banTime.equals(getString(R.string.twodays))) {
                        period = "D_2";
                } else if (banTime.equals(getString(R.string.threedays))) {
                        period = "D_3";
                } else if (banTime.equals(getString(R.string.fourdays))) {
                        period = "D_4";
                } else if (banTime.equals(getString(R.string.fivedays))) {
                        period = "D_5";
                } else if (banTime.equals(getString(R.string.sixdays))) {
                        period = "D_6";
                } else if (banTime.equals(getString(R.string.sevendays))) {
                        period = "D_7";
                } else if (banTime.equals(getString(R.string.eightdays))) {
                        period = "D_8";
                } else if (banTime.equals(getString(R.string.tendays))) {
                        period = "D_10";
                } else if (banTime.equals(getString(R.string.twoweeks))) {
                        period = "D_14";
                } else if (banTime.equals(getString(R.string.threeweeks))) {
                        period = "D_21";
                } else if (banTime.equals(getString(R.string.onemonth))) {
                        period = "M_1";
                } else if (banTime.equals(getString(R.string.twomonths))) {
                        period = "M_2";
                } else if (banTime.equals(getString(R.string.threemonths))) {
                        period = "M_3";
                } else if (banTime.equals(getString(R.string.fourmonths))) {
                        period = "M_4";
                } else if (banTime.equals(getString(R.string.fivemonths))) {
                        period = "M_5";
                } else if (banTime.equals(getString(R.string.sixmonths))) {
                        period = "M_6";
                } else if (banTime.equals(getString(R.string.oneyear))) {
                        period = "Y_1";
                } else if (banTime.equals(getString(R.string.twoyears))) {
                        period = "Y_2";
                }

                return period;
        }

        /**
         * Holds the member's fields so the activity's state survives recreation through the
         * Bundle. The strings stay null until a get_profile reply fills them, and userID is -1
         * when the intent carried no id.
         */
        public static class ProfileItem implements Serializable {
            private static final long serialVersionUID = 1771721L;

            public String username;
            public String joinDate;
            public String posts;
            public String avatarURL;
            public String iTrader;
            public int userID;
        }
}

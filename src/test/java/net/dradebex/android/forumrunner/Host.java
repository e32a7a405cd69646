package net.dradebex.android.forumrunner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.internal.view.menu.ContextMenuBuilder;

import net.dradebex.android.forumrunner.shadows.ShadowSearchDialog;
import net.dradebex.android.forumrunner.utils.http.ConnectionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host the app runs in here: it starts activities as Android would (following the intents the
 * app starts and the activities it finishes), waits for the forum's replies, shows the screen as
 * text and taps what a person would tap, by its text.
 */
public class Host {
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** Intents that nothing in the app answers (a browser, the radio stream, the file picker). */
	public final List<Intent> outside = new ArrayList<Intent>();
	private int toastsSeen = 0, outsideSeen = 0;
	/** The activity waiting for the file picker's answer, and its request code. */
	private Activity picking;
	private int pickRequest;
	/** The options menu the Menu key opened, until the next tap. */
	private Menu menuOpen;
	/** Who started each activity, and the request code it asked a result for (-1 for none). */
	private final Map<Activity, Activity> callers = new HashMap<Activity, Activity>();
	private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();

	public <T extends Activity> T start(Class<T> activity, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause();
		}
		stack.add(controller);
		controller.setup();
		settle();
		return controller.get();
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** The activity whose views are showing: the current tab's, inside a tab activity. */
	public Activity showing() {
		Activity top = top();
		if (top instanceof ActivityGroup && ((ActivityGroup) top).getLocalActivityManager().getCurrentActivity() != null) {
			return ((ActivityGroup) top).getLocalActivityManager().getCurrentActivity();
		}
		return top;
	}

	/** Runs the main looper until no connection is queued or running and no message waits (at most 15 s), then follows started and finished activities. */
	@SuppressWarnings("unchecked")
	public void settle() {
		long deadline = System.currentTimeMillis() + 15000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while ((ConnectionManager.getInstance().isBusy() || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < deadline);

		while (!stack.isEmpty() && top().isFinishing()) {
			ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
			done.pause().destroy();
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).resume();
			}
			Activity caller = callers.remove(done.get());
			if (caller != null && requestCodes.get(done.get()) >= 0) {
				shadowOf(caller).callOnActivityResult(requestCodes.get(done.get()), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
				settle();
			}
		}
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			ShadowActivity.IntentForResult forResult = stack.isEmpty() ? null : shadowOf(showing()).peekNextStartedActivityForResult();
			if (forResult != null && forResult.intent.filterEquals(next)) {
				shadowOf(showing()).getNextStartedActivityForResult();
			} else {
				forResult = null;
			}
			Activity caller = stack.isEmpty() ? null : showing();
			String answers = next.getComponent() != null ? next.getComponent().getClassName() : answering(next, PackageManager.MATCH_DEFAULT_ONLY);
			if (answers == null) {
				outside.add(next);
				if (forResult != null) {
					picking = caller;
					pickRequest = forResult.requestCode;
				}
				continue;
			}
			try {
				Activity started = start((Class<? extends Activity>) Class.forName(answers), next);
				callers.put(started, caller);
				requestCodes.put(started, forResult != null ? forResult.requestCode : -1);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The app's activity that answers an intent without a class, as Android finds it in the manifest; null for none. */
	private static String answering(Intent intent, int flags) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, flags);
		return info != null ? info.activityInfo.name : null;
	}

	/**
	 * Taps the list row, button, dialog button, options-menu item or view shown as "[name]" that shows this text;
	 * "row>item" long-presses the list row that shows the text before '>' and picks the context-menu item after it;
	 * "field=value" types into the EditText with that id (the first visible one for "=value"); "file=path" answers
	 * the file picker and "search=words" the search dialog; "Back" presses the back key.
	 */
	public void tap(String text) {
		toastsSeen = ShadowToast.shownToastCount();
		outsideSeen = outside.size();
		if (text.equals("Back")) {
			back();
			return;
		}
		if (text.equals("Menu")) {
			menuOpen = optionsMenu();
			return;
		}
		Menu open = menuOpen;
		menuOpen = null;
		if (pickMenuItem(open, text)) {
			return;
		}
		if (!text.startsWith("[") && text.contains("=")) {
			String field = text.substring(0, text.indexOf('=')), value = text.substring(text.indexOf('=') + 1);
			if (field.equals("file") && picking != null) {
				shadowOf(picking).callOnActivityResult(pickRequest, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(value))));
				picking = null;
				settle();
				return;
			}
			if (field.equals("search") && ShadowSearchDialog.appData != null) {
				// What Android's search dialog sends: the query and the app data, to the activity the manifest declares for search.
				Intent search = new Intent(Intent.ACTION_SEARCH);
				search.setClassName(RuntimeEnvironment.getApplication(), answering(search, 0));
				showing().startActivity(search.putExtra(SearchManager.QUERY, value).putExtra(SearchManager.APP_DATA, ShadowSearchDialog.appData));
				ShadowSearchDialog.appData = null;
				settle();
				return;
			}
			View root = dialogShowing() != null ? dialogShowing().getWindow().getDecorView() : showing().getWindow().getDecorView();
			int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(field, "id", RuntimeEnvironment.getApplication().getPackageName());
			((EditText) (id != 0 ? root.findViewById(id) : firstEditText(root))).setText(value);
			return;
		}
		Dialog dialog = dialogShowing();
		if (dialog != null) {
			if (dialog instanceof AlertDialog) {
				for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
					Button b = ((AlertDialog) dialog).getButton(which);
					if (b != null && b.getVisibility() == View.VISIBLE && text.contentEquals(b.getText())) {
						b.performClick();
						settle();
						return;
					}
				}
				ListView items = ((AlertDialog) dialog).getListView();
				if (items != null && clickRow(items, text, null)) {
					settle();
					return;
				}
			}
			if (clickView(dialog.getWindow().getDecorView(), text)) {
				settle();
				return;
			}
		}
		if (!text.startsWith("[") && text.contains(">")) {
			if (clickRow(showing().getWindow().getDecorView(), text.substring(0, text.lastIndexOf('>')), text.substring(text.lastIndexOf('>') + 1))) {
				settle();
				return;
			}
		} else if (clickView(top().getWindow().getDecorView(), text) || clickRow(showing().getWindow().getDecorView(), text, null)) {
			settle();
			return;
		}
		if (pickMenuItem(optionsMenu(), text)) {
			return;
		}
		throw new AssertionError("Nothing to tap called \"" + text + "\" on this screen:\n" + screen());
	}

	/** The options menu as the Menu key opens it; null where the activity shows none. */
	private Menu optionsMenu() {
		Menu menu = new PopupMenu(top(), top().getWindow().getDecorView()).getMenu();
		return top().onCreateOptionsMenu(menu) && top().onPrepareOptionsMenu(menu) ? menu : null;
	}

	private boolean pickMenuItem(Menu menu, String title) {
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
				top().onOptionsItemSelected(menu.getItem(i));
				settle();
				return true;
			}
		}
		return false;
	}

	/** Picks a context-menu item (by its id) for a row of the showing activity's list. */
	public void contextTap(final int position, int itemId) {
		final ListView list = (ListView) showing().findViewById(R.id.list);
		showing().onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list, position, position);
			}
		});
		settle();
	}

	/** Presses and releases the back key, as a touch screen hands it to the activity (no view has the focus). */
	public void back() {
		KeyEvent.DispatcherState state = top().getWindow().getDecorView().getKeyDispatcherState();
		new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(top(), state, top());
		new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(top(), state, top());
		settle();
	}

	public Dialog dialogShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The screen as text: title and views in order, list rows, the dialog showing, and the toast the last tap brought. */
	public String screen() {
		StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + (showing() != top() ? " / " + showing().getClass().getSimpleName() : "") + "\n");
		describe(top().getWindow().getDecorView(), out, "");
		Dialog dialog = dialogShowing();
		if (dialog != null) {
			out.append("[dialog]\n");
			if (dialog instanceof AlertDialog) {
				CharSequence title = shadowOf((AlertDialog) dialog).getTitle(), message = shadowOf((AlertDialog) dialog).getMessage();
				if (title != null && title.length() > 0) out.append("  ").append(title).append('\n');
				if (message != null && message.length() > 0) out.append("  ").append(message).append('\n');
				if (((AlertDialog) dialog).getListView() != null) {
					for (CharSequence item : shadowOf((AlertDialog) dialog).getItems()) out.append("  - ").append(item).append('\n');
				}
			}
			describe(dialog.getWindow().getDecorView(), out, "  ");
		}
		if (menuOpen != null) {
			out.append("[menu]\n");
			for (int i = 0; i < menuOpen.size(); i++) if (menuOpen.getItem(i).isVisible()) out.append("  (").append(menuOpen.getItem(i).getTitle()).append(")\n");
		}
		for (Intent opened : outside.subList(outsideSeen, outside.size())) {
			out.append("[opens] ").append(opened.getAction()).append(' ').append(opened.getData() != null ? opened.getDataString() : opened.getType()).append('\n');
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return out.toString();
	}

	/** The text of a list's rows, one line each. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			StringBuilder row = new StringBuilder();
			describe(adapter.getView(i, null, list), row, "");
			rows.add(row.toString().trim().replace("\n", " | "));
		}
		return rows;
	}

	/** Each view as its text; a clickable view without text, and an image with its address in its tag, as "[address or id name]". */
	private static void describe(View view, StringBuilder out, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ListView) {
			for (String row : rows((ListView) view)) out.append(indent).append("- ").append(row).append('\n');
			return;
		}
		int before = out.length();
		if (view instanceof EditText && view.hasOnClickListeners() && ((EditText) view).length() == 0) {
			// a field that is tapped, not typed into: shown by its id below
		} else if (view instanceof EditText) {
			out.append(indent).append('[').append(((EditText) view).getText()).append("]\n");
		} else if (view instanceof Button) {
			out.append(indent).append("(").append(((Button) view).getText()).append(")\n");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(indent).append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out, indent);
		}
		if (out.length() == before && (view.getTag() instanceof String || (view.hasOnClickListeners() && view.getId() != View.NO_ID))) {
			out.append(indent).append('[').append(view.getTag() instanceof String ? view.getTag() : view.getResources().getResourceEntryName(view.getId())).append("]\n");
		}
	}

	private static View firstEditText(View view) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof EditText) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = firstEditText(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** Clicks the list row that shows this text (or the view in it), or, with a context-menu item's title, long-presses the row and picks that item. */
	private boolean clickRow(View view, String text, String menuItem) {
		if (view.getVisibility() != View.VISIBLE) return false;
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			Adapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View rowView = adapter.getView(i, null, list);
				StringBuilder row = new StringBuilder();
				describe(rowView, row, "");
				if (menuItem == null && clickView(rowView, text)) {
					return true;
				}
				if (row.toString().contains(text)) {
					if (menuItem != null) {
						return longPress(list, rowView, i, menuItem);
					}
					list.performItemClick(rowView, i + list.getHeaderViewsCount(), adapter.getItemId(i));
					return true;
				}
			}
			return false;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (clickRow(((ViewGroup) view).getChildAt(i), text, menuItem)) return true;
		}
		return false;
	}

	/** Builds the context menu of a list row as Android does on a long press, and picks the visible item with this title. */
	private boolean longPress(ListView list, View rowView, int row, String title) {
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(rowView, row + list.getHeaderViewsCount(), list.getAdapter().getItemId(row));
		ContextMenuBuilder menu = new ContextMenuBuilder(showing());
		menu.setCurrentMenuInfo(info);
		showing().onCreateContextMenu(menu, list, info);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible() && title.contentEquals(menu.getItem(i).getTitle())) {
				showing().onContextItemSelected(menu.getItem(i));
				return true;
			}
		}
		return false;
	}

	private static boolean clickView(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return false;
		if (view instanceof Button || view.hasOnClickListeners()) {
			StringBuilder shown = new StringBuilder();
			describe(view, shown, "");
			if (shown.toString().trim().replaceAll("^\\((.*)\\)$", "$1").equals(text)) {
				view.performClick();
				return true;
			}
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (clickView(((ViewGroup) view).getChildAt(i), text)) return true;
		}
		return false;
	}
}

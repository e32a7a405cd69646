/*
 * Builds an AlertDialog with a number field hinted "1 - numPages". OK parses the trimmed text and
 * hands it to the listener, and Cancel only closes.
 */
package net.dradebex.android.forumrunner.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import net.dradebex.android.forumrunner.R;

/** Asks for a page number between 1 and numPages. */
public class PagerDialog extends AlertDialog
{
	public interface OnChangePageListener
	{
		public void changePage (int page);
	}

	public PagerDialog (Context context, int numPages, final OnChangePageListener listener)
	{
		super(context);

		final EditText page = new EditText(context);
		// TYPE_CLASS_NUMBER without the signed flag keeps a minus sign off the keyboard.
		page.setInputType(InputType.TYPE_CLASS_NUMBER);
		page.setHint("1 - " + numPages);

		setTitle(R.string.pager_title);
		setView(page);

		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				try
				{
					// The number is passed on as typed, so with numPages 5 an entry of 0 or 9
					// still reaches changePage; empty text throws NumberFormatException and is
					// skipped.
					listener.changePage(Integer.parseInt(page.getText().toString().trim()));
				}
				catch (NumberFormatException e)
				{
					// Not a number: stay on this page
				}
			}
		});

		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
	}
}

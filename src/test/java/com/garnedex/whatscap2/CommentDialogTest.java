/*
 * Opens the comment dialog of a photo row on the home list and waits for its two comments. It logs
 * in by tapping the comment box while logged out, posts a comment, and checks that the list
 * reloads with the new comment last.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The comments of a photo, opened from its row: read them, log in with Facebook, post one. */
@RunWith(RobolectricTestRunner.class)
public class CommentDialogTest extends JavaJobBase {
	static String comment(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvComment)).getText().toString();
	}

	@Test
	public void readLogInAndPost() {
		MainActivity main = home();
		View row = row(main, "貓：你講咩？"); // photo 2, two comments
		click(row, R.id.btnMore);
		click(row, R.id.txtComment);
		// The dialog belongs to the DialogFragment added under the tag CommentDialog; its list
		// fills only once the server's comments arrive.
		Dialog d = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CommentDialog")).getDialog();
		ListView list = d.findViewById(R.id.lvComments);
		until("the comments", () -> list.isShown() && list.getCount() == 2);
		assertEquals("好正！", comment(list, 0));

		d.findViewById(R.id.etComment).performClick(); // logged out: Facebook login, then social connect
		until("the login", () -> social().isLogin());
		((EditText) d.findViewById(R.id.etComment)).setText("我都覺得");
		d.findViewById(R.id.btnSend).performClick();
		AlertDialog answer = dialog(main);
		assertEquals("已發佈留言", message(answer));
		answer.cancel();
		// Cancelling the confirmation leads to a reload, after which the new comment is expected
		// third, at index 2.
		until("the list again", () -> list.isShown() && list.getCount() == 3);
		assertEquals("我都覺得", comment(list, 2));
	}
}

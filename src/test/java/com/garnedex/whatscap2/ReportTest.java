/*
 * Tests reporting photo 2 from its row in the home feed. Setup opens the row's more menu, taps its
 * report link and takes the ReportActivity that starts. Each test then chooses a reason and checks
 * two things: the dialog message, and the reason the stub server stored. reported() reads only the
 * first stored report, so each test sends exactly one.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.JavaServerState;

/** Reporting a photo from its row: a given reason, or the user's own text. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest extends JavaJobBase {
	ReportActivity report;

	@Before
	public void start() throws Exception {
		MainActivity main = home();
		View row = row(main, "貓：你講咩？"); // photo 2
		click(row, R.id.btnMore);
		click(row, R.id.txtReport);
		report = next(main, ReportActivity.class);
	}

	/**
	 * Fails rather than returning empty when the server holds no report, because get(0) needs at
	 * least one.
	 */
	String reported() {
		return JavaServerState.photoReports(server).get(0).get("reason").getAsString();
	}

	@Test
	public void reportAReason() {
		report.findViewById(R.id.btnNotMatch).performClick();
		AlertDialog answer = dialog(report);
		assertEquals(report.getString(R.string.success_report), message(answer));
		assertEquals(report.getString(R.string.report_not_match), reported());
		press(answer, AlertDialog.BUTTON_NEGATIVE);
		// The negative button of the success dialog is what ends the report screen.
		assertTrue(report.isFinishing());
	}

	@Test
	public void reportOwnTextWithSpacesAndPercent() {
		report.findViewById(R.id.btnOther).performClick();
		ReportOtherActivity other = next(report, ReportOtherActivity.class);
		((EditText) other.findViewById(R.id.edtOther)).setText("版權 100% 不是我的");
		other.findViewById(R.id.btnReport).performClick();
		assertEquals(other.getString(R.string.success_report), message(dialog(other)));
		// The typed text reaches the server unchanged, so spaces and the percent sign must survive
		// the request's encoding.
		assertEquals("版權 100% 不是我的", reported());
	}
}

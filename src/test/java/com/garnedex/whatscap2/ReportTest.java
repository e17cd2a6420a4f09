package com.garnedex.whatscap2;

import static com.garnedex.whatscap2.JavaAppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.JavaServerState;
import stubserver.StubServer;

/** Reporting a photo from its row: a given reason, or the user's own text. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	StubServer server;
	ReportActivity report;

	@Before
	public void start() throws Exception {
		server = server();
		MainActivity main = startMain();
		View row = row(main, "貓：你講咩？"); // photo 2
		click(row, R.id.btnMore);
		click(row, R.id.txtReport);
		report = next(main, ReportActivity.class);
	}

	@After
	public void stop() {
		server.stop();
	}

	static String reported(StubServer server) {
		return JavaServerState.photoReports(server).get(0).get("reason").getAsString();
	}

	@Test
	public void reportAReason() {
		report.findViewById(R.id.btnNotMatch).performClick();
		waitUntil("the answer", () -> alert() != null);
		assertEquals(report.getString(R.string.success_report), shadowOf(alert()).getMessage().toString());
		assertEquals(report.getString(R.string.report_not_match), reported(server));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(report.isFinishing());
	}

	@Test
	public void reportOwnTextWithSpacesAndPercent() {
		report.findViewById(R.id.btnOther).performClick();
		ReportOtherActivity other = next(report, ReportOtherActivity.class);
		((EditText) other.findViewById(R.id.edtOther)).setText("版權 100% 不是我的");
		other.findViewById(R.id.btnReport).performClick();
		waitUntil("the answer", () -> alert() != null);
		assertEquals(other.getString(R.string.success_report), shadowOf(alert()).getMessage().toString());
		assertEquals("版權 100% 不是我的", reported(server));
	}
}

/*
 * Drives the checkET and checkReceipt form screens under Robolectric against the TicketSite server
 * that SiteTest starts, typing with fill and pressing the check button with submit. A successful
 * check shows as the Intent the form starts, whose extras carry the parsed ticket. A refused or
 * rejected submit starts nothing, so submit returns null and the test reads the error line or the
 * latest toast instead. The no-network test clears the shadow ConnectivityManager's active
 * network, so the forms must show their dialog before any request is sent.
 */
package com.tallevia.et;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The two checks against the ticket site replacement. */
@RunWith(RobolectricTestRunner.class)
public class CheckTest extends SiteTest {

	@Test
	public void eTicketCheckOpensTheTicketWithBothSegments() {
		// checkedTicket types the code in lower case, so passing here also shows the code check
		// ignores case; the two segments come back flattened into keys suffixed 1 and 2, with sum
		// holding their count.
		Bundle ticket = checkedTicket().getExtras();
		assertEquals("张三", ticket.getString("name"));
		assertEquals("110101198001011234", ticket.getString("id"));
		assertEquals("7812345678901", ticket.getString("tknb"));
		assertEquals("1234567890", ticket.getString("receipt"));
		assertEquals("1280.00", ticket.getString("price"));
		assertEquals("中国国际航空公司", ticket.getString("airline"));
		assertEquals("CN50.00 YQ110.00", ticket.getString("tax"));
		assertEquals("不得签转", ticket.getString("er"));
		assertEquals("1440.00", ticket.getString("total"));
		assertEquals("20.00", ticket.getString("insure"));
		assertEquals(2, ticket.getInt("sum"));
		assertEquals("CA 1501", ticket.getString("flight1"));
		assertEquals("上海", ticket.getString("orgcity2"));
		assertEquals("北京", ticket.getString("descity2"));
		assertEquals("2026-12-25 18:30", ticket.getString("datetime2"));
		assertEquals("Y", ticket.getString("class2"));
		assertEquals("OPEN FOR USE", ticket.getString("csta2"));
		// display_from records which screen produced the ticket; a record reopened from the list
		// carries history instead, as RecordTest shows.
		assertEquals("checkET", ticket.getString("display_from"));
	}

	@Test
	public void wrongCodeShowsErrorAndLoadsANewPicture() {
		checkET form = Robolectric.buildActivity(checkET.class).setup().get();
		ImageView picture = (ImageView) form.findViewById(R.id.imageview);
		Object first = picture.getDrawable();
		fill(form, R.id.etNo, "7812345678901");
		fill(form, R.id.passengerName, "张三");
		// Four characters pass the form's own length check, so the request reaches the server,
		// which draws codes only from letters and digits and so answers its refusal page.
		fill(form, R.id.rand, "!!!!");
		assertNull(submit(form));
		TextView error = (TextView) form.findViewById(R.id.res_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("错误", error.getText().toString());
		// A refusal makes the form load a new picture; the server removes a session's code on its
		// first check, so the old picture's code could not be tried again.
		assertNotSame(first, picture.getDrawable());
	}

	@Test
	public void badFormsGetTheirToastAndPostNothing() {
		checkET form = Robolectric.buildActivity(checkET.class).setup().get();
		// Twelve digits, one short of the 13 the form requires, so the number toast appears and
		// nothing is posted.
		fill(form, R.id.etNo, "781234567890");
		fill(form, R.id.rand, site.lastCode());
		assertNull(submit(form));
		assertEquals("请输入正确的13位票号", ShadowToast.getTextOfLatestToast());
		fill(form, R.id.etNo, "7812345678901");
		// Three characters fail the four-character code rule; res_error staying GONE shows neither
		// bad form reached the server.
		fill(form, R.id.rand, "abc");
		assertNull(submit(form));
		assertEquals("请输入正确的4位验证码（图片中）", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, form.findViewById(R.id.res_error).getVisibility());

		checkReceipt receipt = Robolectric.buildActivity(checkReceipt.class).setup().get();
		fill(receipt, R.id.etNo, "7819876543210");
		// Nine digits against the 10-digit receipt serial rule.
		fill(receipt, R.id.receipt, "098765432");
		fill(receipt, R.id.rand, site.lastCode());
		assertNull(submit(receipt));
		assertEquals("请输入正确的10位印刷序号", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, receipt.findViewById(R.id.res_error).getVisibility());
	}

	@Test
	public void receiptCheckOpensTheTicketWithItsReceiptSerial() {
		checkReceipt form = Robolectric.buildActivity(checkReceipt.class).setup().get();
		fill(form, R.id.etNo, "7819876543210");
		fill(form, R.id.receipt, "0987654321");
		fill(form, R.id.rand, site.lastCode());
		// No passenger name is typed: the receipt check matches the ticket by number and receipt
		// serial alone.
		Bundle ticket = submit(form).getExtras();
		assertEquals("0987654321", ticket.getString("receipt"));
		assertEquals("李小红", ticket.getString("name"));
		assertEquals("中国东方航空公司", ticket.getString("airline"));
		assertEquals(1, ticket.getInt("sum"));
		assertEquals("MU 5301", ticket.getString("flight1"));
		assertEquals("checkReceipt", ticket.getString("display_from"));
	}

	@Test
	public void receiptCheckWithTheSiteDownShowsTheErrorLine() {
		// With the server stopped before the form loads, both the picture and the check fail to
		// connect, and the failure shows the same error line as a refusal, so the typed code need
		// not be valid.
		site.stop();
		checkReceipt form = Robolectric.buildActivity(checkReceipt.class).setup().get();
		fill(form, R.id.etNo, "7819876543210");
		fill(form, R.id.receipt, "0987654321");
		fill(form, R.id.rand, "AB12");
		assertNull(submit(form));
		TextView error = (TextView) form.findViewById(R.id.res_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("错误", error.getText().toString());
	}

	@Test
	public void withoutNetworkTheFormsOfferWirelessSettings() {
		// Both forms share the ids etNo, rand and check, so one loop covers them; only
		// checkReceipt has the receipt field.
		for (Class<? extends Activity> screen : new Class[] {checkET.class, checkReceipt.class}) {
			Activity form = Robolectric.buildActivity(screen).setup().get();
			fill(form, R.id.etNo, "7819876543210");
			if (form instanceof checkReceipt)
				fill(form, R.id.receipt, "0987654321");
			fill(form, R.id.rand, site.lastCode());
			ConnectivityManager cm = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
			// The network is removed after setup, so the picture has already loaded and only the
			// check press meets the missing network.
			shadowOf(cm).setActiveNetworkInfo(null);
			form.findViewById(R.id.check).performClick();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("没有可用的网络", shadowOf(dialog).getTitle().toString());
			// AlertDialog button clicks are handled through a posted message, so the main looper
			// is idled before the started settings activity is read.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(form.getMainLooper()).idle();
			assertEquals("com.android.settings.WirelessSettings",
					shadowOf(form).getNextStartedActivityForResult().intent.getComponent().getClassName());
		}
	}
}

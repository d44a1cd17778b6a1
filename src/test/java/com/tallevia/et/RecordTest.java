/*
 * Runs the saved-ticket flow end to end. An e-ticket check against TicketSite yields the Intent
 * for Display2, whose 保存客票 item writes it through DatabaseHelper into the tables tkt and
 * itinerary, and the tests read these back with plain SQL. Display lists the saved rows and
 * reopens one as a history Intent, from which a Display2 deletes with 删除客票. The counts assume each
 * test starts with an empty database, which holds because Robolectric gives every test a fresh
 * application.
 */
package com.tallevia.et;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

/** The ticket screen, saving, the records list and delete, fed by a real e-ticket check. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest extends SiteTest {
	private static final String TKNB = "7812345678901";

	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		// An Activity is searched from its window's decor view, so screens and list rows share one
		// lookup.
		return text(screen.getWindow().getDecorView(), id);
	}

	static void save(Intent ticket) {
		// The Display2 screen is built only to run its menu item and is then dropped.
		MainTest.clickMenu(Robolectric.buildActivity(Display2.class, ticket).setup().get(), "保存客票");
	}

	static String stored(String sql, String... args) {
		// Opens a new helper on every call; stringForQuery returns the first column of the first
		// row as text, so counts come back as strings such as "1".
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		return DatabaseUtils.stringForQuery(db, sql, args);
	}

	@Test
	public void ticketScreenShowsItsFieldsAndATabPerSegment() {
		Display2 screen = Robolectric.buildActivity(Display2.class, checkedTicket()).setup().get();
		assertEquals("姓名：张三", text(screen, R.id.res_name));
		assertEquals("票号：" + TKNB, text(screen, R.id.res_tknb));
		assertEquals("行程单号：1234567890", text(screen, R.id.res_receipt));
		assertEquals("总价：1440.00", text(screen, R.id.res_total));
		assertEquals("保险费：20.00", text(screen, R.id.res_insure));
		// Display2 is a TabActivity with one tab per segment, tagged 航段 plus the segment number;
		// two segments give tags 1 and 2 and no tag 3.
		ShadowTabHost tabs = shadowOf(screen.getTabHost());
		assertNotNull(tabs.getSpecByTag("航段1"));
		assertNull(tabs.getSpecByTag("航段3"));
		// The tab holds an Intent, which the test builds into DisplayItinerary itself to read the
		// segment's labelled fields.
		Intent segment = shadowOf(tabs.getSpecByTag("航段2")).getContentAsIntent();
		DisplayItinerary tab = Robolectric.buildActivity(DisplayItinerary.class, segment).setup().get();
		// Segment 2's flight; segment 1 carries CA 1501, which CheckTest reads as flight1.
		assertEquals("航班：CA 1502", text(tab, R.id.res_flight));
		assertEquals("出发城市：上海", text(tab, R.id.res_orgcity));
		assertEquals("到达城市：北京", text(tab, R.id.res_descity));
		assertEquals("起飞时间：2026-12-25 18:30", text(tab, R.id.res_datetime));
		assertEquals("舱位：Y", text(tab, R.id.res_class));
		assertEquals("状态：OPEN FOR USE", text(tab, R.id.res_csta));
	}

	@Test
	public void saveStoresTheTicketAndSavingAgainUpdatesItOnYes() {
		Intent ticket = checkedTicket();
		save(ticket);
		// One tkt row per ticket, with its segments in itinerary keyed by tknb and cnbr, the
		// segment number.
		assertEquals("1", stored("SELECT count(*) FROM tkt"));
		assertEquals("CA 1501", stored("SELECT flight FROM itinerary WHERE tknb=? AND cnbr=?", TKNB, "1"));
		assertEquals("CA 1502", stored("SELECT flight FROM itinerary WHERE tknb=? AND cnbr=?", TKNB, "2"));

		// Changes two extras on the same Intent and saves again under the same ticket number, so
		// Display2 asks with the 更新 dialog instead of inserting.
		ticket.putExtra("total", "1500.00").putExtra("csta2", "USED/FLOWN");
		save(ticket);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("更新", shadowOf(dialog).getTitle().toString());
		// Yes overwrites the rows; the click's work runs on the main looper, so that looper is
		// idled before the database is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1500.00", stored("SELECT total FROM tkt WHERE tknb=?", TKNB));
		assertEquals("USED/FLOWN", stored("SELECT csta FROM itinerary WHERE tknb=? AND cnbr=?", TKNB, "2"));
		// Still two segment rows: the update replaced the segments instead of adding to them.
		assertEquals("2", stored("SELECT count(*) FROM itinerary"));
	}

	@Test
	public void recordsListTheTicketAndATapReopensItInHistoryMode() {
		save(checkedTicket());
		Display records = Robolectric.buildActivity(Display.class).setup().get();
		ListView list = (ListView) records.findViewById(R.id.recordlist);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(TKNB, text(row, R.id.tknb));
		// The name cell is shown with two leading spaces.
		assertEquals("  张三", text(row, R.id.name));
		// Tapping the row rebuilds the whole ticket from the database, every extra the check
		// produced, with display_from set to history.
		shadowOf(list).performItemClick(0);
		Bundle reopened = shadowOf(records).getNextStartedActivity().getExtras();
		assertEquals("history", reopened.getString("display_from"));
		assertEquals("1234567890", reopened.getString("receipt"));
		assertEquals("20.00", reopened.getString("insure"));
		assertEquals(2, reopened.getInt("sum"));
		assertEquals("CA 1501", reopened.getString("flight1"));
		assertEquals("OPEN FOR USE", reopened.getString("csta2"));
	}

	@Test
	public void deleteRemovesTheTicketAndTheResumedListSaysThereIsNone() {
		save(checkedTicket());
		ActivityController<Display> records = Robolectric.buildActivity(Display.class).setup();
		shadowOf((ListView) records.get().findViewById(R.id.recordlist)).performItemClick(0);
		Intent history = shadowOf(records.get()).getNextStartedActivity();
		// Display is paused while Display2 deletes and resumed afterwards, so its list must reload
		// on resume to show the empty message.
		records.pause();
		Display2 screen = Robolectric.buildActivity(Display2.class, history).setup().get();
		MainTest.clickMenu(screen, "删除客票");
		// Deleting finishes Display2 and removes the ticket's segment rows together with the
		// ticket.
		assertTrue(screen.isFinishing());
		assertEquals("0", stored("SELECT count(*) FROM tkt"));
		assertEquals("0", stored("SELECT count(*) FROM itinerary"));
		records.resume();
		assertEquals("没有发现客票记录", text(records.get(), R.id.record_msg));
		assertEquals(0, ((ListView) records.get().findViewById(R.id.recordlist)).getAdapter().getCount());
	}
}

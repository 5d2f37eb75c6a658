/*
 * Robolectric test of the History list. Rows are written straight into the local database with
 * DatabaseHandler, the activity is opened, and each row is checked collapsed and expanded. A
 * HISTORY_STATUS_SAVE broadcast must then reload the list. The static helpers are also used by the
 * server jobs tests.
 */
package com.lanneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanneren.background.Background;
import com.lanneren.background.DatabaseHandler;
import com.lanneren.main.History;
import com.lanneren.panicalarm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/** The history list from the local database. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * One row with a fixed device and IP; the message carries the contact's name in parentheses,
	 * which the expanded row shows.
	 */
	static void store(String id, String time, String message) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("KEY_ID", id);
		row.put("KEY_DEVICE", "AA:BB:CC:DD:EE:FF");
		row.put("KEY_TIME", time);
		row.put("KEY_LOGCODE", "1");
		row.put("KEY_MESSAGE", message);
		row.put("KEY_IP", "127.0.0.1");
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		rows.add(row);
		new DatabaseHandler(RuntimeEnvironment.getApplication()).CreateHistoryData(rows);
	}

	/**
	 * populateItems builds the child views without a layout pass; callers fetch the row again
	 * after each click instead of keeping a view.
	 */
	static View row(History h, int position) {
		ListView list = (ListView) h.findViewById(R.id.history_list);
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowCountDateAndExpandToNameAndTime() {
		// The time 2026-12-01 10:15:30 shows as 01.12.2026 collapsed and as 10:15 expanded, and
		// the name comes out of (Anna).
		store("1", "2026-12-01 10:15:30.0000000", "Voice alert to (Anna) +43664");
		History h = Robolectric.buildActivity(History.class).setup().get();
		// Opening History also asks Background to check the device log.
		Intent refresh = Ui.lastService();
		assertEquals(Background.class.getName(), refresh.getComponent().getClassName());
		assertTrue(refresh.getBooleanExtra("Check_Deivce_Logging", false));

		assertEquals("Alarm 1", text(row(h, 0), R.id.history_list_count));
		assertEquals("01.12.2026", text(row(h, 0), R.id.history_list_date));
		row(h, 0).findViewById(R.id.history_list_open).performClick();
		assertEquals("Anna", text(row(h, 0), R.id.history_list_expand_name));
		assertEquals("10:15", text(row(h, 0), R.id.history_list_expand_time));
		row(h, 0).findViewById(R.id.history_list_expand_close).performClick();
		assertEquals("01.12.2026", text(row(h, 0), R.id.history_list_date));

		store("2", "2026-12-02 08:05:00.0000000", "Voice alert to (Tom)");
		// The broadcast reloads the list; the new row lands at position 1, behind the first.
		h.sendBroadcast(new Intent(Background.HISTORY_STATUS_SAVE));
		Ui.idle();
		assertEquals("Alarm 2", text(row(h, 1), R.id.history_list_count));
		assertEquals("02.12.2026", text(row(h, 1), R.id.history_list_date));
	}
}

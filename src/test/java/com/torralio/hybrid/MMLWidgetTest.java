/*
 * Tests the home-screen widget under Robolectric: the shadow AppWidgetManager creates widgets and
 * calls MMLWidget's onUpdate, and the UpdateService start that follows is run by hand so the
 * widgets' views can be read. Readings go straight into the app's SQLite table first; the tests
 * check the text shown, the one-minute refresh alarm, the no-record cases and the tap.
 */
package com.torralio.hybrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MMLWidgetTest {
	private Application app = RuntimeEnvironment.getApplication();
	private ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/** Stores a reading in the app's database as its web side does. */
	private void store(String gcLevel, String gcDateTime, int rStatus) {
		SQLiteDatabase db = app.openOrCreateDatabase("mml_biomedtrics.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS mml_gcLog (id INTEGER PRIMARY KEY, gcLevel TEXT, gcDateTime TEXT, rStatus INTEGER)");
		ContentValues values = new ContentValues();
		values.put("gcLevel", gcLevel);
		values.put("gcDateTime", gcDateTime);
		values.put("rStatus", rStatus);
		db.insert("mml_gcLog", null, values);
		db.close();
	}

	/** Android creates two widgets, which calls onUpdate; the service it starts then runs. */
	private int[] createWidgets() {
		int[] ids = widgets.createWidgets(MMLWidget.class, R.layout.widget_layout, 2);
		runUpdateService();
		return ids;
	}

	private Intent runUpdateService() {
		// Takes the oldest service start not yet taken, so each call runs the next start in order:
		// first the one onUpdate made, later the one the alarm made.
		Intent started = shadowOf(app).getNextStartedService();
		// The recorded start doesn't run the service, so it is built from the intent, created and
		// sent one start command with start id 1.
		Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
		return started;
	}

	private String text(int widgetId, int viewId) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	@Test
	public void onUpdateStartsUpdateServiceNowAndEveryMinute() {
		int[] ids = widgets.createWidgets(MMLWidget.class, R.layout.widget_layout, 2);
		Intent started = runUpdateService();
		assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
		assertArrayEquals(ids, started.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		// ELAPSED_REALTIME with a 60000 ms interval gives a refresh every minute that doesn't wake
		// the device.
		assertEquals(60000, alarm.getIntervalMs());
		assertEquals(started.getComponent(), shadowOf(alarm.operation).getSavedIntent().getComponent());
		// A widget added later is refreshed by the alarm too.
		int[] added = widgets.createWidgets(MMLWidget.class, R.layout.widget_layout, 1);
		// The first alarm's PendingIntent now holds all three ids, so the later onUpdate changed
		// that alarm's intent.
		assertArrayEquals(new int[] {ids[0], ids[1], added[0]}, shadowOf(alarm.operation).getSavedIntent()
				.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
	}

	@Test
	public void widgetsShowLatestReading() {
		store("110", "2026-12-16 21:30:00", 0);
		store("95", "2026-12-15 08:05:00", 0);
		// Though newest, the rStatus 1 row isn't shown, and the first row wins over the second
		// though stored before it, so the latest time among rStatus 0 rows is expected.
		store("130", "2026-12-17 07:00:00", 1);
		int[] ids = createWidgets();
		for (int id : ids) {
			assertEquals("110 mg/dL", text(id, R.id.glucoseValue));
			assertEquals("12/16/2026", text(id, R.id.date));
			// The stored 24-hour time and year-first date are shown as month/day/year and 12-hour
			// time.
			assertEquals("09:30 PM", text(id, R.id.time));
		}
		// A minute later the alarm starts the service again.
		store("9999", "2026-12-17 08:00:00", 0);
		// Firing the alarm records a new service start, which runUpdateService then runs.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		runUpdateService();
		// A stored 9999 is shown as HI.
		assertEquals("HI mg/dL", text(ids[0], R.id.glucoseValue));
	}

	@Test
	public void widgetShowsNoRecordsBeforeAnyReading() {
		assertEquals("No records", text(createWidgets()[0], R.id.date));
	}

	@Test
	public void widgetShowsNoRecordsWhenDatabaseCannotOpen() {
		// Without the phone-state permission the database key can't be read.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		store("110", "2026-12-16 21:30:00", 0);
		// The row is stored through a direct open, yet the widget is expected to show No records
		// once the permission is off.
		assertEquals("No records", text(createWidgets()[0], R.id.date));
	}

	@Test
	public void tapOnWidgetOpensMyMedLinks() {
		store("110", "2026-12-16 21:30:00", 0);
		widgets.getViewFor(createWidgets()[0]).findViewById(R.id.relLayout).performClick();
		assertEquals(MyMedLinks.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}

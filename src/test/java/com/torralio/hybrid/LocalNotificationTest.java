/*
 * Tests the LocalNotification plugin through the app's Cordova web view under Robolectric: add,
 * cancel and cancelall are called as the bridge calls them, and the alarms, stored ids and shown
 * notifications are read back from the shadow services.
 */
package com.torralio.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	/**
	 * A fixed trigger time in milliseconds since the epoch; the second alarm in addTwo is one hour
	 * later.
	 */
	private static final long AT = 1893456000000L;
	private CordovaWebView webView;
	private CordovaPlugin plugin;
	private Context context = RuntimeEnvironment.getApplication();
	private ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	/**
	 * The SharedPreferences file named after the plugin, where the tests expect the added ids to
	 * be kept.
	 */
	private SharedPreferences stored = context.getSharedPreferences(LocalNotification.PLUGIN_NAME, Context.MODE_PRIVATE);

	@Before
	public void startApp() {
		// The plugin comes from the web view's plugin manager by name, so the test drives the
		// instance the app registered.
		webView = ((CordovaWebViewEngine.EngineView) MyMedLinksTest.start()).getCordovaWebView();
		plugin = webView.getPluginManager().getPlugin("LocalNotification");
	}

	/** Calls the plugin as Cordova's bridge does; returns the status sent back. */
	private int call(String action, String args) throws Exception {
		PluginResult[] result = new PluginResult[1];
		// sendPluginResult is overridden to keep the result instead of passing it on; result[0]
		// stays null if the plugin sends none, and getStatus then throws.
		plugin.execute(action, args, new CallbackContext("LocalNotification1", webView) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				result[0] = pluginResult;
			}
		});
		return result[0].getStatus();
	}

	private void addTwo() throws Exception {
		assertEquals(PluginResult.Status.OK.ordinal(), call("add", "[{id:'1', title:'Check', subtitle:'Before lunch',"
				+ " ticker:'Glucose check', date:" + AT + "}]"));
		assertEquals(PluginResult.Status.OK.ordinal(), call("add", "[{id:'2', title:'Daily', subtitle:'Evening',"
				+ " ticker:'Daily check', repeatDaily:true, date:" + (AT + 3600000) + "}]"));
	}

	@Test
	public void addSchedulesAlarmsThatShowNotifications() throws Exception {
		addTwo();
		// Alarms come in time order.
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		ShadowAlarmManager.ScheduledAlarm once = scheduled.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, once.getType());
		// A one-time alarm has interval 0, while the daily one repeats every INTERVAL_DAY.
		assertEquals(AT + " 0", once.getTriggerAtMs() + " " + once.getIntervalMs());
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(1).getType());
		assertEquals((AT + 3600000) + " " + AlarmManager.INTERVAL_DAY,
				scheduled.get(1).getTriggerAtMs() + " " + scheduled.get(1).getIntervalMs());
		assertTrue(stored.getAll().keySet().containsAll(List.of("1", "2")));

		// Firing sends the broadcast, and idling the main looper lets AlarmReceiver run before the
		// notifications are read.
		alarms.fireAlarm(once);
		ShadowLooper.idleMainLooper();
		List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Check", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Before lunch", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Glucose check", shown.get(0).tickerText.toString());
	}

	@Test
	public void addWithoutDateIsErrorButStored() throws Exception {
		// With no date AlarmOptions leaves cal null; the plugin answers ERROR and sets no alarm,
		// yet id 3 is still stored.
		assertEquals(PluginResult.Status.ERROR.ordinal(), call("add", "[{id:'3', title:'No date'}]"));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(stored.contains("3"));
	}

	@Test
	public void cancelRemovesOneAndCancelAllRemovesEvery() throws Exception {
		addTwo();
		// Cancelling id 1 leaves only the alarm one hour after AT and removes 1 from the stored
		// ids.
		assertEquals(PluginResult.Status.OK.ordinal(), call("cancel", "[{id:'1'}]"));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(AT + 3600000, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
		assertEquals(List.of("2"), List.copyOf(stored.getAll().keySet()));

		// cancelall with an empty argument array clears every alarm and every stored id.
		assertEquals(PluginResult.Status.OK.ordinal(), call("cancelall", "[]"));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(stored.getAll().isEmpty());
	}
}

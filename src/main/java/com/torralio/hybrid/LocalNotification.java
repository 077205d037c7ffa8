/*
 * A Cordova plugin that schedules and cancels local alarms for the JavaScript actions "add",
 * "cancel" and "cancelall". Each call parses the arguments into AlarmOptions, keeps the raw
 * argument array in a private SharedPreferences file named PLUGIN_NAME keyed by notification id,
 * and hands the work to AlarmHelper. The outcome goes back through the callback as OK or ERROR.
 * For "cancelall", cancelAll is given the preferences before they are cleared, so it still sees
 * every stored entry; clearing first would hand it an empty set.
 */
package com.torralio.hybrid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class LocalNotification extends CordovaPlugin {
	private AlarmHelper alarm = null;
	private CallbackContext callbackContext;
	public static final String PLUGIN_NAME = "LocalNotification";
	private Context context;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		// The context and the AlarmHelper are rebuilt on every call, so no state carries over
		// between actions.
		context = cordova.getActivity().getApplicationContext();
		PluginResult r = null;
		alarm = new AlarmHelper(this.context);
		AlarmOptions options = new AlarmOptions();
		// Options are parsed before the action is checked, so even "cancelall" parses its
		// arguments.
		options.parseOptions(args);

		String notificationId = options.getNotificationId();

		if (action.equalsIgnoreCase("add")) {
			boolean repeatDaily = options.isRepeatDaily();
			String alarmTitle = options.getAlarmTitle();
			String alarmSubTitle = options.getAlarmSubTitle();
			String alarmTicker = options.getAlarmTicker();
			// The arguments are stored before scheduling and stay stored even when add returns
			// ERROR. A repeated id overwrites its earlier entry.
			persistAlarm(notificationId, args);
			r = add(repeatDaily, alarmTitle, alarmSubTitle, alarmTicker,
					notificationId, options.getCal());

			callbackContext.sendPluginResult(r);

		} else if (action.equalsIgnoreCase("cancel")) {
			unpersistAlarm(notificationId);
			r = cancelNotification(notificationId);
			callbackContext.sendPluginResult(r);

		} else if (action.equalsIgnoreCase("cancelall")) {
			r = cancelAllNotifications();
			unpersistAlarmAll();
			callbackContext.sendPluginResult(r);

		} else {
			// Cordova answers an unrecognised action with INVALID_ACTION.
			return false;
		}

		// A true result only means the action was recognised; an alarm that failed still reaches
		// JavaScript as an ERROR result.
		return true;
	}

	public PluginResult add(boolean repeatDaily, String alarmTitle,
			String alarmSubTitle, String alarmTicker, String notificationId,
			Calendar cal) {
		PluginResult r;
		try {
			// A null calendar throws here, and the catch turns it into ERROR before addAlarm is
			// reached.
			cal.getTimeInMillis();
			if (alarm.addAlarm(repeatDaily, alarmTitle, alarmSubTitle,
					alarmTicker, notificationId, cal)) {
				r = new PluginResult(PluginResult.Status.OK);
			} else {
				r = new PluginResult(PluginResult.Status.ERROR);
			}
		} catch (Exception e) {
			r = new PluginResult(PluginResult.Status.ERROR);
		}
		return r;

	}

	public PluginResult cancelNotification(String notificationId) {
		PluginResult r;
		try {

			if (alarm.cancelAlarm(notificationId)) {
				r = new PluginResult(PluginResult.Status.OK);

			} else {
				r = new PluginResult(PluginResult.Status.ERROR);
			}

		} catch (Exception e) {
			// Any exception from cancelAlarm is reported as ERROR rather than propagated to
			// Cordova.
			r = new PluginResult(PluginResult.Status.ERROR);
		}
		return r;

	}

	public PluginResult cancelAllNotifications() {
		PluginResult r;
		try {
			// This opens the same preferences file that persistAlarm writes, so cancelAll sees
			// what earlier "add" calls stored.
			SharedPreferences alarmSettings = this.context
					.getSharedPreferences(PLUGIN_NAME, Context.MODE_PRIVATE);
			if (alarm.cancelAll(alarmSettings)) {
				r = new PluginResult(PluginResult.Status.OK);
			} else {
				r = new PluginResult(PluginResult.Status.ERROR);
			}
		} catch (Exception e) {
			r = new PluginResult(PluginResult.Status.ERROR);
		}
		return r;

	}

	private boolean persistAlarm(String notificationId, JSONArray args) {

		SharedPreferences alarmSettings = this.context.getSharedPreferences(
				PLUGIN_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor alarmSettingsEditor = alarmSettings.edit();
		alarmSettingsEditor.putString(notificationId, args.toString());
		// commit writes synchronously and returns whether the write succeeded.
		return alarmSettingsEditor.commit();

	}

	private boolean unpersistAlarm(String notificationId) {

		SharedPreferences alarmSettings = this.context.getSharedPreferences(
				PLUGIN_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor alarmSettingsEditor = alarmSettings.edit();
		// Removing an id that was never stored still commits and leaves the file unchanged.
		alarmSettingsEditor.remove(notificationId);

		return alarmSettingsEditor.commit();

	}

	private boolean unpersistAlarmAll() {

		SharedPreferences alarmSettings = this.context.getSharedPreferences(
				PLUGIN_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor alarmSettingsEditor = alarmSettings.edit();
		// clear drops every key in this plugin's file, not only the alarms that cancelAll handled.
		alarmSettingsEditor.clear();
		return alarmSettingsEditor.commit();

	}

}

/*
 * Turns one notification's options into an AlarmManager alarm and removes it again. addAlarm
 * builds the id's broadcast intent with the title, subtitle and ticker, wraps it in a
 * PendingIntent and schedules it at cal's time, once or every day; cancelAlarm rebuilds an equal
 * intent from the id alone, which AlarmManager matches to the alarm set before. The context given
 * to the constructor serves every call.
 */
package com.torralio.hybrid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Sets and cancels the AlarmManager alarms of LocalNotification, one PendingIntent per
 * notification id. The alarm's broadcast reaches AlarmReceiver, which shows the notification.
 */
public class AlarmHelper {
	public static final String TITLE = "title";
	public static final String SUBTITLE = "subtitle";
	public static final String TICKER = "ticker";
	public static final String NOTIFICATION_ID = "id";

	private Context context;

	public AlarmHelper(Context context) {
		this.context = context;
	}

	public boolean addAlarm(boolean repeatDaily, String alarmTitle,
			String alarmSubTitle, String alarmTicker, String notificationId,
			Calendar cal) {
		Intent intent = alarmIntent(notificationId)
				.putExtra(TITLE, alarmTitle)
				.putExtra(SUBTITLE, alarmSubTitle)
				.putExtra(TICKER, alarmTicker);
		// With an equal intent already pending, FLAG_UPDATE_CURRENT replaces its extras, and
		// AlarmManager drops the older alarm on that PendingIntent, so adding one id twice keeps
		// only the latest alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = getAlarmManager();
		if (repeatDaily) {
			am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, sender);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		}
		return true;
	}

	public boolean cancelAlarm(String notificationId) {
		PendingIntent sender = PendingIntent.getBroadcast(context, 0,
				alarmIntent(notificationId), PendingIntent.FLAG_UPDATE_CURRENT);
		getAlarmManager().cancel(sender);
		return true;
	}

	public boolean cancelAll(SharedPreferences alarmSettings) {
		// Each key of the settings is taken as a notification id; the stored values are not read.
		for (String notificationId : alarmSettings.getAll().keySet()) {
			cancelAlarm(notificationId);
		}
		return true;
	}

	// The action tells the PendingIntents of different ids apart.
	private Intent alarmIntent(String notificationId) {
		return new Intent(context, AlarmReceiver.class)
				.setAction(LocalNotification.PLUGIN_NAME + "." + notificationId)
				.putExtra(NOTIFICATION_ID, notificationId);
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}

package com.torralio.hybrid;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The options of one LocalNotification call, read from the JSON object args[0]: id, title,
 * subtitle, ticker, repeatDaily and date (milliseconds since the epoch).
 */
public class AlarmOptions {
	private String notificationId = "";
	private String alarmTitle = "";
	private String alarmSubTitle = "";
	private String alarmTicker = "";
	private boolean repeatDaily = false;
	private Calendar cal = null;

	public void parseOptions(JSONArray args) {
		JSONObject options = args.optJSONObject(0);
		if (options == null) {
			return;
		}
		notificationId = options.optString("id", notificationId);
		alarmTitle = options.optString("title", alarmTitle);
		alarmSubTitle = options.optString("subtitle", alarmSubTitle);
		alarmTicker = options.optString("ticker", alarmTicker);
		repeatDaily = options.optBoolean("repeatDaily", repeatDaily);
		// No date, or one that isn't a number, leaves cal null.
		long date = options.optLong("date", -1);
		if (date >= 0) {
			cal = Calendar.getInstance();
			cal.setTimeInMillis(date);
		}
	}

	public String getNotificationId() {
		return notificationId;
	}

	public String getAlarmTitle() {
		return alarmTitle;
	}

	public String getAlarmSubTitle() {
		return alarmSubTitle;
	}

	public String getAlarmTicker() {
		return alarmTicker;
	}

	public boolean isRepeatDaily() {
		return repeatDaily;
	}

	public Calendar getCal() {
		return cal;
	}
}

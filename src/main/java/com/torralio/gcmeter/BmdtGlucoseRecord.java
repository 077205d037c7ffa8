package com.torralio.gcmeter;

/**
 * One glucose reading: its time as yyyy-MM-dd HH:mm:ss, its value (9999 high, -9999 low) and its
 * notes.
 */
public class BmdtGlucoseRecord {
	private String dateTime;
	private int value;
	private String notes;

	public BmdtGlucoseRecord(String dateTime, int value, String notes) {
		this.dateTime = dateTime;
		this.value = value;
		this.notes = notes;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public int getValue() {
		return value;
	}

	public String getNotes() {
		return notes;
	}
}

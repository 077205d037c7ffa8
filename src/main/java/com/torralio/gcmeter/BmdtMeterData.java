/*
 * Holds the answers of a driver: each getter returns what the matching setter stored, and a field
 * no call set stays null or 0. The record array and the record count are set apart, so numRecords
 * is not tied to the array's length.
 */
package com.torralio.gcmeter;

import java.util.Arrays;

/**
 * The values that a driver reads from a meter.
 */
public class BmdtMeterData {
	private String serialNum;
	private String swVersion;
	private String swDate;
	private String units;
	private String dateFormat;
	private String currentDateTime;
	private int numRecords;
	/**
	 * Starts empty rather than null, so getGlucoseRecords never returns null and callers can loop
	 * over it at once.
	 */
	private BmdtGlucoseRecord[] glucoseRecords = new BmdtGlucoseRecord[0];

	public String getSerialNum() {
		return serialNum;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}

	public String getSwVersion() {
		return swVersion;
	}

	public void setSwVersion(String swVersion) {
		this.swVersion = swVersion;
	}

	public String getSwDate() {
		return swDate;
	}

	public void setSwDate(String swDate) {
		this.swDate = swDate;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getCurrentDateTime() {
		return currentDateTime;
	}

	public void setCurrentDateTime(String currentDateTime) {
		this.currentDateTime = currentDateTime;
	}

	public int getNumRecords() {
		return numRecords;
	}

	public void setNumRecords(int numRecords) {
		this.numRecords = numRecords;
	}

	public BmdtGlucoseRecord[] getGlucoseRecords() {
		return glucoseRecords;
	}

	/** Keeps the first count records; a null array keeps none. */
	public void setGlucoseRecords(BmdtGlucoseRecord[] records, int count) {
		// Arrays.copyOf makes a new array: with six records and a count of 5 the sixth is dropped,
		// a count above the length pads the end with nulls, and a negative count throws.
		glucoseRecords = records == null ? new BmdtGlucoseRecord[0] : Arrays.copyOf(records, count);
	}

	/** The record at index, or null where there is none. */
	public BmdtGlucoseRecord getGlucoseRecord(int index) {
		return index >= 0 && index < glucoseRecords.length ? glucoseRecords[index] : null;
	}
}

package com.torralio.gcmeter;

/**
 * The library caller's listener for the progress of a record download.
 */
public interface BmdtMeterReader {
	void updateProgressInPercent(int percent);
}

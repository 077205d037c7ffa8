/*
 * Tests BmdtProfile against a SimulatedProfileMeter holding four readings, each test on a new
 * driver. It checks the meter's info in both date formats and at two clock times, the full
 * download with its progress and record lookup, and, through an input stream that alters replies,
 * that one bad reply is asked for again while a bad record stops the download.
 */
package com.torralio.gcmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torralio.gcmeter.standin.SimulatedProfileMeter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BmdtProfileTest {

	/**
	 * Each reading is a time, a value text, a code and a character; only dateFormat and the clock
	 * vary between tests.
	 */
	private static SimulatedProfileMeter meter(String dateFormat, String clock) {
		SimulatedProfileMeter meter = new SimulatedProfileMeter("PRF123456", "01.02.003", "11/22/12",
				"mg/dL", dateFormat, clock);
		meter.addReading("2013-02-25 00:10:00", "15", 2, ' ');
		meter.addReading("2013-02-26 13:05:30", "HIGH", 7, ' ');
		meter.addReading("2013-02-27 08:00:00", "110", 0, 'C');
		meter.addReading("2013-02-28 19:20:00", "104", 1, ' ');
		return meter;
	}

	private static void assertRecord(String dateTime, int value, String notes, BmdtGlucoseRecord record) {
		assertEquals(dateTime + " " + value + " " + notes,
				record.getDateTime() + " " + record.getValue() + " " + record.getNotes());
	}

	@Test
	public void readsMeterInfoAndPmClockInDayMonthYear() {
		SimulatedProfileMeter meter = meter("D.M.Y.", "2013-03-01 21:45:10");
		BmdtProfile profile = new BmdtProfile(meter.getInputStream(), meter.getOutputStream(), 0);
		assertEquals("PRF123456", profile.getSerialNumFromDevice().getSerialNum());
		BmdtMeterData swInfo = profile.getSwInfoFromDevice();
		assertEquals("01.02.003 11/22/12", swInfo.getSwVersion() + " " + swInfo.getSwDate());
		assertEquals("mg/dL", profile.getSettingsFromDevice().getUnits());
		// The meter's D.M.Y. comes back as dd/mm/yy, and M.D.Y. gives mm/dd/yy in the next test.
		assertEquals("dd/mm/yy", profile.getDateFmtFromDevice().getDateFormat());
		assertEquals("2013-03-01 21:45:10", profile.getCurrentDateTimeFromDevice().getCurrentDateTime());
		// The count covers all four readings, while the full download later keeps three.
		assertEquals(4, profile.getNumOfRecordsFromDevice());
		profile.closestreams();
	}

	@Test
	public void readsMidnightClockInMonthDayYear() {
		SimulatedProfileMeter meter = meter("M.D.Y.", "2013-03-14 00:15:00");
		BmdtProfile profile = new BmdtProfile(meter.getInputStream(), meter.getOutputStream(), 0);
		assertEquals("mm/dd/yy", profile.getDateFmtFromDevice().getDateFormat());
		assertEquals("2013-03-14 00:15:00", profile.getCurrentDateTimeFromDevice().getCurrentDateTime());
	}

	@Test
	public void readsAllRecordsAndRecordN() {
		SimulatedProfileMeter meter = meter("D.M.Y.", "2013-03-01 21:45:10");
		BmdtProfile profile = new BmdtProfile(meter.getInputStream(), meter.getOutputStream(), 0);
		List<Integer> progress = new ArrayList<Integer>();
		profile.setBmdtMeterReader(progress::add);
		BmdtMeterData md = profile.getAllRecordsFromDevice();
		// The 'C' reading is absent; the expected notes show code 1 as Fasting, 7 as After Dinner
		// and 2 as Pre Breakfast, with HIGH read as 9999 and 15 as -9999.
		assertEquals(3, md.getNumRecords());
		assertRecord("2013-02-28 19:20:00", 104, "Fasting", md.getGlucoseRecord(0));
		assertRecord("2013-02-26 13:05:30", 9999, "After Dinner", md.getGlucoseRecord(1));
		assertRecord("2013-02-25 00:10:00", -9999, "Pre Breakfast", md.getGlucoseRecord(2));
		assertEquals(99, (int) progress.get(progress.size() - 1));
		assertRecord("2013-02-26 13:05:30", 9999, "After Dinner", profile.getRecordFromDevice(2));
	}

	/** A driver whose meter's replies reach it with every H turned to X, or only their first byte. */
	private static BmdtProfile corrupted(boolean firstByteOnly) {
		SimulatedProfileMeter meter = meter("D.M.Y.", "2013-03-01 21:45:10");
		InputStream corrupting = new FilterInputStream(meter.getInputStream()) {
			private boolean first = true;

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// readDataFromSerialPort calls read(byte[]), which FilterInputStream sends here,
				// so every reply byte passes this loop.
				int n = super.read(b, off, len);
				for (int i = off; i < off + n; i++) {
					// first goes false after the first byte, so with firstByteOnly only the
					// stream's very first byte changes; otherwise each H changes and first has no
					// effect.
					b[i] = (firstByteOnly ? first : b[i] == 'H') ? (byte) 'X' : b[i];
					first = false;
				}
				return n;
			}
		};
		return new BmdtProfile(corrupting, meter.getOutputStream(), 0);
	}

	@Test
	public void corruptedRecordFailsTheDownload() {
		// With every H altered, the whole download gives null rather than a partial result.
		assertNull(corrupted(false).getAllRecordsFromDevice());
	}

	@Test
	public void aCorruptedReplyIsAskedForAgain() {
		// Each line uses a new driver, so each request meets the altered first byte and still gets
		// its value.
		assertEquals("PRF123456", corrupted(true).getSerialNumFromDevice().getSerialNum());
		assertEquals("mg/dL", corrupted(true).getSettingsFromDevice().getUnits());
		assertEquals(4, corrupted(true).getNumOfRecordsFromDevice());
		assertEquals(3, corrupted(true).getAllRecordsFromDevice().getNumRecords());
		assertEquals("2013-03-01 21:45:10", corrupted(true).getCurrentDateTimeFromDevice().getCurrentDateTime());
		// The date format is asked for once: a corrupted reply gives none.
		assertNull(corrupted(true).getDateFmtFromDevice());
	}
}

/*
 * Tests BmdtAccuchekNano against a SimulatedNanoMeter holding six readings. nano() builds a fresh
 * driver for each test, wires a progress listener and records every byte the driver writes; the
 * tests then check the meter's info, single and full record reads, reads after a given time, and a
 * meter that never answers.
 */
package com.torralio.gcmeter;

import static org.junit.Assert.assertEquals;

import com.torralio.gcmeter.standin.SimulatedNanoMeter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BmdtAccuchekNanoTest {
	private final List<Integer> progress = new ArrayList<Integer>();
	/** Every byte that the driver writes, and how many it had written when it closed its output. */
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	/**
	 * Stays -1 until the output is closed, so the later equality check also proves that close
	 * happened.
	 */
	private int sentAtClose = -1;

	/** A Nano driver, after init, on a stand-in meter holding six readings. */
	private BmdtAccuchekNano nano() {
		SimulatedNanoMeter meter = new SimulatedNanoMeter("GN01234567", "mg/dL", "V1.20",
				"2013-03-01 21:45:10");
		meter.addReading("2013-02-25 06:40", 15, 0);
		meter.addReading("2013-02-26 12:10", 650, 0x00080000);
		meter.addReading("2013-02-27 07:15", 120, 0x00000020);
		meter.addReading("2013-02-27 18:20", 98, 0x00040000);
		meter.addReading("2013-02-27 18:20", 101, 0);
		// Its frame's checksum is 06.
		meter.addReading("2013-02-28 20:05", 140, 0x0008000a);
		// FilterOutputStream sends its array writes through write(int) one byte at a time, so sent
		// sees every byte the driver writes, in order.
		OutputStream out = new FilterOutputStream(meter.getOutputStream()) {
			@Override
			public void write(int b) throws IOException {
				sent.write(b);
				super.write(b);
			}

			@Override
			public void close() throws IOException {
				sentAtClose = sent.size();
				super.close();
			}
		};
		BmdtAccuchekNano nano = new BmdtAccuchekNano(meter.getInputStream(), out, 0);
		nano.setBmdtMeterReader(progress::add);
		nano.init();
		return nano;
	}

	private static String text(BmdtMeterData md) {
		StringBuilder text = new StringBuilder(md.getNumRecords() + ":");
		for (BmdtGlucoseRecord record : md.getGlucoseRecords()) {
			text.append(" ").append(record.getDateTime()).append(" ").append(record.getValue())
					.append(" ").append(record.getNotes()).append(";");
		}
		return text.toString();
	}

	@Test
	public void readsMeterInfoAndRecordNThenClosesAfterItsAck() {
		BmdtAccuchekNano nano = nano();
		assertEquals("GN01234567", nano.getSerialNumFromDevice().getSerialNum());
		assertEquals("mg/dL", nano.getSettingsFromDevice().getUnits());
		assertEquals(6, nano.getNumOfRecordsFromDevice());
		assertEquals("V1.20", nano.getSwInfoFromDevice().getSwVersion());
		assertEquals("2013-03-01 21:45:10", nano.getCurrentDateTimeFromDevice().getCurrentDateTime());
		// Record 5 is the reading added second, the fifth counting back from the last one added;
		// its 650 comes back as the high value 9999.
		BmdtGlucoseRecord fifth = nano.getRecordFromDevice(5);
		assertEquals("2013-02-26 12:10:00 9999", fifth.getDateTime() + " " + fifth.getValue());
		nano.closestreams();
		// The closing ACK is the last byte out, sent before the streams close.
		assertEquals(sent.size(), sentAtClose);
		assertEquals(0x06, sent.toByteArray()[sentAtClose - 1]);
	}

	@Test
	public void readsAllRecordsNewestFirst() {
		// Six readings give five records, newest first: the 07:15 reading is absent, 15 becomes
		// -9999, and the two 18:20 readings end one second apart, the one added later moved to
		// 18:20:01.
		assertEquals("5: 2013-02-28 20:05:00 140 After Meal; 2013-02-27 18:20:01 101 ;"
				+ " 2013-02-27 18:20:00 98 Before Meal; 2013-02-26 12:10:00 9999 After Meal;"
				+ " 2013-02-25 06:40:00 -9999 ;", text(nano().getAllRecordsFromDevice()));
		// The values equal i*100/6 in integer division for i from 1 to 5, counted against the
		// meter's six readings.
		assertEquals(List.of(16, 33, 50, 66, 83), progress);
	}

	@Test
	public void readsRecordsAfterDateTime() {
		BmdtAccuchekNano nano = nano();
		assertEquals("3: 2013-02-28 20:05:00 140 After Meal; 2013-02-27 18:20:01 101 ;"
				+ " 2013-02-27 18:20:00 98 Before Meal;",
				text(nano.getAllRecordsFromDeviceAfterDateTime("2013-02-27 07:15:00")));
		// Only records later than the given time count, so a time equal to the newest record gives
		// none.
		assertEquals("0:", text(nano.getAllRecordsFromDeviceAfterDateTime("2013-02-28 20:05:00")));
		// The meter's count stays, so a later read still reads every record.
		assertEquals(6, nano.getNumOfRecordsFromDevice());
		assertEquals(5, nano.getAllRecordsFromDevice().getNumRecords());
	}

	@Test
	public void aMeterThatDoesNotAnswerGivesNoValues() {
		// An empty input keeps available() at 0, so readDataFromSerialPort returns null once each
		// wait runs out; the test expects N/A where a value would be.
		BmdtAccuchekNano nano = new BmdtAccuchekNano(new ByteArrayInputStream(new byte[0]),
				new ByteArrayOutputStream(), 0);
		nano.init();
		assertEquals("N/A", nano.getSwInfoFromDevice().getSwVersion());
		assertEquals("N/A", nano.getCurrentDateTimeFromDevice().getCurrentDateTime());
	}
}

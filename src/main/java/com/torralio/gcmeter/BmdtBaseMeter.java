package com.torralio.gcmeter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Base of the meter drivers: the serial link's streams, handed in by the library's caller, and the
 * calls that every driver answers.
 */
public abstract class BmdtBaseMeter {
	private static final Logger LOGGER = Logger.getLogger(BmdtBaseMeter.class.getName());

	static long FIFTY_MILLI_SECONDS = 50L;
	static long TWO_HUNDRED_MILLI_SECONDS = 200L;
	static long FIVE_HUNDRED_MILLI_SECONDS = 500L;
	static long ONE_THOUSAND_MILLI_SECONDS = 1000L;
	/**
	 * The streams reach the meter directly; no cable circuit needs its baud rate or state set.
	 */
	static boolean ENABLE_CIRCUIT_TOGGLE_CMDS = false;

	private InputStream iStream;
	private OutputStream oStream;
	protected BmdtMeterReader bMR = null;

	public BmdtBaseMeter(InputStream iStream, OutputStream oStream, int debugMode) {
		this.iStream = iStream;
		this.oStream = oStream;
	}

	/** The caller's listener for the progress of record downloads. */
	public void setBmdtMeterReader(BmdtMeterReader bMR) {
		this.bMR = bMR;
	}

	public abstract BmdtMeterData getSwInfoFromDevice();

	public abstract BmdtMeterData getSerialNumFromDevice();

	public abstract BmdtMeterData getSettingsFromDevice();

	public abstract BmdtMeterData getDateFmtFromDevice();

	public abstract int getNumOfRecordsFromDevice();

	public abstract BmdtMeterData getAllRecordsFromDevice();

	public abstract BmdtMeterData getAllRecordsFromDeviceAfterDateTime(String dateTime);

	public abstract BmdtGlucoseRecord getRecordFromDevice(int recNum);

	public abstract BmdtMeterData getCurrentDateTimeFromDevice();

	public abstract void closestreams();

	/** Closes both streams. */
	public void closestreams(int port) {
		try {
			iStream.close();
			oStream.close();
		} catch (IOException e) {
			LOGGER.warning(e.toString());
		}
	}

	protected void delay(long milliSeconds) {
		try {
			Thread.sleep(milliSeconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Only for a cable circuit, which isn't here: the value is logged. */
	protected void setSerialBaudRate(int baudRate) {
		LOGGER.info("baud rate " + baudRate);
	}

	/** Only for a cable circuit, which isn't here: the value is logged. */
	protected void setSerialToggleState(int state) {
		LOGGER.info("toggle state " + state);
	}

	/** Drops the bytes waiting on the input. */
	protected void flushInputFromSerialPort() {
		try {
			iStream.skip(iStream.available());
		} catch (IOException e) {
			LOGGER.warning(e.toString());
		}
	}

	protected void sendRequesttoDevice(byte[] data) {
		try {
			oStream.write(data);
			oStream.flush();
		} catch (IOException e) {
			LOGGER.warning(e.toString());
		}
	}

	/**
	 * Returns the bytes that arrive within waitMs, or null when none do.
	 */
	protected byte[] readDataFromSerialPort(long waitMs) {
		long end = System.currentTimeMillis() + waitMs;
		try {
			int available;
			while ((available = iStream.available()) == 0) {
				if (System.currentTimeMillis() >= end) {
					return null;
				}
				Thread.sleep(10);
			}
			byte[] data = new byte[available];
			return Arrays.copyOf(data, iStream.read(data));
		} catch (Exception e) {
			LOGGER.warning(e.toString());
			return null;
		}
	}

	/** Compares two record times: above 0 when d1 is later than d2. */
	protected int compareTo(Date d1, Date d2) {
		return d1.compareTo(d2);
	}
}

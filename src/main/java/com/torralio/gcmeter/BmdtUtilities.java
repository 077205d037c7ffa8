package com.torralio.gcmeter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Byte, checksum and record helpers shared by the meter drivers.
 */
public class BmdtUtilities {

	/** "0D18" gives {0x0D, 0x18}. */
	public static byte[] hexStringToByteArray(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** Each character as two hex digits: "1" gives "31". */
	public static String convertStringToHex(String str) {
		StringBuilder hex = new StringBuilder();
		for (char c : str.toCharArray()) {
			hex.append(String.format("%02x", (int) c));
		}
		return hex.toString();
	}

	/**
	 * Fletcher checksum of the first len bytes: two running sums modulo 63, the second shifted
	 * left by 6 and or'ed with the first, so it fits three hex digits.
	 */
	public static int fletcherCalculateCRC(byte[] data, int len) {
		int sum1 = 0;
		int sum2 = 0;
		for (int i = 0; i < len; i++) {
			sum1 = (sum1 + (data[i] & 0xff)) % 63;
			sum2 = (sum2 + sum1) % 63;
		}
		return (sum2 << 6) | sum1;
	}

	/** The low byte of the sum of the first len bytes. */
	public static int calculate1ByteChecksum(byte[] data, int len) {
		int sum = 0;
		for (int i = 0; i < len; i++) {
			sum += data[i] & 0xff;
		}
		return sum & 0xff;
	}

	/**
	 * Takes records oldest first and moves each one that is not later than the one before it to
	 * one second after that one, so that all times differ and keep their order.
	 */
	public static void parseRecordsForIdenticalDateTime(BmdtGlucoseRecord[] records) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			for (int i = 1; i < records.length; i++) {
				long previous = sdf.parse(records[i - 1].getDateTime()).getTime();
				if (sdf.parse(records[i].getDateTime()).getTime() <= previous) {
					records[i].setDateTime(sdf.format(previous + 1000));
				}
			}
		} catch (ParseException e) {
			// A time in another form is left as it is, with the ones after it.
		}
	}
}

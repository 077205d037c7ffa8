/*
 * Stand-in for the Accu-Chek Nano glucose meter, a device that isn't here, for BmdtAccuchekNano.
 * A command ends with a carriage return; its reply is a frame of four header bytes, a tab, the
 * payload, a tab, the checksum as two hex digits and an end byte, the checksum being 0x6e xor'ed
 * with every byte between the header and the checksum. After a record request each ACK brings the
 * next record without the frame's first byte. Readings are given oldest first and answered newest
 * first.
 */
package com.torralio.gcmeter.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimulatedNanoMeter extends SimulatedMeter {
	private final Map<String, String> payloads = new HashMap<String, String>();
	private final List<String> records = new ArrayList<String>();
	private final ByteArrayOutputStream command = new ByteArrayOutputStream();
	private int nextRecord = -1;

	/**
	 * The serial number is sent in two halves; units is mg/dL or another unit; clock is
	 * yyyy-MM-dd HH:mm:ss.
	 */
	public SimulatedNanoMeter(String serialNum, String units, String swVersion, String clock) {
		int half = serialNum.length() / 2;
		payloads.put("C\t4", serialNum.substring(0, half));
		payloads.put("C\t3", serialNum.substring(half));
		payloads.put("S\t3", units);
		payloads.put("C\t1", swVersion);
		payloads.put("S\t1", clock.substring(2, 4) + clock.substring(5, 7) + clock.substring(8, 10));
		payloads.put("S\t2", clock.substring(11, 13) + clock.substring(14, 16) + clock.substring(17, 19));
		payloads.put("`", "000");
	}

	/** dateTime is yyyy-MM-dd HH:mm; value has up to three digits; flags are the record's flags. */
	public void addReading(String dateTime, int value, int flags) {
		records.add(String.format("%03d\t%s%s\t%s%s%s\t%08x", value, dateTime.substring(11, 13),
				dateTime.substring(14, 16), dateTime.substring(2, 4), dateTime.substring(5, 7),
				dateTime.substring(8, 10), flags));
		payloads.put("`", String.format("%03d", records.size()));
	}

	@Override
	protected byte[] answer(int b) {
		if (b == 0x06) {
			if (nextRecord < 0 || nextRecord >= records.size()) {
				return null;
			}
			byte[] frame = frame(newest(nextRecord++));
			return Arrays.copyOfRange(frame, 1, frame.length);
		}
		if (b != '\r') {
			command.write(b);
			return null;
		}
		String cmd = command.toString(StandardCharsets.US_ASCII);
		command.reset();
		nextRecord = cmd.startsWith("a") ? 1 : -1;
		return frame(cmd.startsWith("a") ? newest(0) : payloads.getOrDefault(cmd, ""));
	}

	private String newest(int index) {
		return records.get(records.size() - 1 - index);
	}

	private static byte[] frame(String payload) {
		String body = "\t" + payload + "\t";
		int crc = 0x6e;
		for (char c : body.toCharArray()) {
			crc ^= c;
		}
		return ("\u0002" + "100" + body + String.format("%02x", crc) + "\u0004")
				.getBytes(StandardCharsets.US_ASCII);
	}
}

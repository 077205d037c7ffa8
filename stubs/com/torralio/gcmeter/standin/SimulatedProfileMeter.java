/*
 * Stand-in for the Profile glucose meter, a device that isn't here, for BmdtProfile. It answers
 * each command of BmdtProfile.profileCmds that the driver parses, ended by a carriage return, with
 * reply lines built from the values given to it, each with its Fletcher checksum; readings are
 * given oldest first and answered newest first, after a header with their count.
 */
package com.torralio.gcmeter.standin;

import com.torralio.gcmeter.BmdtUtilities;

import java.util.ArrayList;
import java.util.List;

public class SimulatedProfileMeter extends SimulatedMeter {
	private final String serialNum;
	private final String swVersion;
	private final String swDate;
	private final String units;
	private final String dateFormat;
	private final String clock;
	private final List<String> records = new ArrayList<String>();
	private final StringBuilder command = new StringBuilder();

	/**
	 * serialNum has nine characters, swVersion nine, swDate eight, units five (mg/dL), dateFormat
	 * is D.M.Y. or M.D.Y., and clock is yyyy-MM-dd HH:mm:ss.
	 */
	public SimulatedProfileMeter(String serialNum, String swVersion, String swDate, String units,
			String dateFormat, String clock) {
		this.serialNum = serialNum;
		this.swVersion = swVersion;
		this.swDate = swDate;
		this.units = units;
		this.dateFormat = dateFormat;
		this.clock = clock;
	}

	/**
	 * dateTime is yyyy-MM-dd HH:mm:ss, value up to three digits or HIGH, event a code of
	 * BmdtProfile's eventType, and mark ' ' for a reading, C for control solution.
	 */
	public void addReading(String dateTime, String value, int event, char mark) {
		records.add(line(45, 0, "P", 9, stamp(dateTime), 34, mark + String.format("%4s", value),
				43, String.format("%02d", event)));
	}

	@Override
	protected byte[] answer(int b) {
		if (b != '\r') {
			command.append((char) b);
			return null;
		}
		String cmd = command.toString();
		command.setLength(0);
		switch (cmd) {
		case "DM@":
			return line(13, 0, "@ \"" + serialNum + "\"").getBytes();
		case "DM?":
			return line(19, 0, "?" + swVersion, 11, swDate).getBytes();
		case "DMSU?":
			return line(12, 0, "SU?,\"" + units + "\",").getBytes();
		case "DMSD?":
			return line(15, 0, "SD?, \"" + dateFormat + "\"").getBytes();
		case "DMF":
			return line(32, 0, "F", 9, stamp(clock)).getBytes();
		case "DMP":
			StringBuilder reply = new StringBuilder(
					line(75, 0, String.format("P %03d", records.size()), 29, dateFormat));
			for (int i = records.size() - 1; i >= 0; i--) {
				reply.append(records.get(i));
			}
			return reply.toString().getBytes();
		default:
			return null;
		}
	}

	/** The date in the meter's format and the twelve-hour time, as columns 9 to 30 hold them. */
	private String stamp(String dateTime) {
		String month = dateTime.substring(5, 7);
		String day = dateTime.substring(8, 10);
		int hour = Integer.parseInt(dateTime.substring(11, 13));
		return (dateFormat.equals("D.M.Y.") ? day + "/" + month : month + "/" + day) + "/"
				+ dateTime.substring(2, 4) + "   " + String.format("%02d", hour % 12 == 0 ? 12 : hour % 12)
				+ dateTime.substring(13, 19) + " " + (hour < 12 ? "AM" : "PM");
	}

	/** A line of length spaces with each text at its column, then its checksum. */
	private static String line(int length, Object... columnsAndTexts) {
		StringBuilder line = new StringBuilder(" ".repeat(length));
		for (int i = 0; i < columnsAndTexts.length; i += 2) {
			int column = (Integer) columnsAndTexts[i];
			String text = (String) columnsAndTexts[i + 1];
			line.replace(column, column + text.length(), text);
		}
		int crc = BmdtUtilities.fletcherCalculateCRC(line.toString().getBytes(), length);
		return line + "  " + String.format("%03X", crc) + "\r\n";
	}
}

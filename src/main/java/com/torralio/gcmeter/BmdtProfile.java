/*
 * Talks to a glucose meter over a serial link with short text commands and turns the replies into
 * BmdtMeterData and BmdtGlucoseRecord objects. Most public getters delegate to a retry loop that
 * repeats a private query until it gets a usable result. Each query sends one command from
 * profileCmds, gathers the reply chunk by chunk, and passes it to an extract method. An extract
 * method finds its reply line by a leading marker, checks a three-hex-digit checksum that follows
 * the data, and cuts fields from fixed columns. Record and clock parsing depend on the meter's
 * date order, so that order is read before those fields are parsed.
 */
package com.torralio.gcmeter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Declares no instance fields of its own; everything below is static and shared, and the port,
 * streams and progress listener come from BmdtBaseMeter.
 */
public class BmdtProfile extends BmdtBaseMeter {
	
	/**
	 * Logger.getLogger returns one shared logger per name, so the level set below applies to
	 * everything logging under the BmdtProfile name.
	 */
	private static final Logger LOGGER = 
		Logger.getLogger(BmdtProfile.class.getName());
	
	/**
	 * Loops test retries++ <= MAX_RETRIES, so the test passes for retries 0, 1 and 2 and a value
	 * of 2 allows up to four attempts. MAX_RETRIES_ALL_RECORDS of 1 likewise allows up to three
	 * attempts at the record download.
	 */
	static int MAX_RETRIES = 2;
	static int MAX_RETRIES_ALL_RECORDS = 1;
	
	/**
	 * These are indices into profileCmds, so each constant's number must match the position of its
	 * command string.
	 */
	static int PROFILE_SERIAL_NUM_CMD = 0;
	static int PROFILE_SOFTWARE_VER_CMD = 1;
	static int PROFILE_DEV_SETTINGS_CMD = 2;
	static int PROFILE_GLUCOSE_REC_CMD = 3;
	static int PROFILE_TIME_FORMAT_CMD = 4;
	static int PROFILE_CUR_DATE_TIME_CMD = 5;
	static int PROFILE_DATE_FORMAT_CMD = 6;
	/**
	 * sendRequesttoDevice adds a carriage return to each command. DMP serves both the record count
	 * and the full download, because the count is read from the header line of that reply.
	 */
	static String[] profileCmds = {"DM@", "DM?", "DMSU?", "DMP", "DMST?", "DMF", "DMSD?" };
	
	static int PROFILE_SERIAL_NUM_RESP_SIZE = 20;
	static int PROFILE_SOFTWARE_VER_RESP_SIZE = 26;
	static int PROFILE_DEV_SETTINGS_RESP_SIZE = 19;
	static int PROFILE_GLUCOSE_REC_HDR_SIZE = 33;
	static int PROFILE_GLUCOSE_EACH_REC_SIZE = 61;
	static int PROFILE_TIME_FORMAT_RESP_SIZE = 19;
	static int PROFILE_CURRENT_TIME_RESP_SIZE = 39;
	static int PROFILE_DATE_FORMAT_RESP_SIZE = 21;

	static int PROFILE_FLAG_NONE = 0;
	static int PROFILE_FLAG_BEFORE_MEAL = 1;
	static int PROFILE_FLAG_AFTER_MEAL = 2;
	/**
	 * Indexed by the two-digit event number at columns 43–44 of a record. The valid numbers are 0
	 * to 15, and a larger one throws, which makes the whole record parse fail.
	 */
	static String[] eventType = {"None","Fasting", "Pre Breakfast","After Breakfast","Pre Noon Meal","After Noon Meal","Pre Dinner","After Dinner","Different Food","Bedtime","During Night","Pre Exercise","After Exercise","Illness","Hypoglycemia","Other"};

	private static String CONTROL_SOLUTION_STR="C";
	private static String HIGH_RESULT_STR="HIGH";
	/**
	 * validateGlucoseValue replaces readings below 20 or at 601 and above. A HIGH record is also
	 * given 601 before that check.
	 */
	private static int PROFILE_LO_GLUCOSE_VALUE_RESULT=20;
	private static int PROFILE_HI_GLUCOSE_VALUE_RESULT=601;
	
	/**
	 * Every read in this class passes PROFILETIMEOUT as its wait.
	 */
	private static long PROFILETIMEOUT = 500L;
	private static long PROFILETIMEOUT_2_SECONDS = 2000L;
	private static long PROFILETIMEOUT_PER_RECORD = 50L;
    /**
     * Compared with six characters cut from date-format replies and record headers. Only an exact
     * D.M.Y. match reads the day first; any other text, M.D.Y. included, reads the month first.
     */
    private static String PROFILE_DATE_FORMAT_DMY = "D.M.Y.";
    private static String PROFILE_DATE_FORMAT_MDY = "M.D.Y.";
	private static String PROFILE_TIME_FORMAT_AMPM = "AM/PM";
	private static String PROFILE_TIME_FORMAT_24H = "24:00";
	public BmdtProfile(InputStream iStream, 
			OutputStream oStream,
			int debugMode) {
		super(iStream, oStream, debugMode);
		// debugMode 1 turns on every level. Any other value silences this logger completely,
		// severe messages included.
		if (debugMode == 1) {
			LOGGER.setLevel(Level.ALL);
		}
		else {
			LOGGER.setLevel(Level.OFF);
		}	
		// When the inherited flag is set, the port is switched to 9600 baud and toggle state 0,
		// with a pause around each step. This happens before any command is sent.
		if (ENABLE_CIRCUIT_TOGGLE_CMDS) {
			 delay(FIVE_HUNDRED_MILLI_SECONDS);
			 setSerialBaudRate(9600);
			 delay(FIVE_HUNDRED_MILLI_SECONDS);
			 setSerialToggleState(0);
		}
		 delay(TWO_HUNDRED_MILLI_SECONDS);

	}// bmdtProfile
	
	@Override
	public void closestreams() {
		super.closestreams(-1);
	}



	@Override
	public BmdtMeterData getSwInfoFromDevice() {
		return getSwInfoWithRetry();
	}
	
	/**
	 * getSwInfo returns null for no reply, a failed checksum or a parse error. Each null is logged
	 * and retried, and null comes back only if every attempt fails.
	 */
	private BmdtMeterData getSwInfoWithRetry() {
		int retries = 0;
		BmdtMeterData md = null;
		do  {
			md = getSwInfo();
			if (md != null) 
				break;
			LOGGER.warning("Getting getSwInfoFromDevice timeout!!\n");
		} while (retries ++ <= MAX_RETRIES);
		return md;
	}
	private BmdtMeterData getSwInfo() {
		LOGGER.info("getSwInfo\n");
		sendRequesttoDevice(PROFILE_SOFTWARE_VER_CMD);
		// per_record is false here, so no progress is reported. A null or empty reply gives null,
		// which triggers a retry.
		String scannedInput = profilereadDataFromSerialPort(PROFILETIMEOUT,false);
		if (scannedInput == null || 
			scannedInput.equalsIgnoreCase("")) {
			return null;
		}
		return extractSwInfo(scannedInput);
	}

	@Override
	public BmdtMeterData getSerialNumFromDevice() {
		return getSerialNumWithRetry();
	}
	
	private BmdtMeterData getSerialNumWithRetry() {
		int retries = 0;
		BmdtMeterData md = null;
		do  {
			md = getSerialNum();
			if (md != null) 
				break;
			LOGGER.warning("Getting getSerialNumWithRetry timeout!!\n");
		} while (retries ++ <= MAX_RETRIES);
		return md;
	}
	private BmdtMeterData getSerialNum() {
		LOGGER.info("getSerialNumFromDevice\n");
		BmdtMeterData md = null;
		sendRequesttoDevice(PROFILE_SERIAL_NUM_CMD);
		String scannedInput = profilereadDataFromSerialPort(PROFILETIMEOUT,false);
		if (scannedInput != null && !scannedInput.equalsIgnoreCase("")) {
			md = new BmdtMeterData();
			md.setSerialNum(extractSerialNum(scannedInput));
			// A checksum failure gives no serial number; md is then null, so the query is retried.
			if (md.getSerialNum() == null)
				md = null;
		}
		return md;
	}

	@Override
	public BmdtMeterData getSettingsFromDevice() {
		return getSettingsWithRetry();
	}

	private BmdtMeterData getSettingsWithRetry() {
		int retries = 0;
		BmdtMeterData md = null;
		do  {
			md = getSettings();
			if (md != null)
				break;
			LOGGER.warning("Getting getSettingsWithRetry timeout!!\n");
		} while (retries ++ <= MAX_RETRIES);
		return md;
	}

	private BmdtMeterData getSettings() {
		LOGGER.info("getSettingsFromDevice\n");
		BmdtMeterData md = null;
		sendRequesttoDevice(PROFILE_DEV_SETTINGS_CMD);
		String scannedInput = profilereadDataFromSerialPort(PROFILETIMEOUT,false);
		// md stays null when the reply is empty, and the retry loop repeats the query.
		if (scannedInput != null && !scannedInput.equalsIgnoreCase("")) {
			md = new BmdtMeterData();
			String units = extractSettingsInfo(scannedInput);
			// A checksum failure gives no units; null then has the query retried.
			if (units == null)
				return null;
			// The units text is five characters. Only mg/dL, in any case, is kept as mg/dL; every
			// other value is reported as mmoL.
			if (units.equalsIgnoreCase("mg/dL")) {
				md.setUnits("mg/dL");
			} else {
				md.setUnits("mmoL");
			}
		}
		return md;
	}
	
	@Override
	public BmdtMeterData getDateFmtFromDevice() {
		// This query is not retried, unlike the others, so one lost reply returns null to the
		// caller.
		LOGGER.info("getDateFmtFromDevice\n");
		sendRequesttoDevice(PROFILE_DATE_FORMAT_CMD);
		String scannedInput = profilereadDataFromSerialPort(PROFILETIMEOUT,false);
		BmdtMeterData md = new BmdtMeterData();
		//DMY maps to dd/mm/yy; any other format defaults to mm/dd/yy
		String dateFmt = extractDateFormat(scannedInput);
		// No reply, or a checksum failure, gives no format: null.
		if (dateFmt == null)
			return null;
		if (dateFmt.equalsIgnoreCase(PROFILE_DATE_FORMAT_DMY)) {
			md.setDateFormat("dd/mm/yy");
		} else {	
			md.setDateFormat("mm/dd/yy");
		}
		return md;
	}


	@Override
	public int getNumOfRecordsFromDevice() {
		return getNumOfRecordsWithRetry();
	}
	
	private int getNumOfRecordsWithRetry() {
		int retries = 0;
		// Failure is marked by -1, so a count of 0 from the meter is a valid result and ends the
		// loop.
		int numRecords = -1;
		do {
			numRecords = getNumOfRecords();
			if (numRecords != -1)
				break;
			LOGGER.warning("Getting getNumOfRecordsWithRetry timeout!!\n");
		} while (retries++ <= MAX_RETRIES);
		return numRecords;
	}
	private int getNumOfRecords() {
		LOGGER.info("getNumOfRecords\n");
		int numRecords = -1;
		// Sends the same DMP command as the full download and collects the whole reply, but reads
		// only its header line.
		sendRequesttoDevice(PROFILE_GLUCOSE_REC_CMD);
		String scannedInput = profilereadDataFromSerialPort(PROFILETIMEOUT,false);
		if (scannedInput != null && !scannedInput.equalsIgnoreCase("")) {
			numRecords = extractNumRecords(scannedInput);
		}
		return numRecords;
	}
	
	@Override
	public BmdtMeterData getAllRecordsFromDevice() {
		return getAllRecordsWithRetry();
	}

	private BmdtMeterData getAllRecordsWithRetry() {
		int retries = 0;
		BmdtMeterData md = null;
		do {
			md = getAllRecords();
			if (md != null)
				break;
			LOGGER.warning("Getting getAllRecordsWithRetry timeout!!\n");
		} while (retries++ <= MAX_RETRIES_ALL_RECORDS);
		return md;
	}
	
	private BmdtMeterData getAllRecords() {
		BmdtMeterData md = null;
		LOGGER.info("getAllRecordsFromDevice\n");
		sendRequesttoDevice(PROFILE_GLUCOSE_REC_CMD);
		// per_record true drives the progress percentage while the long reply arrives. The
		// header's date order is read first because each record's day and month columns depend on
		// it. If the header fails its checksum, the null order makes any record line throw, and
		// the attempt returns null.
		String scannedInput = profilereadDataFromSerialPort(PROFILETIMEOUT, true);
		if (scannedInput != null && !scannedInput.equalsIgnoreCase("")) {
		    String dateFormat = extractHeaderDateFormat(scannedInput);
			md = extractOnlyRecords(scannedInput, dateFormat);
		}
		return md;
	}
	
	@Override
	public BmdtMeterData getAllRecordsFromDeviceAfterDateTime(String dateTime) {
	    // dateTime is not used; the full record set is returned.
	    return getAllRecordsFromDevice();	
	}
	
	@Override
	public BmdtGlucoseRecord getRecordFromDevice(int recNum) {
		LOGGER.info("getRecordFromDevice\n");
		BmdtMeterData md = getAllRecordsFromDevice();
		if ( md != null) {
			// recNum counts from 1, so record 1 is element 0. Each call downloads every record
			// again.
			return md.getGlucoseRecord(recNum-1);
		}
		return null;
	}
	

	@Override
	public BmdtMeterData getCurrentDateTimeFromDevice() {
		return getCurrentDateTimeWithRetry();
	}
	
	private BmdtMeterData getCurrentDateTimeWithRetry() {
		int retries = 0;
		BmdtMeterData md = null;
		do {
			md = getCurrentDateTime();
			if (md != null)
				break;
			LOGGER.warning("Getting getCurrentDateTime timeout!!\n");
		} while (retries++ <= MAX_RETRIES);
		return md;
	}
	
	private BmdtMeterData getCurrentDateTime() {
		LOGGER.info("getCurrentDateTime\n");
		BmdtMeterData md = null;
		sendRequesttoDevice(PROFILE_CUR_DATE_TIME_CMD);
		// The time reply must be read before getDateFmt sends its own command, because each send
		// flushes pending input first.
		String scannedInput = profilereadDataFromSerialPort(PROFILETIMEOUT,false);
		String dateFormat = getDateFmt();
		if (scannedInput != null &&
			!scannedInput.equalsIgnoreCase("")) {
			md = new BmdtMeterData();
			md.setCurrentDateTime(extractCurrentDateTime(scannedInput, dateFormat));
			// A reply that could not be read gives no time; md is then null, so it is retried.
			if (md.getCurrentDateTime() == null)
				md = null;
		}
		return md;
	}
    /**
     * A single query with no retry. No reply or a checksum failure gives null, which makes
     * extractCurrentDateTime fail, so the time query is retried.
     */
    private String getDateFmt() {
    	LOGGER.info("getDateFmtFromDevice\n");
		sendRequesttoDevice(PROFILE_DATE_FORMAT_CMD);
		String scannedInput = profilereadDataFromSerialPort(PROFILETIMEOUT,false);
        return extractDateFormat(scannedInput);
    }
	
	private boolean validateCRC(String data, int dataLength) {
        	LOGGER.info(data);
			LOGGER.info("Calling calculate CRC");
            // The checksum is computed by fletcherCalculateCRC from the line's bytes and
            // dataLength. The expected value is the three hex digits at dataLength+2 through
            // dataLength+4. For dataLength 19 that is columns 21–23, so the line needs at least 24
            // characters.
            int calc_crc = BmdtUtilities.fletcherCalculateCRC(data.getBytes(), dataLength);
            LOGGER.info("Calc CRC = " + Integer.toHexString(calc_crc));
            LOGGER.info("crc = " + data.substring(dataLength+2,dataLength+5));
            // A short line throws StringIndexOutOfBoundsException, and non-hex text throws
            // NumberFormatException. Every caller calls this inside a try and treats a throw as a
            // failed parse.
            int crcValue= Integer.parseInt(data.substring(dataLength+2,dataLength+5),16);
            
            if (calc_crc==crcValue) {
                LOGGER.info("CRC Matches");
                return true;
            } else {
                return false;
            }
    }

	private int validateGlucoseValue(int glucoseRecordValue) {
		 // For example, 15 becomes -9999, 601 or more becomes 9999, and 20 through 600 pass
		 // unchanged.
		 if (glucoseRecordValue < PROFILE_LO_GLUCOSE_VALUE_RESULT) {
	                glucoseRecordValue = -9999;
	            } else if (glucoseRecordValue >= PROFILE_HI_GLUCOSE_VALUE_RESULT) {
	                glucoseRecordValue = 9999;
	            } else if (glucoseRecordValue < PROFILE_LO_GLUCOSE_VALUE_RESULT 
	                || glucoseRecordValue >= PROFILE_HI_GLUCOSE_VALUE_RESULT) {
	                glucoseRecordValue = -1;
	            }
		 return glucoseRecordValue;
	}	
	private void sendRequesttoDevice(int token) {
		// Flushing first drops leftover bytes, so a reply read afterwards belongs to this command.
		flushInputFromSerialPort();
        // The command is sent one character at a time, followed by a carriage return
        String sendtoken = profileCmds[token] + "\r";
        // Each character is written on its own, with a FIFTY_MILLI_SECONDS pause after it, so
        // DMSU? plus the carriage return takes six writes. An interrupted sleep is ignored and
        // sending goes on.
        for (int i = 0; i < sendtoken.length(); i++) {
            String c = sendtoken.substring(i, i+1);
			sendRequesttoDevice(c.getBytes());
            try {
                Thread.sleep(FIFTY_MILLI_SECONDS);
            } catch (Exception e) {
            }
        }
    }
	
	private String profilereadDataFromSerialPort(long wait_time, boolean per_record) {
        byte[] tempBuf=null, buf=new byte[0];
        float i = 0;
        
        // A null on this first read means no reply at all, and the method returns null. A null on
        // a later read ends the collection.
        tempBuf = readDataFromSerialPort(wait_time);
        
        if (tempBuf!=null) {
            while(tempBuf!=null) {
                // Each chunk is appended by allocating an array of the combined length and copying
                // both parts into it.
                byte[] temp= buf;
                buf = new byte[buf.length + tempBuf.length];
                System.arraycopy(temp, 0, buf, 0, temp.length);
                System.arraycopy(tempBuf, 0, buf, temp.length, tempBuf.length);
            	tempBuf=readDataFromSerialPort(wait_time);
             	// Progress rises by one per chunk up to 50, then by 0.1 per chunk, rounded and
             	// capped at 99. After 60 chunks i is about 51 and 51 is shown; reaching 99 takes
             	// roughly 535 chunks.
             	if (bMR != null && per_record == true) {
	            	if (i < 50)
	            		i++;
	            	else
	            		i += 0.1;
	            	int j = Math.round(i);
	            	if (j > 99) {
	            		j = 99;
	            		i =  99.0f;
	            	}
	            	bMR.updateProgressInPercent(j);
				}
             }
            // The bar is set to 99 once collection ends; this method never reports more than 99.
            if (bMR != null && per_record == true) {
            	bMR.updateProgressInPercent(99);
            }
           // The bytes are decoded with the platform default charset.
           return  new String(buf);
        }
        return null;
    }

/**
 * Skips lines until one starts with ?, checks its checksum over 19 characters, then takes the
 * version from columns 1–9 and the date from columns 11–18. No such line, a checksum failure or an
 * exception gives null.
 */
private BmdtMeterData extractSwInfo(String input) {
	BufferedReader reader = null;
    LineNumberReader lineReader = null;
    BmdtMeterData md = null;
    String line = null;
    try {
        reader = new BufferedReader(new StringReader(input));
        lineReader = new LineNumberReader(reader);
        do{
        	line = lineReader.readLine();
        } while (line != null && (line.length() <= 0 || !line.substring(0, 1).equals("?")));
        if (line == null) {
            return null;
        } else if (line.substring(0, 1).equals("?")) {
            if (!validateCRC(line,19)) {
				LOGGER.severe("CRC failed");
				return null;
			}
			md = new BmdtMeterData();
			md.setSwVersion(line.substring(1, 10));
			md.setSwDate(line.substring(11, 19));
        }
    } catch (Exception e) {
    	LOGGER.severe(e.toString());
    }
    return md;
}

/**
 * Finds the first line starting with @ and checks 13 characters. It returns the nine characters at
 * columns 3–11, or null on any failure, which getSerialNum turns into a retry.
 */
private String extractSerialNum(String input) {
	BufferedReader reader = null;
    LineNumberReader lineReader = null;
    String line = null;
    String serialNum = null;
    try {
        reader = new BufferedReader(new StringReader(input));
        lineReader = new LineNumberReader(reader);
        do {
        	line = lineReader.readLine();
       } while (line != null && (line.length() <= 0 || !line.substring(0, 1).equals("@")));
        if (line != null && line.substring(0, 1).equals("@")) {
			if (!validateCRC(line,13)) {
				LOGGER.severe("CRC failed");
			} else {
				serialNum = line.substring(3, 12);
			}
		} 
    } catch (Exception e) {
    	LOGGER.severe(e.toString());
    }
    return serialNum;
}

/**
 * Finds the first line longer than three characters that starts with SD?, checks 15 characters,
 * and returns the six characters at columns 6–11. A null input makes the StringReader constructor
 * throw; that is logged and null is returned.
 */
private String extractDateFormat(String input) {
	BufferedReader reader = null;
    LineNumberReader lineReader = null;
    String line = null;
    String dateFormat = null;
    try {
        reader = new BufferedReader(new StringReader(input));
        lineReader = new LineNumberReader(reader);
        do {
        	line = lineReader.readLine();
        } while (line != null && (line.length() <= 3 || !line.substring(0, 3).equals("SD?")));

		if (line != null && line.substring(0, 3).equals("SD?")) {
	    	if (!validateCRC(line,15)) {
	    		LOGGER.severe("CRC failed");
	    	}
	    	else {
	    		dateFormat = line.substring(6, 12);
	    	}
		}
    } catch (Exception e) {
    	LOGGER.severe(e.toString());
    }
    return dateFormat;
}


/**
 * The header is the first line starting with P. Its checksum covers 75 characters and the date
 * order sits at columns 29–34. Record lines also start with P, so only the first of them is read
 * here.
 */
private String extractHeaderDateFormat(String input) {
	BufferedReader reader = null;
    LineNumberReader lineReader = null;
    String line = null;
    String dateFormat = null;
    try {
        reader = new BufferedReader(new StringReader(input));
        lineReader = new LineNumberReader(reader);
        do {
        	line = lineReader.readLine();
        } while (line != null && (line.length() <= 0 || !line.substring(0, 1).equals("P")));

		if (line != null && line.substring(0, 1).equals("P")) {
	    	if (!validateCRC(line,75)) {
	    		LOGGER.severe("CRC failed");
	        }
	    	else {
	    		dateFormat = line.substring(29, 35);
	    	}
		}
    } catch (Exception e) {
    	LOGGER.severe(e.toString());
    }
    return dateFormat;
}
/**
 * The SU? line is checked over 12 characters, and the units are the five characters at columns
 * 5–9.
 */
private String extractSettingsInfo(String input) {
	BufferedReader reader = null;
    LineNumberReader lineReader = null;
    String line;
    String Units = null;
    try {
        reader = new BufferedReader(new StringReader(input));
        lineReader = new LineNumberReader(reader);
        do {
        	line = lineReader.readLine();
        }while (line != null && (line.length() <= 3 || !line.substring(0, 3).equals("SU?")));

		if (line != null && line.substring(0, 3).equals("SU?")) {
	    	if (!validateCRC(line,12)) {
	    		LOGGER.severe("CRC failed");
	        }
	    	else {
	    		Units = line.substring(5, 10);
	    	}
		}
    } catch (Exception e) {
    	LOGGER.severe(e.toString());
    }
    return Units;
}

/**
 * Uses the same first P line and 75-character checksum as extractHeaderDateFormat.
 */
private int extractNumRecords(String input) {
	BufferedReader reader = null;
    LineNumberReader lineReader = null;
    String line = null;
    int NumRecords = -1;
    try {
        reader = new BufferedReader(new StringReader(input));
        lineReader = new LineNumberReader(reader);
        do {
             line=lineReader.readLine();
        }while (line != null && (line.length() <= 0 || !line.substring(0, 1).equals("P")));
		if (line != null && line.substring(0, 1).equals("P")) {
			if (!validateCRC(line,75)) {
				LOGGER.severe("CRC failed");
			} else {
				// The count is three digits at columns 2–4, so it ranges from 0 to 999. A checksum
				// or parse failure returns -1, which the retry loop retries.
				NumRecords = Integer.parseInt(line.substring(2, 5));
        	}
		}
    } catch (Exception e) {
    	LOGGER.severe(e.toString());
    }
    return NumRecords;
}

/**
 * Finds the first line starting with F and checks 32 characters.
 */
private String extractCurrentDateTime(String input, String dateFormat) {
	BufferedReader reader = null;
    LineNumberReader lineReader = null;
    String dateTimeStr = null;
    GregorianCalendar cal;
    String line;
    try {
        reader = new BufferedReader(new StringReader(input));
        lineReader = new LineNumberReader(reader);
        do {
        	line = lineReader.readLine();
        } while (line != null && (line.length() <= 0 || !line.substring(0, 1).equals("F")));

        if (line == null) {
        	return null;
        } else if (line.substring(0, 1).equals("F")) {
	    	if (!validateCRC(line, 32)) {
	    		LOGGER.severe("CRC failed");
	    		return null;
	        }
			int day, month;
			// Day and month swap between columns 9–10 and 12–13 according to dateFormat, and a
			// null dateFormat throws, so null is returned. The month is lowered by one because
			// Calendar months start at 0. The year is the two digits at 15–16 plus 2000.
			if (dateFormat.equals(PROFILE_DATE_FORMAT_DMY)) {
				day = Integer.parseInt(line.substring(9, 11).trim());
				month = Integer.parseInt(line.substring(12, 14).trim()) - 1;
			} else {
				month = Integer.parseInt(line.substring(9, 11).trim()) - 1;
				day = Integer.parseInt(line.substring(12, 14).trim());
			}
			int year = Integer.parseInt(line.substring(15, 17).trim()) + 2000;
			
			int hour, min, sec;
			// Converts the 12-hour clock: 12 PM stays 12, 1–11 PM add 12, 12 AM becomes 0, and
			// other AM hours stay as they are. Any text other than PM at columns 29–30, blanks
			// included, counts as AM.
			if (line.substring(29, 31).equals("PM")) {
				int meterHour = Integer.parseInt(line.substring(20, 22).trim());
				if (meterHour == 12) {
					hour = meterHour;
				} else {
					hour = meterHour + 12;
				}
			} else {
				int meterHour = Integer.parseInt(line.substring(20, 22).trim());
				if (meterHour == 12) {
					hour = 0;
				} else {
					hour = meterHour;
				}
			}
			min = Integer.parseInt(line.substring(23, 25).trim());
			sec = Integer.parseInt(line.substring(26, 28).trim());
			// The fields are set and the zone switched to GMT before the time is read, and the
			// formatter uses this calendar, so the text keeps the meter's wall-clock values. For
			// example, month 10, day 03, year 24 and 02:05:09 PM in M.D.Y. order give 2024-10-03
			// 14:05:09.
			cal = new GregorianCalendar();
			cal.set(year, month, day, hour, min, sec);
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        sdf.setCalendar(cal);
	        dateTimeStr = sdf.format(cal.getTime());
        }
    } catch (Exception e) {
    	LOGGER.severe(e.toString());
    	return null;
    }
    return dateTimeStr;
}

private String getEventString(String line) {
    // The two digits are trimmed, so a leading space is allowed. A number above 15 throws
    // ArrayIndexOutOfBoundsException.
    int event = Integer.parseInt(line.substring(43, 45).trim());
    return eventType[event];
}



/**
 * Skips the header line, then treats every later line starting with P as one record with a
 * 45-character checksum. A record checksum failure returns null so the caller retries, and so
 * do other parse errors, which fall to the catch.
 */
private BmdtMeterData extractOnlyRecords(String input, String dateFormat) {
	// count numbers only the kept records and is used only in log messages.
	int count = 1;
	BmdtMeterData md = new BmdtMeterData();
	ArrayList<BmdtGlucoseRecord> glucoseRecordsList = new ArrayList<BmdtGlucoseRecord>();
	BufferedReader reader = null;
    LineNumberReader lineReader = null;
    String line;
    GregorianCalendar cal;
    String notes;
    int glucoseValue;
    try {
    	reader = new BufferedReader(new StringReader(input));
        lineReader = new LineNumberReader(reader);
		// Skip up to and including the header line
		do {
			line = lineReader.readLine();
		} while (line != null && (line.length() <= 0 || !line.substring(0, 1).equals("P")));

		// Lines that are empty or don't start with P are ignored.
		while ((line = lineReader.readLine()) != null) {
	        if (line.length() > 0 && line.substring(0, 1).equals("P")) {
	            BmdtGlucoseRecord glucoseRecord;
		    	if (!validateCRC(line,45)) {
		    		LOGGER.severe("CRC failed");
		            return null;
		        } else {
		            notes = getEventString(line);
		    		int day, month;
					// A null dateFormat from a failed header check throws here. A download with at
					// least one record line then returns null, while one with no record lines
					// succeeds with zero records.
					if (dateFormat.equals(PROFILE_DATE_FORMAT_DMY)) {
						day = Integer.parseInt(line.substring(9, 11).trim());
						month = Integer.parseInt(line.substring(12, 14).trim()) - 1;
					} else {
						month = Integer.parseInt(line.substring(9, 11).trim()) - 1;
						day = Integer.parseInt(line.substring(12, 14).trim());
					}
		            int year = Integer.parseInt(line.substring(15, 17).trim()) + 2000;
		            int hour, min, sec;
		            String time = line.substring(29, 31);
		            if (time.equals("PM")) {
		                hour = Integer.parseInt(line.substring(20, 22).trim());
		                if (hour != 12)
		                    hour += 12;
		            } else {
		                hour = Integer.parseInt(line.substring(20, 22).trim());
		                if (hour == 12)
		                    hour = 0;
		            }
		            min = Integer.parseInt(line.substring(23, 25).trim());
		            sec = Integer.parseInt(line.substring(26, 28).trim());
	                cal = new GregorianCalendar();
	                cal.set(year, month, day, hour, min, sec);
	                cal.setTimeZone(TimeZone.getTimeZone("GMT"));
	    	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The instant is copied into a second GMT calendar for the formatter, so the
                    // text is the same wall-clock form as in extractCurrentDateTime.
                    GregorianCalendar newCal = new GregorianCalendar();
                    newCal.setTimeInMillis(cal.getTimeInMillis());
                    newCal.setTimeZone(TimeZone.getTimeZone("GMT"));
	    	        sdf.setCalendar(newCal);
	    	        String timeStr = sdf.format(newCal.getTime());
	                
                    // Control solution and other marked records are skipped
                    if (line.substring(34,35).equalsIgnoreCase(CONTROL_SOLUTION_STR) || 
                        !line.substring(34,35).equalsIgnoreCase(" ")) {
                   		continue;
                    } else {
	                    // HIGH in columns 35–38 maps to 601; otherwise the reading is the three
	                    // digits at 36–38. Either is validated, so HIGH becomes 9999.
	                    if (line.substring(35,39).equalsIgnoreCase(HIGH_RESULT_STR)) {
	                        glucoseValue=PROFILE_HI_GLUCOSE_VALUE_RESULT;
	                    } else {
	                        // Columns 36–38 are trimmed, so a two-digit reading with a leading
	                        // space parses: " 95" gives 95, which validation keeps.
	                        glucoseValue =  Integer.parseInt(line.substring(36,39).trim());
	                    }
					glucoseValue = validateGlucoseValue(glucoseValue);
	                    LOGGER.info("Record: " +count +". " + timeStr + " " + glucoseValue + " " + notes);
	                    
	                    if (glucoseValue==-1) {
	                        return null;
	                    }
	                    glucoseRecord = new BmdtGlucoseRecord(timeStr, glucoseValue, notes);
							glucoseRecordsList.add(glucoseRecord);
							count++;
                    }
		        }
	        }
		}
		lineReader.close();
		reader.close();

		BmdtGlucoseRecord[] grArray = new BmdtGlucoseRecord[glucoseRecordsList
				.size()];
		glucoseRecordsList.toArray(grArray);
		// The stored count is the number of kept records. It can be lower than the header count
		// once flagged records are skipped.
		md.setNumRecords(grArray.length);
		LOGGER.info("Extracted Records: " + grArray.length);
		md.setGlucoseRecords(grArray, grArray.length);
		return md;
    }
    catch (Exception e) {
    	// Any parse error here, such as a short line or a non-numeric field, discards every record
    	// gathered so far.
    	LOGGER.info("Extract record failed: " + e);

    	return null;
    }
}

}//class

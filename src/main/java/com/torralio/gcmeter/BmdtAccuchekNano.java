/*
 * Reads a glucose meter over a serial link, where each exchange sends one-byte commands and
 * collects the reply with readLine, followed by a final 0x06 byte. init runs initMeter, which
 * queries serial number, units and record count in order and stores them in the shared md object
 * and meterNumRecords. The record readers start with getMeterFirstGlucoseRecord, which echoes back
 * the count digits saved by getMeterNumberOfRecords, then call getMeterNextGlucoseRecord once per
 * further record. Each reply is checked with an XOR checksum before fixed-offset ASCII fields are
 * cut out. NanoGlucoseRecord turns each record line into a value, timestamp and note.
 */
package com.torralio.gcmeter;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BmdtAccuchekNano extends BmdtBaseMeter
{
	private static final Logger LOGGER = Logger.getLogger(BmdtAccuchekNano.class.getName());
	
	static int MAX_RETRIES = 1;
		
	/**
	 * Created fresh by initMeter and returned by the getters, so init must run before any getter
	 * that writes to it.
	 */
	private BmdtMeterData md = null;
	
	/**
	 * One-byte commands. In each query the field bytes are sent first, 0x0D is sent last before
	 * the reply that carries data, and 0x06 follows that reply.
	 */
	private static byte[] HEX_6 = BmdtUtilities.hexStringToByteArray("06");
	private static byte[] HEX_9 = BmdtUtilities.hexStringToByteArray("09");
	private static byte[] HEX_D = BmdtUtilities.hexStringToByteArray("0D");
	private static byte[] HEX_B = BmdtUtilities.hexStringToByteArray("0B");
	private static byte[] HEX_CAN = BmdtUtilities.hexStringToByteArray("18");
	private static byte[] ASCII_1 = BmdtUtilities.hexStringToByteArray(BmdtUtilities.convertStringToHex("1"));
	private static byte[] ASCII_2 = BmdtUtilities.hexStringToByteArray(BmdtUtilities.convertStringToHex("2"));
	private static byte[] ASCII_3 = BmdtUtilities.hexStringToByteArray(BmdtUtilities.convertStringToHex("3"));
	private static byte[] ASCII_4 = BmdtUtilities.hexStringToByteArray(BmdtUtilities.convertStringToHex("4"));
	private static byte[] ASCII_a = BmdtUtilities.hexStringToByteArray(BmdtUtilities.convertStringToHex("a"));
	private static byte[] ASCII_C = BmdtUtilities.hexStringToByteArray(BmdtUtilities.convertStringToHex("C"));
	private static byte[] ASCII_I = BmdtUtilities.hexStringToByteArray(BmdtUtilities.convertStringToHex("I"));
	private static byte[] ASCII_S = BmdtUtilities.hexStringToByteArray(BmdtUtilities.convertStringToHex("S"));
	private static byte[] ASCII_QUOTE = BmdtUtilities.hexStringToByteArray(BmdtUtilities.convertStringToHex("`"));
	
	/**
	 * Inclusive range kept as read; validateGlucoseValue maps readings below it to -9999 and above
	 * it to 9999.
	 */
	private static int NANO_LO_GLUCOSE_VALUE_RESULT = 20;
	private static int NANO_HI_GLUCOSE_VALUE_RESULT = 600;
	/**
	 * Bit masks tested against the record's eight-hex-digit flag field: the meal bits choose the
	 * note, and any control-solution bit marks the record invalid.
	 */
	private static int NANO_BEFOREMEAL_FLAG = 0x00040000;
	private static int NANO_AFTERMEAL_FLAG = 0x00080000;
	private static int NANO_CONTROL_SOLUTION_1_FLAG = 0x00000020;
	private static int NANO_CONTROL_SOLUTION_2_FLAG = 0x00000010;
	private static int NANO_CONTROL_SOLUTION_3_FLAG = 0x00000400;
	private static int NANO_CONTROL_SOLUTION_UNKNOWN_FLAG = 0x00008000;
	
	/**
	 * Wait passed to each readDataFromSerialPort call; readLine keeps appending chunks until one
	 * of those calls returns null.
	 */
	private static long NANOTIMEOUT = 300;
	
	/**
	 * ASCII digits of the first three characters of the count reply, set only when that reply
	 * passes its check and sent back by getMeterFirstGlucoseRecord.
	 */
	byte[] numRecord_byte1, numRecord_byte2, numRecord_byte3;
	// The meter's count: md's count is replaced by the number of records each read returns.
	private int meterNumRecords;
	
    /**
     * A debugMode of 1 turns on all logging and any other value turns it off; the logger is
     * static, so the last instance built sets the level for all of them.
     */
    public BmdtAccuchekNano(InputStream iStream, OutputStream oStream, int debugMode)
    {
		super(iStream, oStream, debugMode);
		if (debugMode == 1)
			LOGGER.setLevel(Level.ALL);
		else
			LOGGER.setLevel(Level.OFF);
    }
    
    /**
     * Any exception here is swallowed, so a failed start leaves the instance with whatever
     * initMeter managed to fill in.
     */
    public void init()
    {
    	try
    	{
	    	LOGGER.info("BmdtAccuchekNano");
	     	
	    	// The baud rate and toggle steps run only when the base flag is set; the one-second
	    	// delay that follows runs in every case.
	    	if (ENABLE_CIRCUIT_TOGGLE_CMDS)
	    	{
		    	delay(FIVE_HUNDRED_MILLI_SECONDS);
		    	
		    	setSerialBaudRate(9600);
		    	
		    	delay(FIVE_HUNDRED_MILLI_SECONDS);
		    	
		        setSerialToggleState(3);
	    	}
	    	
	    	delay(ONE_THOUSAND_MILLI_SECONDS);
	        
	    	initMeter();
    	}
    	catch(Exception e) { }
    }

    /**
     * Queries the meter on each call; the version stays "N/A" from initMeter if the reply fails
     * its check.
     */
    public BmdtMeterData getSwInfoFromDevice()
    {
		getMeterSwVersion();
		return md;
    }

    /**
     * Returns what initMeter stored, without talking to the meter.
     */
    public BmdtMeterData getSerialNumFromDevice()
    {
		return md;
    }
    
	public BmdtMeterData getSettingsFromDevice() 
	{
		return md;
	}

	/**
	 * Replaces the "yyyy-MM-dd HH:mm:ss" format set by initMeter.
	 */
	public BmdtMeterData getDateFmtFromDevice() 
	{
		md.setDateFormat("mm/dd/yy");
		return md;
	}

	/**
	 * Zero if the count reply never passed its check.
	 */
	public int getNumOfRecordsFromDevice()
	{
		return meterNumRecords;
	}
	
    /**
     * Reads meterNumRecords records, one first and the rest next, and keeps only valid ones.
     * Returns null when the count is zero, the first record fails, or any later record fails,
     * which drops everything already read. Records invalid because of a control-solution flag
     * still use up a read.
     */
    public BmdtMeterData getAllRecordsFromDevice()
    {
   		BmdtGlucoseRecord[] grArray = null;
   		
   		ArrayList<BmdtGlucoseRecord> glucoseRecordsList = new ArrayList<BmdtGlucoseRecord>();
 
   		LOGGER.info("getAllRecordsFromDevice");
   		
   		int numRecords = meterNumRecords;
   		LOGGER.info("numRecords: " + numRecords);
   		
		if (numRecords > 0)
		{
			NanoGlucoseRecord nanoGlucoseRecord = getMeterFirstGlucoseRecord();
			if (nanoGlucoseRecord != null)
			{
				if (nanoGlucoseRecord.validRecord())
					glucoseRecordsList.add(new BmdtGlucoseRecord(nanoGlucoseRecord.getDateTime(), nanoGlucoseRecord.getValue(), nanoGlucoseRecord.getNote()));
				for (int i = 1; i < numRecords; i++)
				{
					nanoGlucoseRecord = getMeterNextGlucoseRecord();
					if (nanoGlucoseRecord != null)
					{
						if (nanoGlucoseRecord.validRecord())
							glucoseRecordsList.add(new BmdtGlucoseRecord(nanoGlucoseRecord.getDateTime(), nanoGlucoseRecord.getValue(), nanoGlucoseRecord.getNote()));
					}
					else
						return null;
					
					// With numRecords 4 the loop reports 25, 50 and 75 percent; it never reports
					// 100.
					if (bMR != null)
						bMR.updateProgressInPercent(i * 100 / numRecords);
				}
        	
	            // Convert list into array, and parse for 
	            // cases where two records have same Date/Time.
	
	            // Reverse the list so records run oldest first
	            Collections.reverse(glucoseRecordsList);
	 
	            // Convert list to array:
	            grArray = new BmdtGlucoseRecord[glucoseRecordsList.size()];
	            // The utility receives the list in oldest-first order, and the second reverse puts
	            // the array back in the order it was read.
	            glucoseRecordsList.toArray(grArray);
	            
	            BmdtUtilities.parseRecordsForIdenticalDateTime(grArray);
	            
	            // Reverse the array to match the meter display order
	            Collections.reverse(Arrays.asList(grArray));
	 
	            /*
	             * package the glucose record
	             * array list into a
	             * BmdtMeterData object.
	             */
	
	            md.setGlucoseRecords(grArray, grArray.length);
				// For example, 10 records read with 2 control tests leaves a count of 8.
				md.setNumRecords(grArray.length);
				return md;
			}
		}

		// Reached when the count is zero or the first record fails to read or check.
		return null;
    }
    
    /*
     * This method call reads records from the
     * meter and stops at the point records
     * precede or equal the specified date/time.
     */ 
	public BmdtMeterData getAllRecordsFromDeviceAfterDateTime(String dateTime)
	{
		// dateTime must match "yyyy-MM-dd HH:mm:ss", or the method returns null before talking to
		// the meter.
		BmdtGlucoseRecord[] grArray = null;
            
        // convert latest date time string into a date obj
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date tSS_dt_latestGlucoseRecord = null;
        Date tSS_dt_currentRecord = null;

        ArrayList<BmdtGlucoseRecord> glucoseRecordsList = new ArrayList<BmdtGlucoseRecord>();

        int numRecords = meterNumRecords;

		if (numRecords > 0)
		{
	        try
            {
                tSS_dt_latestGlucoseRecord = sdf.parse(dateTime);
            }
            catch (Exception e)
            {
            	return null;
            }
	                
            // A first record that is not newer only clears md's list. The loop below still reads
            // and compares the later records.
            NanoGlucoseRecord nanoGlucoseRecord = getMeterFirstGlucoseRecord();
            if (nanoGlucoseRecord != null)
            {
            	if (nanoGlucoseRecord.validRecord())
            	{
                    // convert current meter record time to a date obj
                    try
                    {
                    	tSS_dt_currentRecord = sdf.parse(nanoGlucoseRecord.getDateTime());
                    }
                    catch (Exception e)
                    {
	                      return null;
                    }

                    // If the current meter record date is
                    // less than or equal the latestRecode's date,
                    // then either this is the same record
                    // or one that preceeds the latest record
                    // on file.
                    if (compareTo(tSS_dt_latestGlucoseRecord, tSS_dt_currentRecord) >= 0)
                    {
                        // nothing newer than the latest record
                        // on file, so clear the record list.
                        md.setGlucoseRecords(null, 0);
                    }
                    else
    					glucoseRecordsList.add(new BmdtGlucoseRecord(nanoGlucoseRecord.getDateTime(), nanoGlucoseRecord.getValue(), nanoGlucoseRecord.getNote()));
            	}

    			// The loop stops at the first valid record whose compareTo result is zero or more,
    			// so records after it on the meter are not fetched and progress stops short.
    			for (int i = 1; i < numRecords; i++)
    			{
    				nanoGlucoseRecord = getMeterNextGlucoseRecord();
    	            if (nanoGlucoseRecord != null)
    	            {
    	            	if (nanoGlucoseRecord.validRecord())
    	            	{
    	                    // convert current meter record time to a date obj
    	                    try
    	                    {
    	                    	tSS_dt_currentRecord = sdf.parse(nanoGlucoseRecord.getDateTime());
    	                    }
    	                    catch (Exception e)
    	                    {
    		                      return null;
    	                    }

    	                    // If the current meter record date is
    	                    // less than or equal the latestRecode's date,
    	                    // then either this is the same record
    	                    // or one that preceeds the latest record
    	                    // on file.
    	                    if (compareTo(tSS_dt_latestGlucoseRecord, tSS_dt_currentRecord) >= 0)
    	                    {
    	                        // this one and all preceeding are
    	                        // older than the latest record,
    	                        // so stop record collection right here.
    	                        break;
    	                    }
    	                    else
    	    					glucoseRecordsList.add(new BmdtGlucoseRecord(nanoGlucoseRecord.getDateTime(), nanoGlucoseRecord.getValue(), nanoGlucoseRecord.getNote()));
    	            	}
    	            }
    	            else
    					return null;
    				
				    // Progress is measured against the full count even when the loop breaks early.
				    if (bMR != null)
				    	bMR.updateProgressInPercent(i * 100 / numRecords);
    			}

                /*
                 * Convert list into array, and parse for 
                 * cases where two records have same Date/Time.
                 */

                // Reverse the list so records run oldest first
                Collections.reverse(glucoseRecordsList);
 
                // Convert list to array:
                grArray = new BmdtGlucoseRecord[glucoseRecordsList.size()];
                glucoseRecordsList.toArray(grArray);
            
                BmdtUtilities.parseRecordsForIdenticalDateTime(grArray);
            
                // Reverse the array to match the meter display order
                Collections.reverse(Arrays.asList(grArray));
 
                /*
                 * package the glucose record
                 * array list into a
                 * BmdtMeterData object.
                 */

                md.setGlucoseRecords(grArray, grArray.length);
				md.setNumRecords(grArray.length);
				return md;
            }
		}

		return null;
	}
	
	/**
	 * recNum is one-based. For recNum 3 the loop reads at i=1 and i=2, then breaks, returning the
	 * third record. A recNum above the count, or below 1, never meets the break, so every record
	 * is read and the last one read is returned.
	 */
	public BmdtGlucoseRecord getRecordFromDevice(int recNum)
	{
		int numRecords = meterNumRecords;
        
        if (numRecords > 0)
        {
    		// Start at first glucose record
           	NanoGlucoseRecord nanoGlucoseRecord = getMeterFirstGlucoseRecord();
		
            if (recNum == 1)
            {
                if (nanoGlucoseRecord != null && nanoGlucoseRecord.validRecord())
                	return new BmdtGlucoseRecord(nanoGlucoseRecord.getDateTime(), nanoGlucoseRecord.getValue(), nanoGlucoseRecord.getNote());
                return null;
            }
            else
            {
                // Advance to the desired record number
                for (int i = 1; i < numRecords; i++)
                {
                	nanoGlucoseRecord = getMeterNextGlucoseRecord();
                    if (i == recNum - 1) 
                    	break;
                }

                // A record that failed to read earlier in the loop is replaced by the next one
                // read, so only the last read decides the result.
                if (nanoGlucoseRecord != null)
                {
                	if (nanoGlucoseRecord.validRecord())
        				return new BmdtGlucoseRecord(nanoGlucoseRecord.getDateTime(), nanoGlucoseRecord.getValue(), nanoGlucoseRecord.getNote());
                }
                return null;
            }
        }
        
		return null;
	}

	/**
	 * If either reply fails its check, md keeps its previous time, which is "N/A" right after
	 * initMeter.
	 */
	public BmdtMeterData getCurrentDateTimeFromDevice() 
	{
		getMeterDateTime();

		return md;
	}

	/**
	 * The final 0x06 and 200 ms pause go out before the base class closes the streams.
	 */
	public void closestreams()
	{
		shutdownMeter();
        super.closestreams(-1);
	}
	
    /**
     * The order matters: the link is opened and reset before any query, and the count must come
     * last among these steps for the record readers to work. An exception skips the remaining
     * steps, but the defaults below are still set.
     */
    private void initMeter()
    {
		md = new BmdtMeterData();
	    
		try
		{
		    connectMeter();
		    resetMeter();
		    getMeterSerial();
		    getMeterUnits();
		    
		    getMeterNumberOfRecords();
		}
  		catch(Exception e) { System.out.println("Exception: " + e.toString()); }
  	  
  	  	// These stay as placeholders until getSwInfoFromDevice or getCurrentDateTimeFromDevice
  	  	// fetches real values.
  	  	md.setSwVersion("N/A");
  	  	md.setSwDate("N/A");
  	  	md.setCurrentDateTime("N/A");
  	  	md.setDateFormat("yyyy-MM-dd HH:mm:ss");
  	  
  	  	LOGGER.info("serailNumber = " + md.getSerialNum());
  	  	LOGGER.info("Date/Time = " + md.getCurrentDateTime());
  	  	LOGGER.info("Units = " + md.getUnits());
  	  	LOGGER.info("Number of records = " + md.getNumRecords());
    }
    
	/**
	 * Clears stale input first, so the reply read here belongs to this command; that reply is
	 * discarded.
	 */
	private void connectMeter()
	{
		LOGGER.info("connectMeter");
		
  	  	flushInputFromSerialPort();
  	  		
		sendRequesttoDevice(HEX_CAN);
		readLine();
	}
	
	/**
	 * Only the reply to 0x0D is kept, for logging its length; the other replies are read just to
	 * drain the line.
	 */
	private void resetMeter()
	{
		LOGGER.info("resetMeter");
		
  	  	flushInputFromSerialPort();

		sendRequesttoDevice(HEX_B);
  	  	readLine();
		sendRequesttoDevice(HEX_D);
  	  	
  	  	byte[] data = readLine();

  	  	sendRequesttoDevice(HEX_6);
  	  	readLine();
  	  	
  	  	LOGGER.info("Got " + data.length + " bytes");
	}
	
	private void shutdownMeter()
	{
		sendRequesttoDevice(HEX_6);
		delay(TWO_HUNDRED_MILLI_SECONDS);
	}
	
	private void getMeterName()
	{
		LOGGER.info("getMeterName");
		
		sendRequesttoDevice(ASCII_I);
  	  	readLine();
		sendRequesttoDevice(HEX_D);
  	  	byte[] data = readLine();

  	  	sendRequesttoDevice(HEX_6);
  	  	readLine();

  	  	if (isValidCRC(data))
  	  	{
  	  		// Assume response is ASCII.
  	  		// Strip the 5-byte header and the 4-byte trailer
  	  		String meterName = (new String(data)).substring(5, data.length - 4);
  	  		LOGGER.info("meterName = " + meterName);
  	  	}
	}
	
	/**
	 * The serial number is built from two queries, field 4 then field 3, joined in that order. The
	 * second query runs only if the first passes its check, and the serial number is set only if
	 * both pass.
	 */
	private void getMeterSerial()
	{
		LOGGER.info("getMeterSerial");
		
		sendRequesttoDevice(ASCII_C);
  	  	readLine();
		sendRequesttoDevice(HEX_9);
  	  	readLine();

		sendRequesttoDevice(ASCII_4);
  	  	readLine();
		sendRequesttoDevice(HEX_D);
  	  	byte[] data = readLine();
  	  	sendRequesttoDevice(HEX_6);
  	  	readLine();

  	  	if (isValidCRC(data))
  	  	{
  	  		// Assume response is ASCII.
  	  		// Strip the 5-byte header and the 4-byte trailer
  			String serialNumber1 = (new String(data)).substring(5, data.length - 4);

  			sendRequesttoDevice(ASCII_C);
  	  		readLine();
  			sendRequesttoDevice(HEX_9);
  	  		readLine();
  			sendRequesttoDevice(ASCII_3);
  	  		readLine();
  			sendRequesttoDevice(HEX_D);
  	  		data = readLine();
  			sendRequesttoDevice(HEX_6);
  	  		readLine();
  	  	
  	  		if (isValidCRC(data))
  	  		{
  	  			// Assume response is ASCII.
  	  			// Strip the 5-byte header and the 4-byte trailer
  				String serialNumber2 = (new String(data)).substring(5, data.length - 4);
  	  		
  				String serialNumber = serialNumber1 + serialNumber2;
  	  			LOGGER.info("serialNumber = " + serialNumber);
  	  			md.setSerialNum(serialNumber);
  	  		}
  	  	}
	}
	
	/**
	 * The first query returns date digits as yymmdd and the second returns time digits as hhmmss.
	 * The time is stored only if both replies pass their checks.
	 */
	private void getMeterDateTime()
	{
		LOGGER.info("getMeterDateTime");
		
  	  	sendRequesttoDevice(ASCII_S);
  	  	readLine();
  	  	sendRequesttoDevice(HEX_9);
  	  	readLine();
  	  	sendRequesttoDevice(ASCII_1);
  	  	readLine();
  	  	sendRequesttoDevice(HEX_D);
  	  	byte[] data = readLine();
  	  	sendRequesttoDevice(HEX_6);
  	  	readLine();

  	  	if (isValidCRC(data))
  	  	{
  	  		// Assume response is ASCII.
  	  		// Strip the 5-byte header and the 4-byte trailer
  			String result1 = (new String(data)).substring(5, data.length - 4);

  			// The year is the two digits plus 2000, and the month is reduced by 1 because Calendar
  			// counts months from 0.
  			int year = Integer.parseInt(result1.substring(0, 2)) + 2000;
  			int month = Integer.parseInt(result1.substring(2, 4)) - 1;
  			int day = Integer.parseInt(result1.substring(4, 6));

			LOGGER.info("year = " + year + " month = " + month + " day = " + day);

  			sendRequesttoDevice(ASCII_S);
  	  		readLine();
  	  		sendRequesttoDevice(HEX_9);
  	  		readLine();
  	  		sendRequesttoDevice(ASCII_2);
  	  		readLine();
  	  		sendRequesttoDevice(HEX_D);
  	  		data = readLine();
  	  		sendRequesttoDevice(HEX_6);
  	  		readLine();
  	  	
  	  		if (isValidCRC(data))
  	  		{
  	  			// Assume response is ASCII.
  	  			// Strip the 5-byte header and the 4-byte trailer
  				String result2 = (new String(data)).substring(5, data.length - 4);
  				
				// For example, "134502" gives hour 13, minute 45 and second 2.
				int hour = Integer.parseInt(result2.substring(0, 2));
	  			int minutes = Integer.parseInt(result2.substring(2, 4));
		  		int seconds = Integer.parseInt(result2.substring(4, 6));
		  		
				LOGGER.info("hour = " + hour + " min = " + minutes + " sec = " + seconds);
		
				Calendar cal = new GregorianCalendar();
				cal.set(year, month, day, hour, minutes, seconds);
				cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		
	            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	            // The formatter is given the same calendar, so its output uses that calendar's
	            // time zone.
	            sdf.setCalendar(cal);
	  			md.setCurrentDateTime(sdf.format(cal.getTime()));
  	  		}
  	  	}	
	}
	
	/**
	 * Any reply text other than "mg/dL", compared case-insensitively, is stored as "mmoL". A
	 * failed check leaves the units unset.
	 */
	private void getMeterUnits()
	{
		LOGGER.info("getMeterUnits");
		
  	  	sendRequesttoDevice(ASCII_S);
  	  	readLine();
  	  	sendRequesttoDevice(HEX_9);
  	  	readLine();
  	  	sendRequesttoDevice(ASCII_3);
  	  	readLine();
  	  	sendRequesttoDevice(HEX_D);
  	  	byte[] data = readLine();
  	  	sendRequesttoDevice(HEX_6);
  	  	readLine();

  	  	if (isValidCRC(data))
  	  	{
  	  		// Assume response is ASCII.
  	  		// Strip the 5-byte header and the 4-byte trailer
  			String units = (new String(data)).substring(5, data.length - 4);
  			
  			if (units.equalsIgnoreCase("mg/dL"))
  	  			md.setUnits("mg/dL");
  			else
  	  			md.setUnits("mmoL");
  	  	}	
	}
	
	private void getMeterSwVersion()
	{
		LOGGER.info("getMeterSwVersion");
		
  	  	sendRequesttoDevice(ASCII_C);
  	  	readLine();
  	  	sendRequesttoDevice(HEX_9);
  	  	readLine();
  	  	sendRequesttoDevice(ASCII_1);
  	  	readLine();
  	  	sendRequesttoDevice(HEX_D);
  	  	byte[] data = readLine();
  	  	sendRequesttoDevice(HEX_6);
  	  	readLine();

  	  	if (isValidCRC(data))
  	  	{
  	  		// Assume response is ASCII.
  	  		// Strip the 5-byte header and the 4-byte trailer
  			String swVers = (new String(data)).substring(5, data.length - 4);

  			LOGGER.info("swVers = " + swVers);
  	  		
  			md.setSwVersion(swVers);
  			md.setSwDate("N/A");
  	  	}	
	}

	/**
	 * The stripped reply must be a number with at least three characters; otherwise parseInt or
	 * substring throws and initMeter's catch skips the rest of its steps.
	 */
	private void getMeterNumberOfRecords()
	{
		LOGGER.info("getMeterNumberOfRecords");
		
  	  	sendRequesttoDevice(ASCII_QUOTE);
  	  	readLine();
  	  	sendRequesttoDevice(HEX_D);
  	  	byte[] data = readLine();
  	  	
  	  	sendRequesttoDevice(HEX_6);
  	  	readLine();

  	  	if (isValidCRC(data))
  	  	{
  	  		// Assume response is ASCII.
  	  		// Strip the 5-byte header and the 4-byte trailer
  	  		String dataStr = (new String(data)).substring(5, data.length - 4);
  	  		
  	  		int numRecords = Integer.parseInt(dataStr);

  	  		LOGGER.info("numRecords " + numRecords);
  	  		
    	  	// Keep the first three digits of the count as ASCII bytes;
    	  	// they are sent back when requesting the records.
      	  	numRecord_byte1 = BmdtUtilities.hexStringToByteArray(BmdtUtilities.convertStringToHex(dataStr.substring(0,1)));
      	  	// For example, "025" gives the bytes '0', '2' and '5', and a count of 25.
      	  	numRecord_byte2 = BmdtUtilities.hexStringToByteArray(BmdtUtilities.convertStringToHex(dataStr.substring(1,2)));
      	  	numRecord_byte3 = BmdtUtilities.hexStringToByteArray(BmdtUtilities.convertStringToHex(dataStr.substring(2,3)));
    
  	  		md.setNumRecords(numRecords);
  	  		meterNumRecords = numRecords;
  	  	}	
	}
	
	/**
	 * This exchange sends no closing 0x06; the 0x06 sent by getMeterNextGlucoseRecord both
	 * acknowledges this reply and asks for the next one. It must run after a valid count reply has
	 * set the three digit bytes.
	 */
	private NanoGlucoseRecord getMeterFirstGlucoseRecord()
	{
  	  	LOGGER.info("getMeterFirstGlucoseRecord");

    	sendRequesttoDevice(ASCII_a);
    	readLine();
    	sendRequesttoDevice(HEX_9);
    	readLine();
    	sendRequesttoDevice(ASCII_1);
    	readLine();
    	sendRequesttoDevice(HEX_9);
    	readLine();
    	sendRequesttoDevice(numRecord_byte1);
    	readLine();
    	sendRequesttoDevice(numRecord_byte2);
    	readLine();
    	sendRequesttoDevice(numRecord_byte3);
    	readLine();
    	sendRequesttoDevice(HEX_D);
    	byte[] data = readLine();
    	if (data != null)
    	{
			if (isValidCRC(data))
			{
				LOGGER.info("Got " + data.length + " bytes");
				// Drops the leading byte so the record starts at the same offset as the replies
				// from getMeterNextGlucoseRecord, which NanoGlucoseRecord's fixed offsets depend
				// on.
				byte[] recordBytes = new byte[data.length - 1];
				System.arraycopy(data, 1, recordBytes, 0, data.length - 1);
				return new NanoGlucoseRecord(recordBytes);
			}
    	}
		return null;
	}
	
	private NanoGlucoseRecord getMeterNextGlucoseRecord()
	{
  	  	LOGGER.info("getMeterNextGlucoseRecord");

    	sendRequesttoDevice(HEX_6);
    	byte[] data = readLine();
    	if (data != null)
    	{
			// Since isValidCRC() expects a leading byte
			// before the record data, compensate for
			// this by using an offset of 1.
    		byte[] dataX = new byte[data.length + 1];
    		System.arraycopy(data, 0, dataX, 1, data.length);
    		
			if (isValidCRC(dataX))
			{
				LOGGER.info("Got " + data.length + " bytes");
				// The unshifted reply is parsed, so the added byte is used only for the check.
				return new NanoGlucoseRecord(data);
			}
    	}
		return null;
	}
	
	/**
	 * Joins every chunk that arrives before a read returns null. For example, chunks of 10 and 5
	 * bytes give a 15-byte line. A result of zero or one byte comes back as null, so a one-byte
	 * reply looks the same as no reply.
	 */
	private byte[] readLine()
    {
    	byte[] line = new byte[0];
    	
    	byte[] tempLine = readDataFromSerialPort(NANOTIMEOUT);
    	
    	while (tempLine != null)
    	{
            // Create new array
            byte[] tmp = line;
            line = new byte[tmp.length + tempLine.length];

            // Copy elements from previous array
            System.arraycopy(tmp, 0, line, 0, tmp.length);

            // Copy elements from second array
            System.arraycopy(tempLine, 0, line, tmp.length, tempLine.length);
            
            tempLine = readDataFromSerialPort(NANOTIMEOUT);
    	}
    	
    	if (line == null || line.length <= 1)
    		line = null;
    	
    	return line;
    }

    private boolean isValidCRC(byte[] data)
	{
    	boolean validCRC = false;
    	// readLine gives null for no reply.
    	if (data == null)
    		return validCRC;
		// The CRC covers the bytes between the 4-byte header and the 3-byte trailer.
		    	String recvCRC = (new String(data)).substring(data.length - 3, data.length - 1);
		    	// For a 20-byte reply, the received check is characters 17 and 18, and the
		    	// computed one covers bytes 4 to 16, which is 13 bytes, or 20 minus 7. A reply
		    	// shorter than 7 bytes makes these bounds negative and throws.
		    	byte[] crcData = new byte[data.length - 7];
		    	System.arraycopy(data, 4, crcData, 0, data.length - 7);
		    	String calcCRC = calculateNanoCRC(crcData);
		    	if (!calcCRC.equalsIgnoreCase(recvCRC))
		    	{
		    		LOGGER.info("CRC Check Failed!");
		    	}
		    	else
		    	{
		    		LOGGER.info("CRC Check Passed!");
		    		LOGGER.info("recvCRC = " + recvCRC);
					LOGGER.info("calcCRC = " + calcCRC);
					validCRC = true;
		    	}
		return validCRC;
	}
    
    private String calculateNanoCRC(byte[] bytes)
    {
		// Initial value must be 6e
		byte calcCRC = 0x6e;
		
		// The result is the XOR of all bytes, starting from 0x6e. For example, the single byte
		// 0x01 gives 0x6f, or "6f", and an empty array gives "6e".
		for (int i = 0; i < bytes.length; i++)
			calcCRC = (byte)(bytes[i] ^ calcCRC);
		
		// Two hex digits of the unsigned byte, so 0x05 gives "05" and 0x9c gives "9c". The result
		// is compared case-insensitively with the two received characters.
		return String.format("%02x", calcCRC & 0xff);
    }
    
    /**
     * Parses an ASCII record at fixed offsets: value at characters 4 to 6, hour and minute at 8 to
     * 11, yymmdd at 13 to 18, and flags at 20 to 27. Non-digit text throws NumberFormatException,
     * and the record readers do not catch it.
     */
    private class NanoGlucoseRecord
    {
    	private String dateTime;
    	private int glucoseValue;
    	private String note;
    	
    	/**
    	 * Starts true and is cleared when any control-solution bit is set.
    	 */
    	private boolean validRecord = true;
    	
    	NanoGlucoseRecord(byte[] nanoGlucoseRecordBytes)
    	{
	    	String nanoGlucoseDataString = (new String(nanoGlucoseRecordBytes));
			LOGGER.info("Glucose Record: " + nanoGlucoseDataString);
			
			BmdtUtilities.calculate1ByteChecksum(nanoGlucoseRecordBytes, nanoGlucoseRecordBytes.length - 6);
			nanoGlucoseDataString.substring(17, 19);
			
		    // For example, "105" at these offsets gives 105, which is within range and kept.
		    glucoseValue = Integer.parseInt(nanoGlucoseDataString.substring(4, 7));
		    glucoseValue = validateGlucoseValue(glucoseValue);
		    
			int hour = Integer.parseInt(nanoGlucoseDataString.substring(8, 10));
			int minutes = Integer.parseInt(nanoGlucoseDataString.substring(10, 12));
			// Records carry no seconds, so every timestamp ends in :00.
			int seconds = 0;
			int year = Integer.parseInt(nanoGlucoseDataString.substring(13, 15)) + 2000;
			int month = Integer.parseInt(nanoGlucoseDataString.substring(15, 17)) - 1;
			int day = Integer.parseInt(nanoGlucoseDataString.substring(17, 19));
			
			Calendar cal = new GregorianCalendar();
			cal.set(year, month, day, hour, minutes, seconds);
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setCalendar(cal);
			dateTime = sdf.format(cal.getTime());
			
			// Record flags are sent as 8 hex digits
			String recordFlag = nanoGlucoseDataString.substring(20, 28);
			// The flags are parsed in base 16. For example, "00040000" gives the note "Before
			// Meal" and leaves the record valid.
			note = parseGlucoseResultCommentField(Integer.parseInt(recordFlag, 16));
			parseGlucoseResultControlSolutionField(Integer.parseInt(recordFlag, 16));
    	}
    	
    	String getDateTime() { return dateTime; }
    	
    	int getValue() { return glucoseValue; }
    	
    	String getNote() { return note; }
    	
    	boolean validRecord() { return validRecord; }
    	
    	/**
    	 * For example, 15 becomes -9999, 650 becomes 9999, and 20 or 600 are kept as they are.
    	 */
    	private int validateGlucoseValue(int glucoseRecordValue)
    	{
    		if (glucoseRecordValue < NANO_LO_GLUCOSE_VALUE_RESULT) // low RES
    		{
	   			return -9999;
    		}
    		else if (glucoseRecordValue > NANO_HI_GLUCOSE_VALUE_RESULT) // hi RES
    		{
	   			return 9999;
    		}
    		else if ((glucoseRecordValue >= NANO_LO_GLUCOSE_VALUE_RESULT) && (glucoseRecordValue <= NANO_HI_GLUCOSE_VALUE_RESULT))
    		{
    			return glucoseRecordValue;
    		}
    		else
    		{
    			validRecord = false;
    			return -1;
    		}
    	}
    	
    	/**
    	 * The before-meal bit is tested first, so a record with both meal bits set reads "Before
    	 * Meal".
    	 */
    	private String parseGlucoseResultCommentField(int recordFlag)
    	{
    		if ((recordFlag & NANO_BEFOREMEAL_FLAG) != 0)
    			return "Before Meal";
    		else if ((recordFlag & NANO_AFTERMEAL_FLAG) != 0)
    			return "After Meal";
    		else
    			return "";
    	}
    	
    	/**
    	 * For example, 0x00000020 marks the record invalid, while 0x00040000 alone leaves it
    	 * valid.
    	 */
    	private void parseGlucoseResultControlSolutionField(int recordFlag)
      	{
      		if ((recordFlag & NANO_CONTROL_SOLUTION_1_FLAG) != 0 || (recordFlag & NANO_CONTROL_SOLUTION_2_FLAG) != 0 || (recordFlag & NANO_CONTROL_SOLUTION_3_FLAG) != 0 || (recordFlag & NANO_CONTROL_SOLUTION_UNKNOWN_FLAG) != 0)
      			validRecord = false;
      	}
     }
}

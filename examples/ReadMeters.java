/*
 * Reads two simulated meters through the library's drivers and prints what each returns. Each
 * simulated meter is loaded with readings, then its input and output streams are handed to a
 * driver, and print asks that driver for its serial number and every record before closing its
 * streams. The BmdtAccuchekNano driver gets init() before any request, as in its tests; the
 * BmdtProfile driver is used without it.
 */
import com.torralio.gcmeter.BmdtAccuchekNano;
import com.torralio.gcmeter.BmdtBaseMeter;
import com.torralio.gcmeter.BmdtGlucoseRecord;
import com.torralio.gcmeter.BmdtMeterData;
import com.torralio.gcmeter.BmdtProfile;
import com.torralio.gcmeter.standin.SimulatedNanoMeter;
import com.torralio.gcmeter.standin.SimulatedProfileMeter;

/**
 * Example of the meter library: each driver reads a stand-in meter holding a few readings and
 * prints its serial number and the records read. Run after the build:
 * java -cp target/classes examples/ReadMeters.java
 */
public class ReadMeters {
	public static void main(String[] args) {
		SimulatedProfileMeter profileMeter = new SimulatedProfileMeter("PRF123456", "01.02.003",
				"11/22/12", "mg/dL", "M.D.Y.", "2013-03-01 09:30:00");
		profileMeter.addReading("2013-02-27 07:15:00", "104", 1, ' ');
		// A HIGH reading comes back with the value 9999, as BmdtProfileTest expects.
		profileMeter.addReading("2013-02-28 20:05:00", "HIGH", 7, ' ');
		BmdtProfile profile = new BmdtProfile(profileMeter.getInputStream(),
				profileMeter.getOutputStream(), 0);
		print("Profile", profile);

		SimulatedNanoMeter nanoMeter = new SimulatedNanoMeter("NANO0042", "mg/dL", "V1.20",
				"2013-03-01 09:30:00");
		nanoMeter.addReading("2013-02-27 07:15", 98, 0x00040000);
		nanoMeter.addReading("2013-02-28 20:05", 140, 0x00080000);
		BmdtAccuchekNano nano = new BmdtAccuchekNano(nanoMeter.getInputStream(),
				nanoMeter.getOutputStream(), 0);
		nano.init();
		print("Accu-Chek Nano", nano);
	}

	private static void print(String name, BmdtBaseMeter meter) {
		System.out.println(name + " serial number: " + meter.getSerialNumFromDevice().getSerialNum());
		BmdtMeterData records = meter.getAllRecordsFromDevice();
		for (BmdtGlucoseRecord record : records.getGlucoseRecords()) {
			System.out.println("  " + record.getDateTime() + "  " + record.getValue() + "  "
					+ record.getNotes());
		}
		// Closes both streams, so the driver can't be asked anything more once print returns.
		meter.closestreams();
	}
}

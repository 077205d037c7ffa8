/*
 * Stand-in for a glucose meter on a serial link, a device that isn't here: the base of the
 * simulated meters. The driver reads getInputStream() and writes getOutputStream(), piped streams
 * whose other ends a thread of the meter holds; it answers each byte that the driver sends.
 */
package com.torralio.gcmeter.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public abstract class SimulatedMeter {
	private final PipedInputStream driverIn = new PipedInputStream(1 << 16);
	private final PipedInputStream meterIn = new PipedInputStream();
	private final PipedOutputStream meterOut;
	private final PipedOutputStream driverOut;

	protected SimulatedMeter() {
		try {
			meterOut = new PipedOutputStream(driverIn);
			driverOut = new PipedOutputStream(meterIn);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Thread thread = new Thread(this::answerDriver, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	public InputStream getInputStream() {
		return driverIn;
	}

	public OutputStream getOutputStream() {
		return driverOut;
	}

	/** The reply to one byte from the driver, or null for none. */
	protected abstract byte[] answer(int b);

	private void answerDriver() {
		try {
			int b;
			while ((b = meterIn.read()) != -1) {
				byte[] reply = answer(b);
				if (reply != null) {
					meterOut.write(reply);
					meterOut.flush();
				}
			}
		} catch (IOException e) {
			// The driver closed its streams.
		}
	}
}

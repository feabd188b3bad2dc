package com.i2c.services.hsm;

import com.i2c.logger.api.CommonUtilities;
import com.i2c.logger.api.Constants;
import com.i2c.logger.api.LogLevel;

/**
 * This class does the work of a period reinitialization of the lost connections
 * of the HSM's issued by the HSMPool to Apps. The constructor takes two params
 * hsmPool reference and the time interval at which the period re-initialisations
 * happens.
 */

public class ReInitMntrThread extends Thread {
	private HSMPool hsmPool;
	private int sleepTime;

	/**
	 * Constructor for ReInitMntrThread class.
	 */

	public ReInitMntrThread(HSMPool hsmPool, int sleepTime) {
		// A value of 3 gives 30,000 ms. Above 214,748 the int product overflows.
		this.hsmPool = hsmPool;
		// interval is given in units of 10 seconds
		this.sleepTime = 10000 * sleepTime;
	}

	/**
	 * Run method of ReInitMntrThread.
	 */

	public void run() {
		// Never exits. An interrupt is swallowed and the next pass sleeps the full interval again.
		while (true) {
			try {
				CommonUtilities.getLogger().log(
						LogLevel.getLevel(Constants.LOG_INFO),
						"Thread is sleeping ");
				Thread.sleep(sleepTime);
				hsmPool.reInitialize(hsmPool.getCnfFile());
			}

			catch (InterruptedException ie) {
			}
		}
	}
}

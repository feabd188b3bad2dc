package com.i2c.services.hsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

/** In a JVM of its own: a started monitor re-initialises its pool every 10 seconds for good. */
public class ReInitMonitorTest extends StandInTestCase {

    @Test
    public void faultStartsTheMonitorOnlyWhenAutoReinitIsSet() throws Exception {
        HSMPool obj_off = new HSMPool("hsm.log", config("auto_reinit=0"));
        HSMPool obj_on = new HSMPool("hsm.log", config("auto_reinit=1"));
        stopStandIn("127.0.0.2");
        assertEquals("00", obj_off.generateCVV(0, CARD, "2912", "101").getResponseCode());
        assertTrue(mailbox().contains("marked as faulty"));
        assertEquals(0, monitors());

        assertEquals("00", obj_on.generateCVV(0, CARD, "2912", "101").getResponseCode());
        // Both connections to 127.0.0.2 failed and were marked faulty; one monitor runs.
        assertEquals(1, monitors());
        assertFalse(mailbox().contains("Subject: HSM pool re-initialized"));
        // auto_reinit_interval=1: the monitor re-initialises the pool after 10 seconds.
        for (int i = 0; i < 30 && !mailbox().contains("Subject: HSM pool re-initialized"); i++) {
            Thread.sleep(1000);
        }
        assertTrue(mailbox().contains("Subject: HSM pool re-initialized"));
    }

    private static int monitors() {
        int i_count = 0;
        for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
            if (it.next() instanceof ReInitMntrThread) {
                i_count++;
            }
        }
        return i_count;
    }
}

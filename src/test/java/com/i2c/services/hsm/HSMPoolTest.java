/*
 * Exercises HSMPool against HSMStandIn server processes and a one-connection scripted server, both
 * set up by StandInTestCase. Each test writes a configuration file with config() and builds a pool
 * from it. It then calls the pool's encryption, card-verification and PIN methods and checks the
 * response codes and data, and the text the pool appends to the admin mailbox file. Some tests
 * stop a server partway through. They then check that calls still succeed through the other
 * configured HSM, or return null when none is left, and that the mailbox names the stopped
 * address.
 */
package com.i2c.services.hsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

import com.i2c.hsm.api.HSMResponse;

public class HSMPoolTest extends StandInTestCase {

    @Test
    public void poolBuildsFromValidFileAndRefusesBadValue() throws Exception {
        // With no overrides config() writes the default two-HSM file; the pool must report back
        // exactly the path string it was built from.
        String str_file = config();
        assertEquals(str_file, new HSMPool("hsm.log", str_file).getCnfFile());
        // Properties keeps a trailing space; the value is still a number.
        new HSMPool("hsm.log", config("init_pool_size=4 "));
        // A non-numeric init_pool_size must make the constructor throw IOException, and the
        // mailbox must name the offending key; a constructor that accepts it fails the test
        // through fail().
        try {
            new HSMPool("hsm.log", config("init_pool_size=four"));
            fail("a pool size that isn't a number was taken");
        } catch (IOException a_ex) {
            assertTrue(mailbox().contains("Key Name = init_pool_size"));
        }
    }

    @Test
    public void encryptDecryptRoundTrip() throws Exception {
        HSMPool obj_pool = new HSMPool("hsm.log", config());
        String str_cipher = obj_pool.doEncrypt("card holder data");
        assertFalse("card holder data".equals(str_cipher));
        assertEquals("card holder data", obj_pool.doDecrypt(str_cipher));
        // Key index 13 must exist in stubs/hsm-keys.properties. The keyed cipher must differ from
        // the one-argument cipher, so that key must differ from whichever key the one-argument
        // call uses.
        String str_keyedCipher = obj_pool.doEncrypt("card holder data", 13);
        assertFalse(str_cipher.equals(str_keyedCipher));
        assertEquals("card holder data", obj_pool.doDecrypt(str_keyedCipher, 13));
    }

    @Test
    public void cardVerificationCodesVerifyAndWrongCodesAreRefused() throws Exception {
        HSMPool obj_pool = new HSMPool("hsm.log", config());
        // Each generate call is followed by a verify with the same card, expiry 2912 and service
        // code, which must answer 00, and a verify with an altered code, which must answer 01.
        // CVC2 and CVV2 use service code 000.
        String str_code = obj_pool.generateCVC(0, CARD, "2912", "101").getResponseData();
        assertEquals("00", obj_pool.verifyCVC(0, CARD, "2912", "101", str_code).getResponseCode());
        assertEquals("01", obj_pool.verifyCVC(0, CARD, "2912", "101", wrong(str_code)).getResponseCode());
        str_code = obj_pool.generateCVC2(0, CARD, "2912", "000").getResponseData();
        assertEquals("00", obj_pool.verifyCVC2(0, CARD, "2912", "000", str_code).getResponseCode());
        assertEquals("01", obj_pool.verifyCVC2(0, CARD, "2912", "000", wrong(str_code)).getResponseCode());
        str_code = obj_pool.generateCVV(1, CARD, "2912", "101").getResponseData();
        assertEquals("00", obj_pool.verifyCVV(1, CARD, "2912", "101", str_code).getResponseCode());
        assertEquals("01", obj_pool.verifyCVV(1, CARD, "2912", "101", wrong(str_code)).getResponseCode());
        str_code = obj_pool.generateCVV2(1, CARD, "2912", "000").getResponseData();
        assertEquals("00", obj_pool.verifyCVV2(1, CARD, "2912", "000", str_code).getResponseCode());
        assertEquals("01", obj_pool.verifyCVV2(1, CARD, "2912", "000", wrong(str_code)).getResponseCode());
    }

    /**
     * Maps any numeric code to a different three-digit value: 123 gives 223, 850 gives 950, 900
     * gives 100 and 045 gives 145. Values below 900 move up by 100 and the rest move down by 800,
     * so the result never equals the input.
     */
    private static String wrong(String a_strCode) {
        return String.valueOf(Integer.parseInt(a_strCode) % 900 + 100);
    }

    @Test
    public void generatedPinVerifiesInEveryFormAndWrongPinIsRefused() throws Exception {
        HSMPool obj_pool = new HSMPool("hsm.log", config());
        // PIN length 4 and key index 13; the response data is the offset that every later
        // verification is checked against.
        HSMResponse obj_generated = obj_pool.generatePIN(CARD, "4821", 4, 13);
        assertEquals("00", obj_generated.getResponseCode());
        String str_offset = obj_generated.getResponseData();
        // A double-length key given as 32 hex digits; it is passed in clear to the iwk overload
        // and used here to build the matching PIN block.
        String str_iwk = "0123456789ABCDEFFEDCBA9876543210";
        // str_pins and str_codes are paired by index: the generated PIN must verify with 00, and
        // the PIN one digit off must be refused with 01.
        String[] str_pins = { "4821", "4822" };
        String[] str_codes = { "00", "01" };
        for (int i = 0; i < 2; i++) {
            String str_pin = str_pins[i];
            // Four routes are checked for each PIN: the clear PIN; a block under the literal key;
            // a block under the file's key 1, passed as index 1; and verifyPINBlock, whose block
            // is built under key 0 from the file.
            assertEquals(str_codes[i], obj_pool.verifyPIN(CARD, str_pin, str_offset, 13, 4)
                    .getResponseCode());
            assertEquals(str_codes[i], obj_pool.verifyPIN(CARD, pinBlock(str_pin, CARD, str_iwk),
                    str_offset, 13, 4, str_iwk).getResponseCode());
            assertEquals(str_codes[i], obj_pool.verifyPIN(CARD, pinBlock(str_pin, CARD, key("1")),
                    str_offset, 13, 4, 1).getResponseCode());
            assertEquals(str_codes[i], obj_pool.verifyPINBlock(CARD, pinBlock(str_pin, CARD,
                    key("0")), str_offset, 13, 4).getResponseCode());
        }
    }

    @Test
    public void emptyPoolGrowsOnFirstCall() throws Exception {
        // init_pool_size=0 leaves the pool with no connections at start. The call must still
        // answer 00, so the pool has to open a connection on demand, within max_pool_size=4.
        HSMPool obj_pool = new HSMPool("hsm.log", config("init_pool_size=0"));
        assertEquals("00", obj_pool.generateCVV(0, CARD, "2912", "101").getResponseCode());
    }

    @Test
    public void stoppedHSMIsMarkedFaultyAndCallsGoToTheOther() throws Exception {
        HSMPool obj_pool = new HSMPool("hsm.log", config());
        // The expected code is taken while both servers run. The three calls after the stop, as
        // many as max_tries_to_verify_faulty_hsm in the default file, must each return that same
        // code.
        String str_code = obj_pool.generateCVV(0, CARD, "2912", "101").getResponseData();
        stopStandIn("127.0.0.2");
        for (int i = 0; i < 3; i++) {
            assertEquals(str_code, obj_pool.generateCVV(0, CARD, "2912", "101").getResponseData());
        }
        assertTrue(mailbox().contains("marked as faulty"));
        // The mailbox text must match exactly, a newline and a space included, so changing the
        // pool's alert format breaks this check.
        assertTrue(mailbox().contains("IP: 127.0.0.2\n Port:"));
    }

    @Test
    public void reInitializeTakesAnotherFile() throws Exception {
        HSMPool obj_pool = new HSMPool("hsm.log", config());
        String str_file = config("init_pool_size=2");
        // reInitialize must return true, switch getCnfFile to the new path, mail the
        // re-initialized notice and leave a pool that still answers.
        assertTrue(obj_pool.reInitialize(str_file));
        assertEquals(str_file, obj_pool.getCnfFile());
        assertTrue(mailbox().contains("Subject: HSM pool re-initialized"));
        assertEquals("00", obj_pool.generateCVV(0, CARD, "2912", "101").getResponseCode());
    }

    @Test
    public void concurrentCallersGetTheirOwnAnswers() throws Exception {
        final HSMPool obj_pool = new HSMPool("hsm.log", config());
        // Faults are collected in a Vector, which is synchronized, and asserted on the main
        // thread. An assertion failing inside another thread would not fail the JUnit test.
        final Vector vec_faults = new Vector();
        Thread[] obj_threads = new Thread[4];
        for (int i = 0; i < obj_threads.length; i++) {
            // Card numbers differ only in the last digit, so each thread has its own expected
            // code. An answer delivered to the wrong caller then shows up as a mismatch.
            final String str_card = "412345678901234" + i;
            final String str_code = obj_pool.generateCVV(0, str_card, "2912", "101").getResponseData();
            obj_threads[i] = new Thread() {
                public void run() {
                    for (int j = 0; j < 2000; j++) {
                        try {
                            HSMResponse obj_response = obj_pool.generateCVV(0, str_card, "2912", "101");
                            // A null response also counts as a fault; only RuntimeException is
                            // caught, so the loop goes on after one.
                            if (obj_response == null || !str_code.equals(obj_response.getResponseData())) {
                                vec_faults.add(str_card + ": " + (obj_response == null ? null
                                        : obj_response.getResponseData()));
                            }
                        } catch (RuntimeException a_ex) {
                            vec_faults.add(str_card + ": " + a_ex);
                        }
                    }
                }
            };
            obj_threads[i].start();
        }
        // The pool is rebuilt while the callers run, as the monitor does.
        String str_file = config();
        // Twenty rebuilds run while the four threads make 2000 calls each; join waits for all
        // calls before the fault count is checked.
        for (int i = 0; i < 20; i++) {
            obj_pool.reInitialize(str_file);
        }
        for (int i = 0; i < obj_threads.length; i++) {
            obj_threads[i].join();
        }
        assertEquals("first wrong answer: " + (vec_faults.isEmpty() ? "" : vec_faults.get(0)), 0,
                vec_faults.size());
    }

    @Test
    public void encryptionFailuresFreeTheirConnectionsUntilTheHSMIsMarkedFaulty() throws Exception {
        // 127.0.0.2 is marked faulty only once its failed connection has been retried 50 times.
        HSMPool obj_pool = new HSMPool("hsm.log", config("max_tries_to_verify_faulty_hsm=50"));
        stopStandIn("127.0.0.2");
        String str_cipher = obj_pool.doEncrypt("card holder data");
        assertEquals("card holder data", obj_pool.doDecrypt(str_cipher));
        assertTrue(mailbox().contains("IP: 127.0.0.2\n Port:"));
    }

    @Test
    public void failedReInitializeKeepsThePreviousPool() throws Exception {
        HSMPool obj_pool = new HSMPool("hsm.log", config());
        // missing.ini does not exist. With the true flag the call must still return true, mail the
        // "runing with previous settings" text, spelt as the pool writes it, and keep serving.
        assertTrue(obj_pool.reInitialize("missing.ini", true));
        assertTrue(mailbox().contains("runing with previous settings"));
        assertNotNull(obj_pool.doEncrypt("card holder data"));
        assertEquals("00", obj_pool.generateCVV(0, CARD, "2912", "101").getResponseCode());
    }

    @Test
    public void hsmConfiguredAsFaultyGetsNoConnections() throws Exception {
        HSMPool obj_pool = new HSMPool("hsm.log", config("hsm_faulty_status_2=0"));
        stopStandIn("127.0.0.1");
        assertNull(obj_pool.generateCVV(0, CARD, "2912", "101"));
    }

    @Test
    public void faultAfterReInitializeWithOtherHSMsMarksThatHSM() throws Exception {
        startStandIn("127.0.0.3");
        HSMPool obj_pool = new HSMPool("hsm.log", config());
        assertTrue(obj_pool.reInitialize(config("number_of_hsm=1", hsm(1, "127.0.0.3"),
                "init_pool_size=2", "max_pool_size=2")));
        stopStandIn("127.0.0.3");
        assertNull(obj_pool.generateCVV(0, CARD, "2912", "101"));
        assertTrue(mailbox().contains("IP: 127.0.0.3\n Port:"));
    }

    /** A pool over one HSM on 127.0.0.3 that answers a_strAnswers, one connection. */
    private HSMPool scriptedPool(String... a_strAnswers) throws Exception {
        // The scripted server must start before config() so its port is known. A pool of exactly
        // one connection keeps every request on the single socket that server accepts.
        startScriptedHSM("127.0.0.3", a_strAnswers);
        return new HSMPool("hsm.log", config("number_of_hsm=1", hsm(1, "127.0.0.3"),
                "init_pool_size=1", "max_pool_size=1"));
    }

    @Test
    public void failuresBetweenSuccessesDoNotMarkTheHSMFaulty() throws Exception {
        // Error answer 15 makes doEncrypt fail; the retry on the same HSM then succeeds.
        HSMPool obj_pool = scriptedPool("15", "00 A", "15", "00 B", "15", "00 C");
        assertEquals("A", obj_pool.doEncrypt("card holder data"));
        assertEquals("B", obj_pool.doEncrypt("card holder data"));
        assertEquals("C", obj_pool.doEncrypt("card holder data"));
        assertFalse(mailbox().contains("marked as faulty"));
    }

    @Test
    public void failuresInOnePoolDoNotCountInAnother() throws Exception {
        // The first pool uses only HSM 1 at 127.0.0.1. After its failures the second, separate
        // pool must still retry past its own first error and return A.
        HSMPool obj_first = new HSMPool("hsm.log", config("number_of_hsm=1", "init_pool_size=2",
                "max_pool_size=2"));
        stopStandIn("127.0.0.1");
        assertNull(obj_first.doEncrypt("card holder data"));
        assertEquals("A", scriptedPool("15", "00 A").doEncrypt("card holder data"));
    }
}

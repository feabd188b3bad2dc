/*
 * Base class for the pool tests. Before each test it points the admin.mailbox system property at a
 * fresh temporary file, which the MailService stub reads on every delivery, and starts the two
 * default servers. After each test it destroys every server process still recorded. Each address's
 * port is kept in m_mapPorts for hsm() to write into configuration text, so a server must be
 * started before config() or hsm() names its address. pinBlock() and key() use the same key file
 * as the server processes, so the blocks they build can be decrypted by them.
 */
package com.i2c.services.hsm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;

/**
 * Starts HSM stand-ins as processes on 127.0.0.1 and 127.0.0.2 at free ports, writes pool
 * configuration files for them and reads the admin mailbox.
 */
public abstract class StandInTestCase {
    /**
     * Sixteen digits; pinBlock takes the twelve before the last one.
     */
    protected static final String CARD = "4123456789012345";

    /**
     * Holds only HSMStandIn processes; scripted servers are not put here, so stopStandIns never
     * touches them.
     */
    private Map m_mapProcesses = new HashMap();
    /**
     * Entries stay after a server stops, so a configuration written later still names the old
     * port.
     */
    private Map m_mapPorts = new HashMap();
    private File m_objMailbox;

    @Before
    public void startStandIns() throws Exception {
        // A new file per test means mailbox() sees only mail sent during this test.
        m_objMailbox = File.createTempFile("admin-mail", ".txt");
        System.setProperty("admin.mailbox", m_objMailbox.getPath());
        startStandIn("127.0.0.1");
        startStandIn("127.0.0.2");
    }

    @After
    public void stopStandIns() throws Exception {
        // The keys are copied first because stopStandIn removes entries from the map being
        // iterated.
        Object[] obj_ips = m_mapProcesses.keySet().toArray();
        for (int i = 0; i < obj_ips.length; i++) {
            stopStandIn((String) obj_ips[i]);
        }
    }

    protected void startStandIn(String a_strIP) throws Exception {
        // Port 0 lets the system pick a free port on that address; the probe is closed so the
        // child process can bind the same port.
        ServerSocket obj_probe = new ServerSocket(0, 1, InetAddress.getByName(a_strIP));
        int i_port = obj_probe.getLocalPort();
        obj_probe.close();
        // The child JVM reuses this classpath. The error stream is merged, so the first line read
        // may be an error message rather than the listening notice.
        Process obj_process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "hsm.HSMStandIn", a_strIP,
                String.valueOf(i_port), "stubs/hsm-keys.properties").redirectErrorStream(true).start();
        // The stand-in prints one line once it listens.
        new BufferedReader(new InputStreamReader(obj_process.getInputStream())).readLine();
        m_mapProcesses.put(a_strIP, obj_process);
        m_mapPorts.put(a_strIP, Integer.valueOf(i_port));
    }

    protected void stopStandIn(String a_strIP) throws Exception {
        // Removing the entry keeps the after-test hook from stopping the same address twice;
        // stopping an address with no process throws NullPointerException at destroy().
        Process obj_process = (Process) m_mapProcesses.remove(a_strIP);
        obj_process.destroy();
        // Waiting for exit means the next pool call meets a dead server, not one still shutting
        // down.
        obj_process.waitFor();
    }

    /**
     * Starts an HSM on a_strIP that takes one connection, answers its requests in turn with
     * a_strAnswers, then closes it.
     */
    protected void startScriptedHSM(String a_strIP, final String... a_strAnswers) throws Exception {
        final ServerSocket obj_server = new ServerSocket(0, 1, InetAddress.getByName(a_strIP));
        m_mapPorts.put(a_strIP, Integer.valueOf(obj_server.getLocalPort()));
        new Thread() {
            public void run() {
                try {
                    // Only one connection is ever accepted; a second pool connection would wait
                    // unanswered.
                    Socket obj_socket = obj_server.accept();
                    BufferedReader obj_in = new BufferedReader(new InputStreamReader(obj_socket
                            .getInputStream(), "UTF-8"));
                    Writer obj_out = new OutputStreamWriter(obj_socket.getOutputStream(), "UTF-8");
                    // A request line is read before each answer. When the answers run out or the
                    // client closes, both sockets are closed, and a later request gets no answer
                    // line.
                    for (int i = 0; i < a_strAnswers.length && obj_in.readLine() != null; i++) {
                        obj_out.write(a_strAnswers[i] + "\n");
                        obj_out.flush();
                    }
                    obj_socket.close();
                    obj_server.close();
                } catch (IOException a_ex) {
                    a_ex.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Writes a configuration for the stand-ins on 127.0.0.1 and 127.0.0.2, two connections each
     * and a pool of four; each "key=value" of a_strOverrides replaces the line of its key.
     */
    protected String config(String... a_strOverrides) throws Exception {
        // Overrides are appended after the defaults. A reader that keeps the last value of a
        // repeated key, as java.util.Properties does, sees the override:
        // config("init_pool_size=2") writes init_pool_size=4 and later init_pool_size=2.
        StringBuffer obj_text = new StringBuffer()
                .append("pool_set_alias=test\nnumber_of_hsm=2\ninit_pool_size=4\n")
                .append("inc_pool_size=1\nmax_pool_size=4\nmax_tries_to_verify_faulty_hsm=3\n")
                .append("auto_reinit=0\nauto_reinit_interval=1\n")
                .append(hsm(1, "127.0.0.1")).append(hsm(2, "127.0.0.2"));
        for (int i = 0; i < a_strOverrides.length; i++) {
            obj_text.append(a_strOverrides[i]).append('\n');
        }
        // Each call makes a new file, so reInitialize tests get a path different from the pool's
        // first one.
        File obj_file = File.createTempFile("hsm-pool", ".ini");
        FileWriter obj_writer = new FileWriter(obj_file);
        obj_writer.write(obj_text.toString());
        obj_writer.close();
        return obj_file.getPath();
    }

    /** The lines of HSM number a_iNo at the stand-in on a_strIP, two connections, status OK. */
    protected String hsm(int a_iNo, String a_strIP) {
        return new StringBuffer().append("hsm_ip_").append(a_iNo).append('=').append(a_strIP)
                .append("\nhsm_port_").append(a_iNo).append('=').append(m_mapPorts.get(a_strIP))
                .append("\nhsm_max_con_limit_").append(a_iNo).append("=2\nhsm_faulty_status_")
                .append(a_iNo).append("=1\n").toString();
    }

    protected String mailbox() throws Exception {
        // Reads the whole file on each call; before any mail it returns an empty string.
        return new String(Files.readAllBytes(m_objMailbox.toPath()), "UTF-8");
    }

    /** The stand-ins' key at a_strIndex. */
    protected static String key(String a_strIndex) throws Exception {
        Properties obj_keys = new Properties();
        // A path relative to the working directory, the same one startStandIn passes to the child;
        // a missing index returns null.
        FileInputStream obj_in = new FileInputStream("stubs/hsm-keys.properties");
        obj_keys.load(obj_in);
        obj_in.close();
        return obj_keys.getProperty(a_strIndex);
    }

    /** An ISO 9564 format 0 PIN block for a_strPIN and a_strCardNo, encrypted under a_strKey. */
    protected static String pinBlock(String a_strPIN, String a_strCardNo, String a_strKey)
            throws Exception {
        // For PIN 4821 this gives 044821FFFFFFFFFF: control digit 0, length 4, the PIN, then F
        // filler cut to 16 hex digits.
        String str_pinField = ("0" + a_strPIN.length() + a_strPIN + "FFFFFFFFFFFFFF").substring(0, 16);
        // The rightmost twelve digits before the last one: for CARD, substring(3, 15) is
        // 345678901234, giving 0000345678901234.
        String str_panField = "0000" + a_strCardNo.substring(a_strCardNo.length() - 13,
                a_strCardNo.length() - 1);
        byte[] b_block = new byte[8];
        // Each pair of hex digits is XORed as one byte; the third pair gives 0x21 ^ 0x34 = 0x15
        // for the example above.
        for (int i = 0; i < 8; i++) {
            b_block[i] = (byte) (Integer.parseInt(str_pinField.substring(2 * i, 2 * i + 2), 16)
                    ^ Integer.parseInt(str_panField.substring(2 * i, 2 * i + 2), 16));
        }
        byte[] b_key = new byte[24];
        for (int i = 0; i < 24; i++) {
            // i % 16 makes bytes 16 to 23 repeat bytes 0 to 7, so the 32-digit key K1K2 becomes
            // K1K2K1. HSMStandIn builds its key the same way, so it can decrypt the block.
            b_key[i] = (byte) Integer.parseInt(a_strKey.substring(2 * (i % 16), 2 * (i % 16) + 2), 16);
        }
        // With NoPadding the 8-byte block encrypts to exactly 8 bytes, giving 16 uppercase hex
        // digits.
        Cipher obj_cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        obj_cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(b_key, "DESede"));
        byte[] b_encrypted = obj_cipher.doFinal(b_block);
        StringBuffer obj_hex = new StringBuffer();
        for (int i = 0; i < 8; i++) {
            obj_hex.append(String.format("%02X", b_encrypted[i] & 0xFF));
        }
        return obj_hex.toString();
    }
}

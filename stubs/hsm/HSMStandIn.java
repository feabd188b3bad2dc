// Stand-in for the HSM device, which is not rebuilt here: a plain server that answers the requests
// of com.i2c.hsm.api.HSMWrapper, computing each answer with the keys of a key file (index=32 hex
// digits, a double-length DES key K1K2). Codes: 00 done or verified, 01 verification failed,
// 15 bad input.
// Usage: java -cp target/classes hsm.HSMStandIn <ip> <port> <key file>
package hsm;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each accepted connection gets its own thread, which answers requests one line at a time until
 * the caller closes the connection. Keys are read once from the key file at start, so a change to
 * that file only takes effect after a restart. Any exception while answering gives code 15, and
 * the connection stays open; examples are a missing key index, too few fields or a PIN of the
 * wrong length. A command other than ENC, DEC, CVGEN, CVVER, PINGEN or PINVER is handled as a PIN
 * block check: PINIWK if so named, otherwise the same as PINBLK.
 */
public class HSMStandIn {
    private static final Properties m_objKeys = new Properties();

    public static void main(String[] args) throws Exception {
        FileInputStream obj_keyFile = new FileInputStream(args[2]);
        m_objKeys.load(obj_keyFile);
        obj_keyFile.close();
        ServerSocket obj_server = new ServerSocket(Integer.parseInt(args[1]), 50,
                InetAddress.getByName(args[0]));
        System.out.println("HSM stand-in listening on " + args[0] + ":" + args[1]);
        while (true) {
            final Socket obj_socket = obj_server.accept();
            new Thread() {
                public void run() {
                    serve(obj_socket);
                }
            }.start();
        }
    }

    private static void serve(Socket a_objSocket) {
        try {
            BufferedReader obj_in = new BufferedReader(new InputStreamReader(
                    a_objSocket.getInputStream(), "UTF-8"));
            Writer obj_out = new OutputStreamWriter(a_objSocket.getOutputStream(), "UTF-8");
            String str_request;
            while ((str_request = obj_in.readLine()) != null) {
                String[] str_fields = str_request.split(" ");
                for (int i = 1; i < str_fields.length; i++) {
                    str_fields[i] = URLDecoder.decode(str_fields[i], "UTF-8");
                }
                String str_answer;
                try {
                    str_answer = answer(str_fields);
                } catch (Exception a_ex) {
                    str_answer = "15";
                }
                obj_out.write(str_answer + "\n");
                obj_out.flush();
            }
            a_objSocket.close();
        } catch (Exception a_ex) {
            // The caller has gone; nothing is left to answer.
        }
    }

    private static String answer(String[] f) throws Exception {
        String str_command = f[0];
        if (str_command.equals("ENC")) {
            return value(hex(cipher(Cipher.ENCRYPT_MODE, "DESede/ECB/PKCS5Padding", key(f[1]))
                    .doFinal(f[2].getBytes("UTF-8"))));
        }
        if (str_command.equals("DEC")) {
            return value(new String(cipher(Cipher.DECRYPT_MODE, "DESede/ECB/PKCS5Padding",
                    key(f[1])).doFinal(bytes(f[2])), "UTF-8"));
        }
        if (str_command.equals("CVGEN")) {
            return value(cardVerificationCode(key(f[1]), f[2] + f[3] + f[4]));
        }
        if (str_command.equals("CVVER")) {
            return verdict(cardVerificationCode(key(f[1]), f[2] + f[3] + f[4]).equals(f[5]));
        }
        if (str_command.equals("PINGEN")) {
            return value(pinOffset(f[1], f[2], Integer.parseInt(f[3]), key(f[4])));
        }
        if (str_command.equals("PINVER")) {
            return verdict(pinOffset(f[1], f[2], Integer.parseInt(f[5]), key(f[4])).equals(f[3]));
        }
        // PINIWK and PINBLK: f[2] is a format 0 PIN block, under the key f[6] itself (PINIWK)
        // or under the key at index f[6] (PINBLK).
        String str_pinKey = str_command.equals("PINIWK") ? f[6] : m_objKeys.getProperty(f[6]);
        String str_pin = clearPin(f[1], f[2], str_pinKey);
        return verdict(pinOffset(f[1], str_pin, Integer.parseInt(f[5]), key(f[4])).equals(f[3]));
    }

    private static String value(String a_strValue) throws Exception {
        return "00 " + URLEncoder.encode(a_strValue, "UTF-8");
    }

    private static String verdict(boolean a_bVerified) {
        return a_bVerified ? "00" : "01";
    }

    /** The double-length key at a_strIndex, 32 hex digits. */
    private static String key(String a_strIndex) {
        String str_key = m_objKeys.getProperty(a_strIndex);
        if (str_key == null) {
            throw new IllegalArgumentException("No key at index " + a_strIndex);
        }
        return str_key;
    }

    /** A cipher under the double-length key K1K2 (32 hex digits), taken as K1K2K1. */
    private static Cipher cipher(int a_iMode, String a_strTransformation, String a_strKey)
            throws Exception {
        if (a_strKey.length() != 32) {
            throw new IllegalArgumentException("A key has 32 hex digits");
        }
        Cipher obj_cipher = Cipher.getInstance(a_strTransformation);
        obj_cipher.init(a_iMode, new SecretKeySpec(bytes(a_strKey + a_strKey.substring(0, 16)),
                "DESede"));
        return obj_cipher;
    }

    /** Visa CVV method, used for CVC, CVC2, CVV and CVV2 alike. */
    private static String cardVerificationCode(String a_strKey, String a_strData) throws Exception {
        String str_data = (a_strData + "00000000000000000000000000000000").substring(0, 32);
        Cipher obj_des = Cipher.getInstance("DES/ECB/NoPadding");
        obj_des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(a_strKey.substring(0, 16)), "DES"));
        String str_block = xor(hex(obj_des.doFinal(bytes(str_data.substring(0, 16)))),
                str_data.substring(16));
        String str_result = hex(cipher(Cipher.ENCRYPT_MODE, "DESede/ECB/NoPadding", a_strKey)
                .doFinal(bytes(str_block)));
        StringBuffer obj_digits = new StringBuffer();
        StringBuffer obj_letters = new StringBuffer();
        for (int i = 0; i < str_result.length(); i++) {
            char ch = str_result.charAt(i);
            if (Character.isDigit(ch)) {
                obj_digits.append(ch);
            } else {
                obj_letters.append((char) (ch - 'A' + '0'));
            }
        }
        return obj_digits.append(obj_letters).substring(0, 3);
    }

    /** IBM 3624 offset of the clear PIN a_strPIN of a_iLength digits. */
    private static String pinOffset(String a_strCardNo, String a_strPIN, int a_iLength,
            String a_strPVK) throws Exception {
        if (!a_strPIN.matches("\\d{" + a_iLength + "}")) {
            throw new IllegalArgumentException("The PIN must have " + a_iLength + " digits");
        }
        String str_pan = "0000000000000000" + a_strCardNo;
        String str_natural = hex(cipher(Cipher.ENCRYPT_MODE, "DESede/ECB/NoPadding", a_strPVK)
                .doFinal(bytes(str_pan.substring(str_pan.length() - 16))));
        StringBuffer obj_offset = new StringBuffer();
        for (int i = 0; i < a_iLength; i++) {
            int i_natural = "0123456789012345".charAt(Character.digit(str_natural.charAt(i), 16)) - '0';
            obj_offset.append((a_strPIN.charAt(i) - '0' - i_natural + 10) % 10);
        }
        return obj_offset.toString();
    }

    /** The clear PIN of an ISO 9564 format 0 PIN block encrypted under a_strKey. */
    private static String clearPin(String a_strCardNo, String a_strPinBlock, String a_strKey)
            throws Exception {
        String str_block = hex(cipher(Cipher.DECRYPT_MODE, "DESede/ECB/NoPadding", a_strKey)
                .doFinal(bytes(a_strPinBlock)));
        String str_field = xor(str_block, "0000"
                + a_strCardNo.substring(a_strCardNo.length() - 13, a_strCardNo.length() - 1));
        int i_length = Character.digit(str_field.charAt(1), 16);
        if (i_length < 4 || i_length > 12 || !str_field.matches("0.\\d{" + i_length + "}F*")) {
            throw new IllegalArgumentException("Not a format 0 PIN block");
        }
        return str_field.substring(2, 2 + i_length);
    }

    private static String xor(String a_strHex1, String a_strHex2) {
        StringBuffer obj_result = new StringBuffer();
        for (int i = 0; i < a_strHex1.length(); i++) {
            obj_result.append(Character.toUpperCase(Character.forDigit(
                    Character.digit(a_strHex1.charAt(i), 16) ^ Character.digit(a_strHex2.charAt(i), 16), 16)));
        }
        return obj_result.toString();
    }

    private static byte[] bytes(String a_strHex) {
        if (!a_strHex.matches("([0-9A-Fa-f]{2})*")) {
            throw new IllegalArgumentException("Not hex: " + a_strHex);
        }
        byte[] b_bytes = new byte[a_strHex.length() / 2];
        for (int i = 0; i < b_bytes.length; i++) {
            b_bytes[i] = (byte) Integer.parseInt(a_strHex.substring(2 * i, 2 * i + 2), 16);
        }
        return b_bytes;
    }

    private static String hex(byte[] a_bBytes) {
        StringBuffer obj_hex = new StringBuffer();
        for (int i = 0; i < a_bBytes.length; i++) {
            obj_hex.append(String.format("%02X", a_bBytes[i] & 0xFF));
        }
        return obj_hex.toString();
    }
}

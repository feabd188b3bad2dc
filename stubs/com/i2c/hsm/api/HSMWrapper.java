// Stand-in for the maker's HSM client library (com.i2c.hsm.api), which no registry serves: one TCP
// connection to one HSM (such as the hsm.HSMStandIn device stand-in). Each call sends one request
// line, the command and its URL-encoded fields, and reads one answer line, the response code and,
// where there is one, the URL-encoded value.
package com.i2c.hsm.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class HSMWrapper {
    private String m_strIP;
    private int m_iPort;
    private BufferedReader m_objIn;
    private Writer m_objOut;

    /** Connects to the HSM at a_strIP:a_iPort. The log file path is not used. */
    public HSMWrapper(String a_strIP, int a_iPort, String a_strLogFilePath) throws IOException {
        m_strIP = a_strIP;
        m_iPort = a_iPort;
        Socket obj_socket = new Socket(a_strIP, a_iPort);
        m_objIn = new BufferedReader(new InputStreamReader(obj_socket.getInputStream(), "UTF-8"));
        m_objOut = new OutputStreamWriter(obj_socket.getOutputStream(), "UTF-8");
    }

    public String getIP() {
        return m_strIP;
    }

    public int getPort() {
        return m_iPort;
    }

    /** Returns the encrypted data in hex, or null when the HSM gives no answer or an error code. */
    public String doEncrypt(String a_strData, int a_iKeyIndex) {
        return crypt("ENC", a_strData, a_iKeyIndex);
    }

    public String doEncrypt(String a_strData) {
        return doEncrypt(a_strData, 0);
    }

    /** Returns the decrypted data, or null when the HSM gives no answer or an error code. */
    public String doDecrypt(String a_strCipherData, int a_iKeyIndex) {
        return crypt("DEC", a_strCipherData, a_iKeyIndex);
    }

    public String doDecrypt(String a_strCipherData) {
        return doDecrypt(a_strCipherData, 0);
    }

    public HSMResponse generateCardVerificationCode(int a_iCVKIndex, String a_strCardNo,
            String a_strExpiryDate, String a_strServiceCode) throws IOException {
        return send("CVGEN", a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode);
    }

    public HSMResponse generateCardVerificationCode2(int a_iCVKIndex, String a_strCardNo,
            String a_strExpiryDate, String a_strServiceCode) throws IOException {
        return send("CVGEN", a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode);
    }

    public HSMResponse generateCardVerificationValue(int a_iCVKIndex, String a_strCardNo,
            String a_strExpiryDate, String a_strServiceCode) throws IOException {
        return send("CVGEN", a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode);
    }

    public HSMResponse generateCardVerificationValue2(int a_iCVKIndex, String a_strCardNo,
            String a_strExpiryDate, String a_strServiceCode) throws IOException {
        return send("CVGEN", a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode);
    }

    public HSMResponse validateCardVerficationCode(int a_iCVKIndex, String a_strCardNo,
            String a_strExpiryDate, String a_strServiceCode, String a_strCVV) throws IOException {
        return send("CVVER", a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode, a_strCVV);
    }

    public HSMResponse validateCardVerficationCode2(int a_iCVKIndex, String a_strCardNo,
            String a_strExpiryDate, String a_strServiceCode, String a_strCVV) throws IOException {
        return send("CVVER", a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode, a_strCVV);
    }

    public HSMResponse validateCardVerficationValue(int a_iCVKIndex, String a_strCardNo,
            String a_strExpiryDate, String a_strServiceCode, String a_strCVV) throws IOException {
        return send("CVVER", a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode, a_strCVV);
    }

    public HSMResponse validateCardVerficationValue2(int a_iCVKIndex, String a_strCardNo,
            String a_strExpiryDate, String a_strServiceCode, String a_strCVV) throws IOException {
        return send("CVVER", a_iCVKIndex, a_strCardNo, a_strExpiryDate, a_strServiceCode, a_strCVV);
    }

    /** Answers the PIN offset of the clear PIN a_strPIN. */
    public HSMResponse generatePIN(String a_strCardNo, String a_strPIN, int a_iPINLen,
            int a_iPVKIndex) throws IOException {
        return send("PINGEN", a_strCardNo, a_strPIN, a_iPINLen, a_iPVKIndex);
    }

    /** Verifies the clear PIN a_strPIN against its offset. */
    public HSMResponse validatePin(String a_strCardNo, String a_strPIN, String a_strOffset,
            int a_iPVKIndex, int a_iPINLength) throws IOException {
        return send("PINVER", a_strCardNo, a_strPIN, a_strOffset, a_iPVKIndex, a_iPINLength);
    }

    /** Verifies a format 0 PIN block encrypted under the key iwk, given as 32 hex digits. */
    public HSMResponse validatePin(String a_strCardNo, String a_strPIN, String a_strOffset,
            int a_iPVKIndex, int a_iPINLength, String iwk) throws IOException {
        return send("PINIWK", a_strCardNo, a_strPIN, a_strOffset, a_iPVKIndex, a_iPINLength, iwk);
    }

    /** Verifies a format 0 PIN block encrypted under the key at ppkIndex. */
    public HSMResponse validatePin(String a_strCardNo, String a_strPIN, String a_strOffset,
            int a_iPVKIndex, int a_iPINLength, int ppkIndex) throws IOException {
        return send("PINBLK", a_strCardNo, a_strPIN, a_strOffset, a_iPVKIndex, a_iPINLength,
                ppkIndex);
    }

    /** Verifies a format 0 PIN block encrypted under the key at index 0. */
    public HSMResponse validatePinBlock(String a_strCardNo, String a_strPIN, String a_strOffset,
            int a_iPVKIndex, int a_iPINLength) throws IOException {
        return validatePin(a_strCardNo, a_strPIN, a_strOffset, a_iPVKIndex, a_iPINLength, 0);
    }

    private String crypt(String a_strCommand, String a_strData, int a_iKeyIndex) {
        try {
            HSMResponse obj_response = send(a_strCommand, a_iKeyIndex, a_strData);
            return "00".equals(obj_response.getResponseCode()) ? obj_response.getResponseData() : null;
        } catch (IOException a_ex) {
            return null;
        }
    }

    private HSMResponse send(String a_strCommand, Object... a_objFields) throws IOException {
        StringBuffer obj_request = new StringBuffer(a_strCommand);
        for (int i = 0; i < a_objFields.length; i++) {
            obj_request.append(' ').append(URLEncoder.encode(String.valueOf(a_objFields[i]), "UTF-8"));
        }
        m_objOut.write(obj_request.append('\n').toString());
        m_objOut.flush();
        String str_answer = m_objIn.readLine();
        if (str_answer == null) {
            throw new IOException(new StringBuffer().append("No answer from the HSM at ")
                    .append(m_strIP).append(':').append(m_iPort).toString());
        }
        int i_space = str_answer.indexOf(' ');
        if (i_space < 0) {
            return new HSMResponse(str_answer, null);
        }
        return new HSMResponse(str_answer.substring(0, i_space),
                URLDecoder.decode(str_answer.substring(i_space + 1), "UTF-8"));
    }
}

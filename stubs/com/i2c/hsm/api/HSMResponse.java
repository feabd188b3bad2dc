// Stand-in for the maker's HSM client library (com.i2c.hsm.api), which no registry serves:
// an HSM's answer, its response code and the value it computed (null where there is none).
package com.i2c.hsm.api;

public class HSMResponse {
    private String m_strResponseCode;
    private String m_strResponseData;

    public HSMResponse(String a_strResponseCode, String a_strResponseData) {
        m_strResponseCode = a_strResponseCode;
        m_strResponseData = a_strResponseData;
    }

    public String getResponseCode() {
        return m_strResponseCode;
    }

    public String getResponseData() {
        return m_strResponseData;
    }
}

/*
 * Holds one HSM's IP, port, connection limit and status flag, all set in the constructor, which
 * also logs the IP at info level; the status flag is the only value that can change afterwards,
 * through its setter.
 */
package com.i2c.services.hsm;

import com.i2c.logger.api.CommonUtilities;
import com.i2c.logger.api.Constants;
import com.i2c.logger.api.LogLevel;

public class HSMConfiguration{
    
    private String m_strIP ;
    private int m_iPort ;
    private int m_iMaxLimit;
    private boolean m_bHSMStatus;
    
    public HSMConfiguration(String a_strIP, int a_iPort, int a_iMaxLimit, boolean a_bHSMStatus){
        m_strIP = a_strIP ;
        m_iPort = a_iPort ;
        m_iMaxLimit = a_iMaxLimit ;
        m_bHSMStatus = a_bHSMStatus ;
        // Only the IP is logged; the port, limit and status are not.
        CommonUtilities.getLogger().log(LogLevel.getLevel(Constants.LOG_INFO),"Ip -->"+a_strIP) ;
    }
    
    public boolean getHSMStatus(){
        return m_bHSMStatus ;
    }
    
    public String getIP(){
        return m_strIP ;
    }
    
    public int getMaxLimit(){
        return m_iMaxLimit ;
    }
    
    public int getPort(){
        return m_iPort ;
    }
    
    public void setHSMStatus(boolean a_bolHSMStatus){
        this.m_bHSMStatus = a_bolHSMStatus ;
    }
}

package com.i2c.services.hsm;

/**
 * Keys read from the HSM configuration file. The string values, not the constant names, are what
 * must match the file. Keys ending in an underscore are incomplete as written, unlike the
 * pool-level keys.
 */
public class FileParameters {
    /** Number of HSM field */
    public static final String NO_OF_HSM = "number_of_hsm" ;

    public static final String POOL_SET_ALIAS = "pool_set_alias";
    
    /** Initial pool size field */
    public static final String INITIAL_POOL_SIZE = "init_pool_size" ;

    /** Maximum pool size field */
    public static final String MAX_POOL_SIZE = "max_pool_size" ;

    /** Increment pool size field */
    public static final String INC_POOL_SIZE = "inc_pool_size" ;

    /** Monitoring required field */
    public static final String IS_MNTR_ON = "auto_reinit" ;

    /** Re-initialisation Interval field */
    public static final String RE_INIT_TIME = "auto_reinit_interval" ;

    /** Maximum no. of tries for faulty HSM */
    public static final String MAX_FAULTY_TRIES = "max_tries_to_verify_faulty_hsm" ;

    /** IP Address field */
    public static final String HSM_IP = "hsm_ip_" ;
    
    /** Port no. field */
    public static final String HSM_PORT = "hsm_port_" ;
    
    /** Maximum connection limit of HSM */
    public static final String HSM_MAX_LIMIT = "hsm_max_con_limit_" ;
    
    /** Status of HSM */
    public static final String HSM_STATUS = "hsm_faulty_status_" ;
}

/*
 * Holds the beat and dead timeout values and the two registry group kinds.
 */
package com.gartenix.slickjob.core.executor.enums;

public class RegistryConfig {

	public static final int BEAT_TIMEOUT = 30;
	
    public static final int DEAD_TIMEOUT =  90;
    
    
    public static enum RegistType {
    	
    	EXECUTOR,ADMIN
    }
    
}

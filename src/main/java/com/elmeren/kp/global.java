package com.elmeren.kp;

import android.app.Application;

/**
 * Application-wide holder for a first-time flag, which starts false and is kept only in memory.
 */
public  class global extends Application {
	private boolean isFistTime=false;
	 
    @Override
    public void onCreate() {
            super.onCreate();
    }
 
    public void setFirtTime(boolean isFirt) {
    	isFistTime = isFirt;
    }
 
    public boolean getFirstTime() {
            return isFistTime;
    }
    
}

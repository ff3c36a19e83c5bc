/*
 * An application subclass that holds one process-wide first-time flag, which starts false and
 * changes only through its setter.
 */
package com.elmeren.kp;

import android.app.Application;

public  class global extends Application {
	private boolean isFirstTime=false;
	 
    @Override
    public void onCreate() {
            super.onCreate();
    }
 
    public void setFirstTime(boolean isFirst) {
    	isFirstTime = isFirst;
    }
 
    public boolean getFirstTime() {
            return isFirstTime;
    }
    
}

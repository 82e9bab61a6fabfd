/*
 * Keeps one exit code for the whole process in a static field that starts at 0, which counts as
 * OK.
 */
package com.ellelia.jtest.controller.internal;

public final class ControllerExitCodeHolder {
    
    private static int _exitCode = 0;
    
    private ControllerExitCodeHolder() {}
    
    public static boolean isOK(){
        
        // Any nonzero code, negative ones included, counts as not OK.
        if(getExitCode()==0) return true;
        else return false;
    }
    
    public static void setExitCode(int code){
        
        _exitCode = code;
    }
    
    public static int getExitCode(){
        
        return _exitCode;
    }
}

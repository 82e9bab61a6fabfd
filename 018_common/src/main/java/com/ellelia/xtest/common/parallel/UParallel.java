package com.ellelia.xtest.common.parallel;

import com.ellelia.xtest.common.parallel.java.JavaParallelWorkplace;

/**
 * The controlling static utility class for parallel support.
 */
public final class UParallel {

    /**
     * Set only after the workplace shutdown returns without throwing, so a failed attempt can be
     * retried.
     */
    private static boolean _bShutdownNotified = false;

    /**
     * Notifies the parallel worker threads that the system shuts down.
     */
    public static synchronized  void notifyShutDown() {
        // Repeated calls only log a warning, so the workplace is never shut down twice.
        if(_bShutdownNotified) {
            Logger.getLogger().warn("Shutdown already notified, ignoring call");
            return;
        }
        try{ 
          JavaParallelWorkplace.getInstance().shutdown();
          _bShutdownNotified = true;
        } catch (Exception e){
          // The exception is logged, not rethrown, and the flag stays false.
          Logger.getLogger().error(e);
        }
   
    }

    /**
     * Returns whether <code>notifyShutDown</code> has been called.
     * 
     * @return <code>true</code> if <code>notifyShutDown</code> has been 
     *         called; <code>false</code> otherwise
     */
    
    public static boolean isShutDownNotified() {
        return _bShutdownNotified;
    }

    /**
     * Clears the flag without restarting anything; later calls to notifyShutDown will shut the
     * workplace down again.
     */
    static void reset() {
        _bShutdownNotified = false;
    }
    
    private UParallel(){
        // don't implement, we are a utility class
    }

}

package com.ellelia.xtest.common.parallel.java;

import com.ellelia.xtest.common.api.parallel.IParallelWorker;

/*
 * This interface is used by the {@link JavaParallelWorkplace} to
 * manage its workers. 
 */
interface IJavaParallelWorker extends IParallelWorker {
    
    /*
     * Starts this worker.
     */
    void start(); 
    
    /*
     * Performs the work of this worker.
     */
    void work();
    
    /* if the worker is working */
    boolean isWorking();
    
    /* if the worker is ready to work */
    boolean isReadyToWork();

    /* if the worker is finished */
    boolean isFinished();

    /** 
     * The current count of Java {@link Thread} objects
     * that are managed by this worker.
     */
    int getCurrentThreadCount(); 

    /** 
     * Causes the current state of this worker to 
     * become updated, possibly making it ready to work. 
     */
    void refreshState();
    
    /**
     * Whether this worker's current job is marked as memory-consuming.
     */
    boolean isRunningMemConsumingJob();
}

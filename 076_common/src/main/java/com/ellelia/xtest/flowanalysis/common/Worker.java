/*
 * Runs Parallelizer jobs that implement IJob and silently ignores any other object.
 */
package com.ellelia.xtest.flowanalysis.common;

public class Worker implements Parallelizer.IWorker {

    @Override
    public void doJob(Object job, String sWorkerId) {
        if(!(job instanceof IJob)) {
            return;
        }
        ((IJob) job).execute();
    }
    
}

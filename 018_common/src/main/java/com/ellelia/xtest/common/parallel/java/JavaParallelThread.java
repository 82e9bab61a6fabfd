/*
 * A daemon thread that repeatedly takes a ready worker from its workplace and runs it until the
 * workplace shuts down. A thread created with a first worker runs that worker once, at one
 * priority step above the workplace base. It then drops to the base priority and joins the shared
 * loop.
 */
package com.ellelia.xtest.common.parallel.java;

final class JavaParallelThread extends Thread {

    private final JavaParallelWorkplace _workplace;
    
    private IJavaParallelWorker _firstWorker;
    private IJavaParallelWorker _currentWorker = null;
    
    JavaParallelThread(JavaParallelWorkplace workplace) {
        this(workplace, null); 
    }
    
    JavaParallelThread(JavaParallelWorkplace workplace, 
            IJavaParallelWorker firstWorker) {
        
        // The pre-increment numbers threads from 1, so the first is named "Parallel Job Thread
        // (1)".
        super(new StringBuilder().append("Parallel Job Thread (").append(++_counter).append(')').toString());
        
        _workplace = workplace; 
        _firstWorker = firstWorker;
        
        if (firstWorker == null) {
            this.setPriority(_workplace.getThreadPriorityBase());
        } else {
            this.setPriority(_workplace.getThreadPriorityBase() + 1);
        }
        
        // As a daemon, the thread does not keep the JVM alive.
        super.setDaemon(true);
    }

    public void run() {
        try 
        {
            while (!_workplace.isShutdown()) {
                if (_firstWorker == null) {
                    _currentWorker = _workplace.waitForReadyWorker();
                    // A null result means no worker was obtained. Looping back rechecks shutdown
                    // before waiting again.
                    if(_currentWorker == null) {
                        continue;
                    }
                } else {
                    _currentWorker = _firstWorker;
                }
                
                // Catching Throwable keeps one failing worker from ending the thread.
                try {
                    
                    _currentWorker.work();
                    
                } catch (Throwable t) {
                    Logger.getLogger().error(t);
                }

                _currentWorker = null;
                
                if (_firstWorker != null) {
                    _firstWorker = null;
                    this.setPriority(_workplace.getThreadPriorityBase());
                }
            }
        }
        catch (Throwable t) {
            Logger.getLogger().error(t);
        }
    }
    
    IJavaParallelWorker getCurrentWorker(){
        return _currentWorker;
    }

    private static int _counter = 0;
}

/*
 * Keeps the Instrumentation handed to premain at JVM startup so getObjectSize can ask it for
 * object sizes; without the agent, sizes come back as 0.
 */
package com.ellelia.xtest.common.profiler.mem;

import java.lang.instrument.Instrumentation;

/**
 * Java agent keeping the instrumentation instance used to measure object sizes.
 */
public class MemAgent {

    private static volatile Instrumentation globalInstrumentation;

    public static void premain(String args, Instrumentation inst) {
        System.out.println("Parasoft Memory Instrumentation Agent initialized.");
        globalInstrumentation = inst;
    }

    public static long getObjectSize(Object o) {
        if (globalInstrumentation == null) {
            System.err.println("Parasoft Memory Instrumentation Agent is not installed.");
            // Zero here means the agent is missing, not an empty object.
            return 0L;
        }
        
        return globalInstrumentation.getObjectSize(o);
    }
}

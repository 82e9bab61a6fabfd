package com.ellelia.xtest.common.profiler.report;

import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.Collection;

/**
 * Interpreter that let to get data from performance meters in the way that 
 * report generator is able to create report from it.
 */
public interface ICategoryInterpreter {

    /**
     * Returns id of profiler using which profiling items being generated.
     */
    public String getProfilerId();
    
    /**
     * Returns name of category for which profiling items being generated.
     */
    public String getCategoryName();
    
    /**
     * Creates profiling items based on given meter ids.
     * @param meters which data has to be analyzed.
     * @return profiling items.
     */
    public Collection<ProfilingItem> getProfilingItems(final Collection<PerformanceMeter> meters);
    
}

package com.ellelia.xtest.common.profiler.report;

import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This interpreter produces profiling items based on meter ids analyzed meter ids
 * matches to profiling calls. Each meter id is represented by single profiling item.
 */
public class SimpleProfilerInterpreter implements ICategoryInterpreter {

    private final String _profilerId;
    private final String _matcherPattern;
    private final String _categoryName;
    
    /**
     * @param profilerId id of profiler that new interpreter will be producing profiling items.
     * @param matcherPattern pattern of meter ids that has to be represented as items.
     * Any other meter ids will be ignored.
     * @param categoryName name of category (report) that should be used by category name.
     */
    public SimpleProfilerInterpreter(final String profilerId, final String matcherPattern, final String categoryName) {
        _profilerId = profilerId;
        _matcherPattern = matcherPattern;
        _categoryName = categoryName;
    }
    
    @Override
    public String getProfilerId() {
        return _profilerId;
    }

    @Override
    public String getCategoryName() {
        return _categoryName;
    }

    @Override
    public Collection<ProfilingItem> getProfilingItems(Collection<PerformanceMeter> meters) {
        List<ProfilingItem> result = new ArrayList<ProfilingItem>();
        final Iterator<PerformanceMeter> iterator = meters.iterator();
        while (iterator.hasNext()) {
            final PerformanceMeter meter = iterator.next();
            String meterId = meter.getId().toString();
            // The whole string form of the meter id must match the pattern, because String.matches
            // anchors the regular expression at both ends; a pattern meant to match only part of
            // the id needs leading and trailing wildcards.
            if (meterId.matches(_matcherPattern)) {
                // The item is named after the sub id only, so meters whose full ids differ but
                // share a sub id produce items with the same name, and those are merged later when
                // added to a category, with their times summed.
                ProfilingItem item = new ProfilingItem(meter.getId().getSubId());
                // Only the total time is carried over; the new item has no children.
                item.setTime(meter.getTotalTime());
                result.add(item);
            }
        }
        return result;
    }
    
}

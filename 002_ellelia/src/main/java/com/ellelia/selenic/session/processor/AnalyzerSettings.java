/*
 * Holds two optional performance-benchmarking settings, a percent and a minimum run count, as
 * nullable Integers so that an unset value stays distinct from zero. It is a Jackson-bound bean
 * with value-based equality.
 */
package com.ellelia.selenic.session.processor;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

/**
 * Jackson leaves out null fields when it writes this object, so an unset setting produces no key
 * at all.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AnalyzerSettings {

    private Integer performanceBenchmarkingPercent;
    private Integer performanceBenchmarkingMinRuns;

    public Integer getPerformanceBenchmarkingPercent() {
        return performanceBenchmarkingPercent;
    }
    public void setPerformanceBenchmarkingPercent(Integer performanceBenchmarkingPercent) {
        this.performanceBenchmarkingPercent = performanceBenchmarkingPercent;
    }
    public Integer getPerformanceBenchmarkingMinRuns() {
        return performanceBenchmarkingMinRuns;
    }
    public void setPerformanceBenchmarkingMinRuns(Integer performanceBenchmarkingMinRuns) {
        this.performanceBenchmarkingMinRuns = performanceBenchmarkingMinRuns;
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0. Example: minRuns 5 and percent 10 give 31 * (31 + 5) + 10 = 1126.
        final int prime = 31;
        int result = 1;
        result = prime * result + (performanceBenchmarkingMinRuns == null ? 0 : performanceBenchmarkingMinRuns.hashCode());
        result = prime * result + (performanceBenchmarkingPercent == null ? 0 : performanceBenchmarkingPercent.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass() is used rather than instanceof, so a subclass instance never equals an
        // AnalyzerSettings and equals stays symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AnalyzerSettings other = (AnalyzerSettings) obj;
        return Objects.equals(performanceBenchmarkingMinRuns, other.performanceBenchmarkingMinRuns)
            && Objects.equals(performanceBenchmarkingPercent, other.performanceBenchmarkingPercent);
    }
}

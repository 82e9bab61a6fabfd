/*
 * Reports Halstead vocabulary, the sum of distinct operators eta1 and distinct operands eta2 from
 * parsed outcome data, or null if either is missing.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;

import java.util.Map;

public class HVOCMEstimator extends AbstractHalsteadEstimator {
    private static final String ID = "METRIC.HVOCM";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    protected Double calculateValue(Map<String, String> cwData) {
        Double eta1 = getEta1(cwData);
        Double eta2 = getEta2(cwData);

        // For example, eta1 10 and eta2 20 give 30.
        if (CWDataUtil.checkNotNull(eta1, eta2)) {
            return Double.valueOf(HalsteadEstimatorUtil.getProgramVaocabulary(eta1.doubleValue(), eta2.doubleValue()));
        }

        return null;
    }

}

/*
 * Reports Halstead program length, the sum of total operators N1 and total operands N2 from parsed
 * outcome data, or null if either is missing.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;

import java.util.Map;

public class HLENMEstimator extends AbstractHalsteadEstimator {
    private static final String ID = "METRIC.HLENM";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    protected Double calculateValue(Map<String, String> cwData) {
        Double N1 = getN1(cwData);
        Double N2 = getN2(cwData);

        // For example, N1 50 and N2 40 give 90.
        if (CWDataUtil.checkNotNull(N1, N2)) {
            return Double.valueOf(HalsteadEstimatorUtil.getProgramLength(N1.doubleValue(), N2.doubleValue()));
        }

        return null;
    }

}

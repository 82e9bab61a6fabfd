/*
 * Reports Halstead difficulty from the distinct operator and operand counts and the total operand
 * count read from parsed outcome data, or null when a count is missing.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;

import java.util.Map;

public class HDIFMEstimator extends AbstractHalsteadEstimator {
    private static final String ID = "METRIC.HDIFM";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    protected Double calculateValue(Map<String, String> cwData) {
        Double eta1 = getEta1(cwData);
        Double eta2 = getEta2(cwData);
        Double N2 = getN2(cwData);

        // With eta1 10, eta2 20 and N2 40, the result is 10 / 2 * 40 / 20 = 10.
        if (CWDataUtil.checkNotNull(eta1, eta2, N2)) {
            try {
                return Double.valueOf(HalsteadEstimatorUtil.getDifficulty(N2.doubleValue(), eta1.doubleValue(),
                        eta2.doubleValue()));
            } catch (ArithmeticException e) {
                return null;
            }
        }

        return null;
    }
}

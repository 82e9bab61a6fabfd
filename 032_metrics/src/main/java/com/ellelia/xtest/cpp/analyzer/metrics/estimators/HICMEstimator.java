/*
 * Reports Halstead intelligent content, which is program level times volume, from the four counts
 * in parsed outcome data, or null when any count is missing.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;

import java.util.Map;

public class HICMEstimator extends AbstractHalsteadEstimator {
    private static final String ID = "METRIC.HICM";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    protected Double calculateValue(Map<String, String> cwData) {
        Double eta1 = getEta1(cwData);
        Double eta2 = getEta2(cwData);
        Double N1 = getN1(cwData);
        Double N2 = getN2(cwData);

        // With eta1 10, eta2 20, N1 50 and N2 40, a level of 0.1 times a volume of about 441.6
        // gives about 44.2.
        if (CWDataUtil.checkNotNull(eta1, eta2, N2, N1)) {
            try {
                return Double.valueOf(HalsteadEstimatorUtil.getIntelligentContent(N1.doubleValue(), N2.doubleValue(),
                        eta1.doubleValue(), eta2.doubleValue()));
            } catch (ArithmeticException e) {
                return null;
            }
        }

        return null;
    }

}

package com.ellelia.selenic.session.processor;

/**
 * A locator recommendation as read back from a JSON report.
 */
public class DefaultLocatorRecommendation implements ILocatorRecommendation {

    private String locator;
    private String term;
    private double stability;
    private double weight;
    /**
     * Read as stored, never recomputed from stability and weight, so it holds whatever the report
     * says.
     */
    private double confidence;

    /**
     * The no-argument constructor and the setters let a JSON reader fill the fields.
     */
    public DefaultLocatorRecommendation() {
    }

    @Override
    public String getLocator() {
        return locator;
    }

    public void setLocator(String locator) {
        this.locator = locator;
    }

    @Override
    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    @Override
    public double getStability() {
        return stability;
    }

    public void setStability(double stability) {
        this.stability = stability;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    @Override
    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }
}

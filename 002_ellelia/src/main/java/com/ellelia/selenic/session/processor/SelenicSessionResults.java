/*
 * Accumulates per-session counts of healed tests, healed and bad locators, and healed and bad wait
 * conditions, each adjustable by increment or direct set. The calculate methods derive their
 * totals from these counters on every call instead of storing them.
 */
package com.ellelia.selenic.session.processor;

public class SelenicSessionResults {
    private int totalHealedTests;
    private int totalHealedLocators;
    private int totalHealedWaitConditions;
    private int totalBadWaitConditions;
    private int totalBadLocators;

    public int getTotalBadLocators() {
        return totalBadLocators;
    }

    public void incrementTotalBadLocators() {
        ++totalBadLocators;
    }

    public int getTotalHealedTests() {
        return totalHealedTests;
    }

    public void incrementTotalHealedTests() {
        ++totalHealedTests;
    }

    public int getTotalHealedLocators() {
        return totalHealedLocators;
    }

    public void incrementTotalHealedLocators() {
        ++totalHealedLocators;
    }

    public int getTotalHealedWaitConditions() {
        return totalHealedWaitConditions;
    }

    public void incrementTotalHealedWaitConditions() {
        ++totalHealedWaitConditions;
    }

    public int getTotalBadWaitConditions() {
        return totalBadWaitConditions;
    }

    public void incrementTotalBadWaitConditions() {
        ++totalBadWaitConditions;
    }

    public void decrementTotalBadWaitConditions() {
        // The count never drops below zero; decrementing at zero leaves it at zero.
        if (totalBadWaitConditions > 0) {
            --totalBadWaitConditions;
        }
    }

    public void setTotalHealedTests(int totalHealedTests) {
        this.totalHealedTests = totalHealedTests;
    }

    public void setTotalHealedLocators(int totalHealedLocators) {
        this.totalHealedLocators = totalHealedLocators;
    }

    public void setTotalHealedWaitConditions(int totalHealedWaitConditions) {
        this.totalHealedWaitConditions = totalHealedWaitConditions;
    }

    public void setTotalBadWaitConditions(int totalBadWaitConditions) {
        this.totalBadWaitConditions = totalBadWaitConditions;
    }

    public void setTotalBadLocators(int totalBadLocators) {
        this.totalBadLocators = totalBadLocators;
    }

    public int calculateBadLocatorsAndWaitConditions() {
        // Bad issues minus healed ones, e.g. 4 bad locators and 2 bad waits with 3 and 1 healed
        // give 2; nothing clamps the result, so more healed than bad yields a negative value.
        return totalBadLocators + totalBadWaitConditions - (totalHealedLocators + totalHealedWaitConditions);
    }

    public int calculateTotalIssues() {
        // Counts every bad locator and wait condition, healed or not; with the numbers above this
        // gives 6.
        return totalBadLocators + totalBadWaitConditions;
    }

    public int calculateNonHealedIssues() {
        // Returns the same value as calculateBadLocatorsAndWaitConditions, reached through
        // calculateTotalIssues.
        return calculateTotalIssues() - (totalHealedLocators + totalHealedWaitConditions);
    }
}

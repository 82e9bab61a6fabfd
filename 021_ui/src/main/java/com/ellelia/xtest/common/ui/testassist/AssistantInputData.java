package com.ellelia.xtest.common.ui.testassist;

/**
 * Model for data used by the test assistant.
 * Examples of data for a test assistant: <a href="http://junit.org/">JUnit</a> launch,
 * Parasoft Differencer launch,
 * test elements that are inserted/edited/removed from a test suite.
 * 
 */
public abstract class AssistantInputData {

}

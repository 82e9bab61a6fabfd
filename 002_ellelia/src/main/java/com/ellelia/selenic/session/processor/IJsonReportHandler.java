/*
 * Receives JsonReportReader's events while a report is streamed: start and end calls bracket each
 * class, test and action, and the value callbacks between them arrive in the order their fields
 * appear in the JSON.
 */
package com.ellelia.selenic.session.processor;

import com.ellelia.selenic.session.MetaData;

public interface IJsonReportHandler {

    void sessionCreationTime(String sessionCreationTime);

    void startClass();

    void endClass();

    void className(String className);

    void classDisplayName(String classDisplayName);

    void startTest();

    void endTest();

    void testName(String testName);

    void testDisplayName(String testDisplayName);

    void startAction();

    void endAction();

    void actionMetaData(MetaData metaData);

    void locatorRecommendation(ILocatorRecommendation locatorRecommendation);

    void testResult(String status, Integer causedBy);

}

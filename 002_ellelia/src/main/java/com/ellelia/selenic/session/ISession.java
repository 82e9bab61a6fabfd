/*
 * One recorded run, which owns test class invocations keyed by SessionTestInfo. It takes
 * per-action and per-test data through its log methods. Each log method returns a Future<Boolean>
 * that callers can wait on for the outcome.
 */
package com.ellelia.selenic.session;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Function;

public interface ISession {

    String getSessionId();

    ITestClassInvocation createTestClassInvocationIfAbsent(SessionTestInfo sessionTestInfo) throws IOException;

    /**
     * AvgExecTimeCalculator treats a null result as "class not in this session". It looks up by
     * class name with null as the second SessionTestInfo argument.
     */
    ITestClassInvocation getTestClassInvocation(SessionTestInfo sessionTestInfo) throws IOException;

    List<? extends ITestClassInvocation> getTestClassInvocations() throws IOException;

    Future<Boolean> logActionMetaData(SessionTestInfo sessionTestInfo, int action, MetaData metaData, ClassLoader cl);

    Future<Boolean> logActionFailedTest(SessionTestInfo sessionTestInfo, int action);

    Future<Boolean> logActionDom(SessionTestInfo sessionTestInfo, int action, MetaData metaData, String dom);

    Future<Boolean> logActionScreenshot(SessionTestInfo sessionTestInfo, int action, MetaData actionMetadata, Screenshot screenshot);

    Future<Boolean> logActionStackTrace(SessionTestInfo sessionTestInfo, int action, MetaData actionMetadata, Throwable t);

    /**
     * The callback receives the directory, file name and agent session id together as one
     * CoverageSessionData.
     */
    Future<Boolean> logCoverageData(String sessionDir, String fileName, String agentSessionId, boolean lastChunk, Function<CoverageSessionData, Boolean> completionCallback);

    Future<Boolean> logTestMetaData(SessionTestInfo sessionTestInfo, TestMetaData metaData);

    Future<Boolean> logSuiteMetaData(SessionTestInfo sessionTestInfo, SuiteMetaData metaData);

    String getLicenseError();

    void delete() throws IOException;

    long getNumberOfActions() throws IOException;

    long getCreationTime();

    /**
     * The storage this session belongs to.
     */
    ISessionStorage getParent();

    void setSessionMetaData(SessionMetaData metadata);

    SessionMetaData getSessionMetaData();
}

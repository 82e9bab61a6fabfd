/*
 * One test method's run, holding its indexed actions and metadata. AvgExecTimeCalculator reads its
 * status and duration from TestMetaData.
 */
package com.ellelia.selenic.session;

import java.io.IOException;
import java.util.List;

public interface ITestInvocation {

    String getTestName();

    ITestAction getAction(int index) throws IOException;

    List<ITestAction> getActions() throws IOException;

    Integer errorCausedBy() throws IOException;

    TestMetaData getTestMetaData();

    TimeMetaData getTimeMetaData();

    ITestClassInvocation getParent();

}

/*
 * A test class's run within one session, holding test invocations by test name. getParent returns
 * the owning session, and DisplayNameUtil joins the enclosing invocations into a display name.
 */
package com.ellelia.selenic.session;

import java.io.IOException;
import java.util.List;

public interface ITestClassInvocation {

  String getClassName();

  ITestInvocation createTestInvocationIfAbsent(String testName) throws IOException;

  ITestInvocation getTestInvocation(String testName) throws IOException;

  List<? extends ITestInvocation> getTestInvocations() throws IOException;

  ISession getParent();

  SuiteMetaData getSuiteMetaData();

  SessionTestInfo getSessionTestInfo();

  List<ITestClassInvocation> getEnclosingTestClassInvocations() throws IOException;

}

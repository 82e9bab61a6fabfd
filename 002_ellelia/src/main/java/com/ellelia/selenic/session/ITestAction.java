/*
 * One recorded step of a test invocation: its metadata, DOM, stack trace and screenshot, with
 * getParent leading back to the owning test. CachingTestAction memoizes these getters.
 */
package com.ellelia.selenic.session;

import com.ellelia.selenic.util.Pair;

import java.io.File;
import java.io.IOException;

public interface ITestAction {

  int getId();

  MetaData getMetaData() throws IOException;

  boolean hasDom();

  String getDom() throws IOException;

  Pair<String, String> getDomWithDigest() throws IOException;

  String getStackTrace() throws IOException;

  ITestInvocation getParent();

  File getScreenshotFile();

}

/*
 * Wraps an ITestAction and keeps the result of each data getter after the first call, so repeated
 * reads of metadata, DOM, stack trace or screenshot reach the wrapped action once. A null result
 * is not kept and is fetched again on the next call. Id, parent and toString are passed straight
 * through.
 */
package com.ellelia.selenic.session;

import com.ellelia.selenic.util.Pair;

import java.io.File;
import java.io.IOException;

public class CachingTestAction implements ITestAction {

  private final ITestAction decorated;
  private MetaData metaData;
  /**
   * Boolean rather than boolean, so that null ("not yet asked") differs from a cached false.
   */
  private Boolean hasDom;
  private String dom;
  private Pair<String, String> domWithDigest;
  private String stackTrace;
  private File screenshotFile;

  private CachingTestAction(ITestAction decorated) {
    this.decorated = decorated;
  }

  public static CachingTestAction create(ITestAction decorated) {
    // Returns an existing wrapper as is, so wrapping twice never stacks two caches.
    return decorated instanceof CachingTestAction ? (CachingTestAction)decorated : new CachingTestAction(decorated);
  }

  @Override
  public int getId() {
    return decorated.getId();
  }

  @Override
  public MetaData getMetaData() throws IOException {
    if (metaData == null) {
      metaData = decorated.getMetaData();
    }
    return metaData;
  }

  @Override
  public boolean hasDom() {
    if (hasDom == null) {
      hasDom = decorated.hasDom();
    }
    return hasDom;
  }

  @Override
  public String getDom() throws IOException {
    if (dom == null) {
      dom = decorated.getDom();
    }
    return dom;
  }

  @Override
  public Pair<String, String> getDomWithDigest() throws IOException {
    if (domWithDigest == null) {
      domWithDigest = decorated.getDomWithDigest();
    }
    if (domWithDigest != null) {
      // The pair's second element is stored as the DOM, so a later getDom returns it without
      // calling the wrapped action.
      dom = domWithDigest.getSecond();
    }
    return domWithDigest;
  }

  @Override
  public String getStackTrace() throws IOException {
    if (stackTrace == null) {
      stackTrace = decorated.getStackTrace();
    }
    return stackTrace;
  }

  @Override
  public File getScreenshotFile() {
    if (screenshotFile == null) {
      screenshotFile = decorated.getScreenshotFile();
    }
    return screenshotFile;
  }

  @Override
  public ITestInvocation getParent() {
    return decorated.getParent();
  }

  @Override
  public String toString() {
    return decorated.toString();
  }

}

/*
 * A SAX content handler that gathers parsed coverage info objects of type T and returns them as a
 * list.
 */
package com.ellelia.xtest.coverage.factories;

import com.ellelia.xtest.coverage.api.results.ICoverageInfo;

import java.util.List;

import org.xml.sax.ContentHandler;

public interface ICoverageInfoSAXReader<T extends ICoverageInfo> extends ContentHandler {

  public List<T> getReadCoverage();
}

package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.results.api.IResult;

import org.xml.sax.ContentHandler;

public interface IResultSAXReader extends ContentHandler {

  /**
   * Shared message texts that implementing readers can use to report malformed input.
   */
  String ILLEGAL_TAG_MESSAGE = "Tag with illegal name spotted.";
  String ATTRIBUTE_MISSING   = "Expected attribute missing";

  /** Returns result built with the data read by this reader. */
  public IResult getReadResult();

  /**
   * Sets owning results reader so this results readers will
   * be able to access parental information (like test config ID)
   */
  public void setOwningResultsReader( ResultsReader reader );
}

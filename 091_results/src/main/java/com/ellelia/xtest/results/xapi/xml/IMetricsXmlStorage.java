package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.xapi.ResultsException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implement this method if violations of this storage contain metrics result handled by JTest.
 */
public interface IMetricsXmlStorage extends IResultXmlStorage {

  /**
   * Creates XML model of metrics of provided results present in the supplied document.
   * @param saveProps If <code>true</code>, then properties containing low-level environment information can be saved, otherwise they should be skipped.
   */
  public Element store( IResult res, Document doc, boolean saveProps ) throws ResultsException;
}

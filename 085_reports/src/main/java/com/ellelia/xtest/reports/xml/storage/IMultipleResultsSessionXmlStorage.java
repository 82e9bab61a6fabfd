package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.results.api.IResult;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Returns one element per grouped storage, unlike the single element from
 * IResultsSessionXmlStorage.storeCoreSession.
 */
public interface IMultipleResultsSessionXmlStorage
{
  /**
   * Returns single representations of each individual results storages storing the grouped coverages.
   */
  public List<Element> storeEachCoreSession( Document document, Iterable<IResult> resultsAll );
}

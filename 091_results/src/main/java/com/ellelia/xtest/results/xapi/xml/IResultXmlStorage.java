package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.xapi.ResultsException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Denotes general results storing/retrieving extension point which can be used to 
 * add import/export functionality for new 3rd-party result types. 
 * <code>IResultXmlStorage</code> is a base interface which should be inherited.
 * <ul>
 * <li>Implement {@link IViolationXmlStorage} to add support for new IViolation based results</li>
 * <li>Implement {@link IFolderResultXmlStorage} in similar case to add support for new IParentViolation based results</li>
 * <li>Implement {@link IReportXmlStorage} in similar case to add support for new IReport based results stored as "Report" file type</li>
 * </ul>
 */
public interface IResultXmlStorage {

  /**
   * Saves provided result to {@link XMLStreamWriter}.
   */
  public void store( IResult res, XMLStreamWriter stream, IParasoftServiceContext context ) throws ResultsException, XMLStreamException;

  /**
   * Saves provided result to {@link Document}.
   * @return element representing the stored result.
   */
  public Element store( IResult res, Document doc ) throws ResultsException;

  /**
   * Storage can save additional attributes related to provided result by placing them in supplied map.
   */
  public void storeAdditionalAttributes( IResult res, Map<String, ?> attributes, IParasoftServiceContext context );

  /**
   * @return the new instance of {@link IResultSAXReader} which may read results of this type using SAX parser.
   */
  public IResultSAXReader getReader( int version );

  /**
   * Returns unique results id used during storing to wrapper map and further importing
   * @return unique results type id
   */
  public String getResultId();

  /**
   * Returns the current default version of the current {@link IResultsFactory} used to create current storage.
   * @return the current default results factory version
   */
  public int getVersion();

  /**
   * Scans provided importer version with versions supported by this storage.
   * @param version version to be compared
   * @return <code>true</code> if provided version can be mapped to this version of the storage
   * <br><code>false</code> otherwise.
   */
  public boolean isCompatible( int version );

}

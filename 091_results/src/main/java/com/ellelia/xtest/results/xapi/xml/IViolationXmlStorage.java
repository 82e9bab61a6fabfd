package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.xapi.ResultsException;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Map;

import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Denotes general xml {@link IViolation} results storing/retrieving extension point which can be used to 
 * add import/export functionality for new 3rd-party rule violation results.  
 */
public interface IViolationXmlStorage extends IResultXmlStorage, IParasoftService {

  /**
   * Returns id of the storage providing ability to create DTAs with duplication mechanism matching the storage version.
   * @return the id of matching burstId provider.
   */
  public String getFactoryId();

  /**
   * Saves provided result to {@link Document}.
   * @return element representing the stored result.
   */
  public Element store( IViolation res, Document doc ) throws ResultsException;

  /**
   * Saves provided result to {@link XMLStreamWriter}.
   */
  public void store( IViolation res, XMLStreamWriter stream, IParasoftServiceContext context ) throws ResultsException;

  /**
   * Saves provided result to the direct prepared stream.
   * @param authorName the original author name who detects the static violation. If null, the name will not be saved.
   */
  public void store( IViolation res,
                     ILocationsManager manager,
                     XMLStreamWriter stream,
                     Map attributes,
                     String authorName,
                     IParasoftServiceContext context ) throws ResultsException;

  /**
   * @return the new instance of {@link IViolationSAXReader} which may read results of this type using SAX parser.
   */
  public IViolationSAXReader getViolationReader( int version );

  /** @return string which will be used as violation XML tag */
  public String getTagName();

  /**
   * Returns the violations whole stream tag of index based on index
   * @return tag name
   */
  public String getTagName( int index );
}

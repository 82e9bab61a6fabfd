/*
 * Turns a code review result about an undefined author into a DOM element named UndefinedAuthor
 * that carries the author in a single name attribute. The DOM overload of store is the only one
 * that produces output, and the streaming overload throws UnsupportedOperationException.
 * getVersion and isCompatible report the XML version this storage writes and which older versions
 * it accepts.
 */
package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.info.ICodeReviewUndefinedAuthorInfo;
import com.ellelia.xtest.results.xapi.ResultsException;
import com.ellelia.xtest.results.xapi.xml.IResultSAXReader;
import com.ellelia.xtest.results.xapi.xml.IResultXmlStorage;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class implements store for {@link ICodeReviewUndefinedAuthorInfo}.
 */
public class CodeReviewUndefinedAuthorsStorage implements IResultXmlStorage {

  /**
   * isCompatible accepts any xmlVersion at or below this value.
   */
  private final static int VERSION = 1;
  
  @Override
  public IResultSAXReader getReader( int xmlVersion ) {
    return null;
  }

  @Override
  public String getResultId() {
    return "ICodeReviewUndefinedAuthorsInfo";         //$NON-NLS-1$
  }

  @Override
  public int getVersion() {
    return VERSION;
  }

  @Override
  public boolean isCompatible( int xmlVersion ) {
    // With VERSION 1, an xmlVersion of 0 or 1 returns true and 2 returns false. Negative values
    // also pass.
    if( xmlVersion <= getVersion() ){
      return true;
    }

    return false;
  }
  
  /** 
   * {@inheritDoc}
   */
  public void store( IResult result, XMLStreamWriter xsw, IParasoftServiceContext pctx ) throws ResultsException, XMLStreamException {
    throw new UnsupportedOperationException();
  }
  
  public Element store( IResult result, Document doc ) throws ResultsException {
    // instanceof is false for null, so a null result also ends here rather than failing at the
    // cast.
    if (!(result instanceof ICodeReviewUndefinedAuthorInfo)) {
      throw new ResultsException( "Result of illegal instance received." );
    }
    
    ICodeReviewUndefinedAuthorInfo undefinedAuthorInfo = (ICodeReviewUndefinedAuthorInfo)result;
    Map<String,String> attrMap = new HashMap<String,String>();

    // HashMap keeps no order, which does not matter for this single attribute.
    attrMap.put( "name", undefinedAuthorInfo.getUndefinedAuthor() );

		// Create the Xml element
    Element elem = XMLUtil.createElement( doc, "UndefinedAuthor", attrMap );

    return elem;
  }

  /** 
   * {@inheritDoc}
   */
  public void storeAdditionalAttributes( IResult result, Map<String,?> attrMap, IParasoftServiceContext pctx ) {

  }
}

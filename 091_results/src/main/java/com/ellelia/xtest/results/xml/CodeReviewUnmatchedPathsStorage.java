/*
 * Turns a code review result about an unmatched path into a DOM element named UnmatchedPath. The
 * element carries two attributes: the author as name and the path as path. The DOM overload of
 * store is the only one that produces output, and the streaming overload throws
 * UnsupportedOperationException. Version checks follow the same rule as the undefined-author
 * storage and accept any version up to 1.
 */
package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.info.ICodeReviewUnmatchedPathInfo;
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
 * This class implements store for {@link ICodeReviewUnmatchedPathInfo}.
 */
public class CodeReviewUnmatchedPathsStorage implements IResultXmlStorage {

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
    return "ICodeReviewUnmatchedPathInfo";          //$NON-NLS-1$
  }

  @Override
  public int getVersion() {
    return VERSION;
  }

  @Override
  public boolean isCompatible( int xmlVersion ) {
    // With VERSION 1, an xmlVersion of 1 returns true and 2 returns false.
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
    // A null result fails this check and produces a message ending in "null". Other results are
    // appended through their string form.
    if( !(result instanceof ICodeReviewUnmatchedPathInfo) ) {
      throw new ResultsException( "Result of illegal instance received: " + result ); //$NON-NLS-1$
    }
    
    ICodeReviewUnmatchedPathInfo unmatchedPathInfo = (ICodeReviewUnmatchedPathInfo)result;
    Map<String,String> attrMap = new HashMap<String,String>();

    // The author goes under the key "name", matching the attribute the undefined-author storage
    // uses.
    attrMap.put( "name", unmatchedPathInfo.getAuthor() );      //$NON-NLS-1$
    // HashMap keeps no order, so the order of the two attributes in the map follows no fixed rule.
    attrMap.put( "path", unmatchedPathInfo.getPath() );        //$NON-NLS-1$

		// Create the Xml element
    Element elem = XMLUtil.createElement( doc, "UnmatchedPath", attrMap );

    return elem;
  }

  /** 
   * {@inheritDoc}
   */
  public void storeAdditionalAttributes( IResult result, Map<String,?> attrMap, IParasoftServiceContext pctx ) {

  }
}

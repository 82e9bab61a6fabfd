/*
 * Turns a setup result into a single Problem XML element, either streamed through StAX or built as
 * a DOM element. Both store paths first check the result type and then share createAttributesMap.
 * That method collects type, message, severity, the total error count and the error array, logs
 * the message and every error as warnings, and trims the array to a limit read from the service
 * context preferences. Only the streaming path has a context, so the DOM path always uses the
 * default limit. No SAX reader is offered, so this storage writes setup problems but does not read
 * them back.
 */
package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.results.xapi.ResultsException;
import com.ellelia.xtest.results.xapi.xml.IResultSAXReader;
import com.ellelia.xtest.results.xapi.xml.IResultXmlStorage;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class used to store a setup problem result.
 */
public class DefaultSetupProblemStorage implements IResultXmlStorage {

  /**
   * Used when there is no context, when the preference is unset or empty, or when it fails to
   * parse as an int.
   */
  private static final int DEFAULT_SETUP_PROBLEM_CATEGORY_LIMIT = 10;
  private static final int VERSION = 1;

  @Override
  public String getResultId() {
    return "ISetupResult";
  }

  @Override
  public IResultSAXReader getReader( int xmlVersion ) {

    // no reader provided
    return null;
  }

  @Override
  public int getVersion() {

    // the latest XML version is used
    return VERSION;
  }

  /**
   * Any version up to VERSION is compatible: 0 or 1 yields true, while 2 yields false.
   */
  @Override
  public boolean isCompatible( int xmlVersion ) {

    boolean isCompatible = true;

    if( xmlVersion > getVersion() ) {

      // this Java version is older - there may be newer attributes introduced in XML
      isCompatible = false;
    }
    return isCompatible;
  }

  /**
   * Store setup problem violation with a logging message.
   */
  @Override
  public void store( IResult result, XMLStreamWriter xmlWriter, IParasoftServiceContext ctx )
    throws ResultsException, XMLStreamException {

    if( !(result instanceof ISetupResult) ) {

      throw new ResultsException( "Result of illegal instance received." );
    }

    // Building the map first means nothing is written to the stream until every attribute value is
    // known.
    Map<String,Object> map = createAttributesMap( (ISetupResult)result, ctx );

    try {

      xmlWriter.writeStartElement( "Problem" );
      XMLUtil.writeElementAttributes( xmlWriter, map );
      xmlWriter.writeEndElement();
    }
    catch( XMLStreamException xmlse ) {
      // Writer failures are rewrapped, so callers see them as ResultsException.
      throw new ResultsException( xmlse );
    }
  }

  /**
   * Store setup problem violation with a logging message.
   */
  @Override
  public Element store( IResult result, Document doc ) throws ResultsException {

    if( !(result instanceof ISetupResult) ) {

      throw new ResultsException( "Result of illegal instance received." );
    }

    // With a null context the error limit is always the default of 10, whatever the preferences
    // say.
    Map<String,Object> map = createAttributesMap( (ISetupResult)result, null );

    return XMLUtil.createElement( doc, "Problem", map );
  }

  //
  // PRIVATE METHODS
  //

  private Map<String,Object> createAttributesMap( ISetupResult setupProblem,
                                                  IParasoftServiceContext ctx ) {

    Map<String,Object> map = new HashMap<String,Object>();

    map.put( "type", setupProblem.getType() );
    map.put( "msg", setupProblem.getMessage() );
    map.put( "sev", setupProblem.getSeverity() );

    String[] asErrors = setupProblem.getErrors();
    // A null error array counts as 0, and totErrs always records the full count before any
    // trimming, e.g. 15 even when only 10 errors are stored.
    final int totalCount = (asErrors != null) ? asErrors.length : 0;
    map.put( "totErrs", totalCount );

    // Logging happens before truncation, so the log lists every error, not just the stored ones.
    Logger.getLogger().warn( "Storing setup problem: \"" + setupProblem.getMessage() + "\"" );
    for( int i = 0; i < totalCount; i++ ) {
      Logger.getLogger().warn( "  " + asErrors[i] );
    }

    int setupProblemsErrorLimit = getSetupProblemsErrorLimit( ctx );
    // Truncation only happens when the count exceeds the limit; a zero limit stores an empty
    // array, and a negative limit is treated like zero.
    if( asErrors != null && totalCount > setupProblemsErrorLimit ) {
      // Example: 15 errors and a limit of 10 give a copy of the first 10 errors, while 5 errors
      // and a limit of 10 skip this block and keep the original array.
      int errorsToStore = Math.max( 0, Math.min( asErrors.length, setupProblemsErrorLimit ) );
      String[] asErrorsToStore = new String[errorsToStore];
      System.arraycopy( asErrors, 0, asErrorsToStore, 0, errorsToStore );
      asErrors = asErrorsToStore;
    }

    // When getErrors returned null, the Error entry is null.
    map.put( "Error", asErrors );

    // The hook runs last, so an override sees the final, possibly trimmed, map and can add or
    // replace any entry.
    storeAdditionalAttributes( setupProblem, map, ctx );

    return map;
  }

  /**
   * Empty by default; this public override point is called by createAttributesMap for every stored
   * problem.
   */
  @Override
  public void storeAdditionalAttributes( IResult setupProblemsResult,
                                         Map<String,?> attributesMap,
                                         IParasoftServiceContext ctx ) {}

  /**
   * Returns the parsed preference with no range check, so zero or negative values reach the
   * truncation step unchanged; an unparsable value is logged and replaced by the default.
   */
  private int getSetupProblemsErrorLimit( IParasoftServiceContext ctx ) {
    if( ctx == null ) {
      return DEFAULT_SETUP_PROBLEM_CATEGORY_LIMIT;
    }

    Properties preferences = ctx.getPreferences();
    String sSetupProblemsErrorLimit = preferences.getProperty( "report.setup.problems.category_limit" );

    if( UString.isEmpty( sSetupProblemsErrorLimit ) ) {
      return DEFAULT_SETUP_PROBLEM_CATEGORY_LIMIT;
    }

    int iSetupProblemsErrorLimit;
    try {
      iSetupProblemsErrorLimit = Integer.parseInt( sSetupProblemsErrorLimit );
    }
    catch( NumberFormatException ex ) {
      Logger.getLogger().warn( ex );
      return DEFAULT_SETUP_PROBLEM_CATEGORY_LIMIT;
    }

    return iSetupProblemsErrorLimit;
  }
}

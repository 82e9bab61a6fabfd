/*
 * Writes functional test violations as FuncViol elements on top of ExecutionViolationStorage. The
 * store methods reject anything that is not an IFunctionalTestViolation and then reuse the
 * parent's streaming logic. storeSharedViolationAttributes extends the parent's attribute map with
 * functional fields, plus extra fields for the IFunctionalTestSecurityViolation and IAxeViolation
 * subtypes. Tag name and reader are overridden so written elements are read back by
 * FunctionalViolationReader.
 */
package com.ellelia.xtest.results.xml;

import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IAxeViolation;
import com.ellelia.xtest.results.api.IFunctionalTestSecurityViolation;
import com.ellelia.xtest.results.api.IFunctionalTestViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.xapi.ResultsException;
import com.ellelia.xtest.results.xapi.xml.IResultSAXReader;
import com.ellelia.xtest.results.xapi.xml.IViolationSAXReader;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Map;

import javax.xml.stream.XMLStreamWriter;

/**
 * Class used to store functional test violations.
 */
public class FunctionalViolationStorage extends ExecutionViolationStorage {

  private static final int VERSION = 1;

  /**
   * Hides the parent's field with the same character; the reader splits on the parent's value, so
   * the two must stay equal.
   */
  static final char PROPERTIES_DELIMITER = ';';

  /**
   * @see com.ellelia.xtest.results.xapi.xml.IResultXmlStorage#getResultId()
   */
  @Override
  public String getResultId() {

    return "IFunctionalViolation"; //$NON-NLS-1$
  }

  /**
   * @see com.ellelia.xtest.results.xml.ExecutionViolationStorage#getFactoryId()
   */
  @Override
  public String getFactoryId() {

    return "com.ellelia.xtest.checkers.api.execution.factory"; //$NON-NLS-1$
  }

  @Override
  public void store( final IViolation result, XMLStreamWriter xmlw, IParasoftServiceContext context )
    throws ResultsException {

    // Checked here before super.store, which then applies its own execution-violation check.
    if( !isFunctionalTestViolation( result ) ) {
      throw new ResultsException( "Result of illegal instance received." ); //$NON-NLS-1$
    }
    super.store( result, xmlw, context );
  }

  private boolean isFunctionalTestViolation( final IViolation result ) {
    return result instanceof IFunctionalTestViolation;
  }

  @Override
  public void store( final IViolation result,
                     ILocationsManager locsManager,
                     XMLStreamWriter xmlw,
                     Map attributesMap,
                     String sMasterAnalyzerId,
                     IParasoftServiceContext context ) throws ResultsException {

    if( !isFunctionalTestViolation( result ) ) {
      throw new ResultsException( "Result of illegal instance received." ); //$NON-NLS-1$
    }
    super.store( result, locsManager, xmlw, attributesMap, sMasterAnalyzerId, context );
  }

  @Override
  protected void storeSharedViolationAttributes( IViolation violation,
                                                 ILocationsManager locsManager,
                                                 Map map,
                                                 IParasoftServiceContext context ) {

    // The parent's shared attributes go in first, so the functional keys below replace any parent
    // entry of the same name.
    super.storeSharedViolationAttributes( violation, locsManager, map, context );

    // Non-functional violations keep only the parent's shared attributes.
    if( !isFunctionalTestViolation( violation ) ) {
      return;
    }

    IFunctionalTestViolation functionalTestViolation = (IFunctionalTestViolation)violation;

    // These values are put even when null; how a null is written is left to
    // XMLUtil.writeElementAttributes.
    map.put( "violationDetails", functionalTestViolation.getDetails() ); //$NON-NLS-1$
    map.put( "pageDescription", functionalTestViolation.getPageDescription() ); //$NON-NLS-1$
    map.put( "toolSource", functionalTestViolation.getToolSource() ); //$NON-NLS-1$
    map.put( "fatal", functionalTestViolation.isFatal() ); //$NON-NLS-1$
    map.put( "linkableId", functionalTestViolation.getLinkableID() ); //$NON-NLS-1$

    // Reference attributes such as tfcRef, secRef, secAttackRef and axeRef are copied only when
    // non-blank after trimming, so a value of only spaces is skipped.
    String sTrafficRef = functionalTestViolation.getAttribute( "tfcRef" ); //$NON-NLS-1$
    if( UString.isNonEmptyTrimmed( sTrafficRef ) ) {
      map.put( "tfcRef", sTrafficRef ); //$NON-NLS-1$
    }

    // The two subtype checks are independent, so a violation implementing both interfaces gets
    // both sets of fields.
    if( functionalTestViolation instanceof IFunctionalTestSecurityViolation ) {
      IFunctionalTestSecurityViolation securityTestViolation =
        (IFunctionalTestSecurityViolation)functionalTestViolation;
      String sSecurityCatRef = securityTestViolation.getAttribute( "secRef" ); //$NON-NLS-1$
      if( UString.isNonEmptyTrimmed( sSecurityCatRef ) ) {
        map.put( "secRef", sSecurityCatRef ); //$NON-NLS-1$
      }
      map.put( "instanceURL", securityTestViolation.getInstanceURL() ); //$NON-NLS-1$
      map.put( "method", securityTestViolation.getMethod() ); //$NON-NLS-1$
      map.put( "parameter", securityTestViolation.getParameter() ); //$NON-NLS-1$
      String sSecurityAttackRef = securityTestViolation.getAttribute( "secAttackRef" ); //$NON-NLS-1$
      if( UString.isNonEmptyTrimmed( sSecurityAttackRef ) ) {
        map.put( "secAttackRef", sSecurityAttackRef ); //$NON-NLS-1$
      }
      map.put( "otherInfo", securityTestViolation.getOtherInfo() ); //$NON-NLS-1$
      map.put( "evidence", securityTestViolation.getEvidence() ); //$NON-NLS-1$
      map.put( "confidence", securityTestViolation.getConfidence() ); //$NON-NLS-1$
    }

    if( functionalTestViolation instanceof IAxeViolation ) {
      IAxeViolation axeViolation = (IAxeViolation)functionalTestViolation;
      String sRefList = axeViolation.getAttribute( "axeRef" ); //$NON-NLS-1$
      if( UString.isNonEmptyTrimmed( sRefList ) ) {
        map.put( "axeRef", sRefList ); //$NON-NLS-1$
      }
      map.put( "cssLocator", axeViolation.getCssLocator() ); //$NON-NLS-1$
      map.put( "html", axeViolation.getHtml() ); //$NON-NLS-1$
      map.put( "summary", axeViolation.getSummary() ); //$NON-NLS-1$
      // Written after the security block, so for a violation of both types this otherInfo value is
      // the one kept.
      map.put( "otherInfo", axeViolation.getOtherInfo() ); //$NON-NLS-1$
    }
  }

  /**
   * @see com.ellelia.xtest.results.xml.ExecutionViolationStorage#getViolationReader(int)
   */
  @Override
  public IViolationSAXReader getViolationReader( int xmlVersion ) {

    // Passes the message flag so the reader requires msg exactly when it is written.
    return new FunctionalViolationReader( isStoreMessage() );
  }

  /**
   * @see com.ellelia.xtest.results.xml.ExecutionViolationStorage#isStoreMessage()
   */
  @Override
  protected boolean isStoreMessage() {
    // Kept true, so every FuncViol element carries msg and the reader drops elements without it.
    return true;
  }

  /**
   * @see com.ellelia.xtest.results.xml.ExecutionViolationStorage#getTagName()
   */
  @Override
  public String getTagName() {
    return "FuncViol"; //$NON-NLS-1$
  }

  /**
   * @see com.ellelia.xtest.results.xml.ExecutionViolationStorage#getTagName(int)
   */
  @Override
  public String getTagName( int xmlVersion ) {
    return "FuncViol"; //$NON-NLS-1$
  }

  @Override
  public IResultSAXReader getReader( int xmlVersion ) {
    // Resolves to a FunctionalViolationReader through the overridden getViolationReader.
    return getViolationReader( xmlVersion );
  }

  @Override
  public int getVersion() {

    // the latest XML version is used
    return VERSION;
  }

  @Override
  public boolean isCompatible( int xmlVersion ) {

    boolean bCompatible = true;

    // Any version up to VERSION is compatible, e.g. 1 yields true and 2 yields false.
    if( xmlVersion > getVersion() ) {
      // this Java version is older - there may be newer properties introduced in
      // XML
      bCompatible = false;
    }

    return bCompatible;
  }

}

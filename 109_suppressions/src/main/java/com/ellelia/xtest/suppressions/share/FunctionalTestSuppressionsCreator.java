/*
 * Builds FunctionalTestSuppression objects for functional test violations. One path makes an empty
 * suppression that is later filled by load from XML; the other makes an initialized one from an
 * IFunctionalTestViolation, using its message, severity and test id, the default user name and the
 * current time. Every suppression gets the type string given to the constructor.
 * canCreateSuppression(IViolation) is the check to run before createSuppression(IViolation,
 * String), and both rely on getContext, which turns a missing context into SuppressionsException.
 */
package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.results.api.IFunctionalTestViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.suppressions.SuppressionsUtil;

import java.util.Arrays;
import java.util.List;

public class FunctionalTestSuppressionsCreator implements ISuppressionCreator {

  /**
   * Copied unchanged into every suppression this creator builds; it is not validated here.
   */
  private final String _sSuppressionType;

  public FunctionalTestSuppressionsCreator( String sType ) {
    _sSuppressionType = sType;
  }

  /** @see com.ellelia.xtest.suppressions.share.ISuppressionCreator#getSuppressionClassNames() */
  public List<String> getSuppressionClassNames() {
    // Holds only the current class name, while canCreateSuppression(String) accepts only the 9.x
    // compatible name.
    return Arrays.asList( FunctionalTestSuppression.class.getName() );
  }

  /**  
   * @see com.ellelia.xtest.suppressions.share.ISuppressionCreator#getSuppressedClass()
   */
  public Class<? extends IViolation> getSuppressedClass() {
    return IFunctionalTestViolation.class;
  }

  /** 
   * @see com.ellelia.xtest.suppressions.share.ISuppressionCreator#createSuppression(com.ellelia.xtest.common.path.IPathContext)
   */
  public IStorableSuppression createSuppression( IPathContext pathContext ) throws SuppressionsException {
    // The suppression is not initialized, so load must run before store. The constructor is
    // protected and is reachable only because this class shares its package.
    return new FunctionalTestSuppression( pathContext, _sSuppressionType );
  }

  /** 
   * @see com.ellelia.xtest.suppressions.share.ISuppressionCreator#createSuppression(com.ellelia.xtest.results.api.IViolation, java.lang.String)
   */
  public IStorableSuppression createSuppression( IViolation toSuppress, String sReason )
      throws SuppressionsException {
    // A wrong violation type throws here, where canCreateSuppression would just return false.
    if( !( toSuppress instanceof IFunctionalTestViolation ) ) {
      throw new SuppressionsException(
          "Illegal violation instance detected - IFunctionalTestViolation expected." );
    }
    IFunctionalTestViolation functionalViolation = (IFunctionalTestViolation)toSuppress;

    // Throws when no context resolves, so a created suppression never holds a null context.
    IPathContext pathContext = getContext( toSuppress );
    // No rule id is given (null), and the violation's test id is passed as the extra argument.
    TestResultData resultData =
        new TestResultData( toSuppress.getMessage(),
            SuppressionsUtil.getViolationSeverity( functionalViolation ), null,
            functionalViolation.getTestId() );
    // This constructor initializes the suppression at once, so it can be stored without calling
    // load.
    return new FunctionalTestSuppression( pathContext, resultData, _sSuppressionType, sReason,
        GeneralPreferences.getDefaultUserName(), System.currentTimeMillis() );
  }

  /** 
   * @see com.ellelia.xtest.suppressions.share.ISuppressionCreator#canCreateSuppression(com.ellelia.xtest.results.api.IViolation)
   */
  public boolean canCreateSuppression( IViolation toSuppress ) {
    if( !( toSuppress instanceof IFunctionalTestViolation ) ) {
      //not functional test result
      return false;
    }
    IFunctionalTestViolation functionalViolation = (IFunctionalTestViolation)toSuppress;
    // The test id is what the functional filter compares against each violation, so a violation
    // without one is refused.
    if( functionalViolation.getTestId() == null ) {
      //test without testId, can't handle yet
      return false;
    }
    // A failed context lookup is reported as false instead of letting the exception propagate.
    try {
      if( getContext( toSuppress ) != null ) {
        return true;
      }
    } catch( SuppressionsException exc ) {
      return false;
    }
    return false;
  }

  /** @see com.ellelia.xtest.suppressions.share.ISuppressionCreator#getContext(com.ellelia.xtest.results.api.IViolation) */
  public IPathContext getContext( IViolation toSuppress ) throws SuppressionsException {
    final IPathContext pathContext = SuppressionsUtil.getSuppressionContext( toSuppress );
    if( pathContext == null ) {
      throw new SuppressionsException( "Can not get suppression context for violation: " + toSuppress );
    }
    return pathContext;
  }

  /** @see com.ellelia.xtest.suppressions.share.ISuppressionCreator#canCreateSuppression(java.lang.String) */
  public boolean canCreateSuppression( String sClassName ) {
    // A null class name throws NullPointerException.
    return sClassName.equals( CompatibleQualifedNamesUtil.XTEST_9x_FUNCTIONAL_COMPATIBLE_QUALIFIED_NAME );
  }

}

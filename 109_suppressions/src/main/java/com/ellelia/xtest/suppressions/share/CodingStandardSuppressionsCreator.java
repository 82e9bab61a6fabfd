/*
 * Builds CodingStandardSuppression objects for rule violations. One path makes an empty
 * suppression that is later filled by load from XML; the other makes an initialized one from an
 * IRuleViolation, using its message, severity and rule id, the default user name and the current
 * time. Every suppression gets the type string given to the constructor.
 * canCreateSuppression(IViolation) is the check to run before createSuppression(IViolation,
 * String), and both rely on getContext, which turns a missing context into SuppressionsException.
 */
package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.suppressions.SuppressionsUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Implementation of {@link ISuppressionCreator} interface dedicated for work with code analysis
 * suppressions.
 */
public class CodingStandardSuppressionsCreator implements ISuppressionCreator {

  /**
   * Copied unchanged into every suppression this creator builds; it is not validated here.
   */
  private final String _sSuppressionType;

  /**
   * Instanciate objects of this class for given result type.
   * 
   * @param sType Test result type for which suppression will be created
   */
  public CodingStandardSuppressionsCreator( String sType ) {
    _sSuppressionType = sType;
  }

  /** @see com.ellelia.xtest.suppressions.share.ISuppressionCreator#getSuppressionClassNames() */
  public List<String> getSuppressionClassNames() {
    // Holds only the current class name, while canCreateSuppression(String) accepts only the 9.x
    // compatible name.
    return Arrays.asList( CodingStandardSuppression.class.getName() );
  }

  /**  
   * @see com.ellelia.xtest.suppressions.share.ISuppressionCreator#getSuppressedClass()
   */
  public Class<? extends IViolation> getSuppressedClass() {
    return IRuleViolation.class;
  }

  /** 
   * @see com.ellelia.xtest.suppressions.share.ISuppressionCreator#createSuppression(com.ellelia.xtest.common.path.IPathContext)
   */
  public IStorableSuppression createSuppression( IPathContext pathContext ) throws SuppressionsException {
    // The suppression is not initialized, so load must run before store; otherwise store logs an
    // error and writes nothing.
    return new CodingStandardSuppression( pathContext, _sSuppressionType );
  }

  /** 
   * @see com.ellelia.xtest.suppressions.share.ISuppressionCreator#createSuppression(com.ellelia.xtest.results.api.IViolation, java.lang.String)
   */
  public IStorableSuppression createSuppression( IViolation toSuppress, String sReason )
      throws SuppressionsException {
    // A wrong violation type throws here, where canCreateSuppression would just return false.
    if( !( toSuppress instanceof IRuleViolation ) ) {
      throw new SuppressionsException( "Illegal violation instance detected - IRuleViolation expected." );
    }
    IRuleViolation ruleViolation = (IRuleViolation)toSuppress;

    // Throws when no context resolves, so a created suppression never holds a null context.
    IPathContext pathContext = getContext( toSuppress );
    // The rule id is not checked for null here; only canCreateSuppression refuses a null one.
    TestResultData resultData =
        new TestResultData( toSuppress.getMessage(),
            SuppressionsUtil.getViolationSeverity( ruleViolation ), ruleViolation.getRuleId() );
    // This constructor initializes the suppression at once, so it can be stored without calling
    // load.
    return new CodingStandardSuppression( pathContext, resultData, _sSuppressionType, sReason,
        GeneralPreferences.getDefaultUserName(), System.currentTimeMillis() );
  }

  /** 
   * @see com.ellelia.xtest.suppressions.share.ISuppressionCreator#canCreateSuppression(com.ellelia.xtest.results.api.IViolation)
   */
  public boolean canCreateSuppression( IViolation toSuppress ) {
    if( !( toSuppress instanceof IRuleViolation ) ) {
      //not rule violation
      return false;
    }
    IRuleViolation ruleViolation = (IRuleViolation)toSuppress;
    // The suppression's filter and isEquivalent both call equals on its rule id, so a null id is
    // refused.
    if( ruleViolation.getRuleId() == null ) {
      //rule without ruleId, can not handle this now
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
    return sClassName.equals( CompatibleQualifedNamesUtil.XTEST_9x_CODING_COMPATIBLE_QUALIFIED_NAME );
  }

}

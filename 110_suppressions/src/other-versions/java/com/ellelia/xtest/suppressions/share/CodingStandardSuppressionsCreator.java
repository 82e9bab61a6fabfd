/*
 * Builds CodingStandardSuppression objects for IRuleViolation instances, all carrying the
 * suppression type given at construction. A suppression can start empty for a path context, to be
 * filled by load. It can also be built from a violation, taking its message, severity and rule id
 * together with the reason, the default user name and the current time. Contexts are resolved
 * through SuppressionsUtil, and canCreateSuppression turns a failed lookup into false instead of
 * an exception.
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

public class CodingStandardSuppressionsCreator implements ISuppressionCreator{

  public CodingStandardSuppressionsCreator(final String suppressionType){
    _sSuppressionType = suppressionType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> getSuppressionClassNames(){
    // The single entry is this package's class name, not the 9.x name that the suppression reports
    // through get9xCompatibleClassName.
    return Arrays.asList( CodingStandardSuppression.class.getName() );
  }

  @Override
  public Class<? extends IViolation> getSuppressedClass(){
    return IRuleViolation.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IStorableSuppression createSuppression( final IPathContext pathContext )
    throws SuppressionsException
  {
    return new CodingStandardSuppression( pathContext, _sSuppressionType );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IStorableSuppression createSuppression( final IViolation toSuppress, final String sReason )
    throws SuppressionsException
  {
    // Violations that are not rule violations are rejected with SuppressionsException rather than
    // a null result.
    if( !(toSuppress instanceof IRuleViolation) ){
      throw new SuppressionsException( "Illegal violation instance detected - IRuleViolation expected." );
    }
    final IRuleViolation violation = (IRuleViolation)toSuppress;
    // getContext throws when no context exists, so no suppression is built without one.
    final IPathContext pathContext = getContext( toSuppress );
    final TestResultData testData =
                                  new TestResultData( toSuppress.getMessage(),
                                                      SuppressionsUtil.getViolationSeverity( violation ),
                                                      violation.getRuleId() );
    // The reason is passed on unchanged; the user and date are taken now, from the default user
    // name and the system clock in milliseconds.
    return new CodingStandardSuppression( pathContext, testData, _sSuppressionType, sReason,
                                          GeneralPreferences.getDefaultUserName(),
                                          System.currentTimeMillis() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IPathContext getContext( final IViolation toSuppress ) throws SuppressionsException{
    final IPathContext pathContext = SuppressionsUtil.getSuppressionContext( toSuppress );
    // A null context from SuppressionsUtil becomes an exception that names the violation.
    if( pathContext == null ){
      throw new SuppressionsException( "Can not get suppression context for violation: " + toSuppress );
    }
    return pathContext;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean canCreateSuppression( final IViolation toSuppress ){
    if( !(toSuppress instanceof IRuleViolation) ){
      return false;
    }
    final IRuleViolation violation = (IRuleViolation)toSuppress;
    // A violation without a rule id is refused, since both the filter and the equivalence check
    // compare rule ids.
    if( violation.getRuleId() == null ){
      return false;
    }
    try{
      // The getContext shown above either returns a non-null context or throws, and the catch maps
      // a failed lookup to false.
      if( getContext( toSuppress ) != null ){
        return true;
      }
    }catch( final SuppressionsException exc ){ // ignore;
    }
    return false;
  }

  private final String _sSuppressionType;
}

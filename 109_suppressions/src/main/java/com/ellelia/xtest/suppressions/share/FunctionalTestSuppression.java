package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.filters.IFilter;
import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.results.api.IFunctionalTestViolation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Implementation of {@link IStorableSuppression} interface dedicated for work with functional test
 * results.
 */
public class FunctionalTestSuppression extends ShareSuppression implements IStorableSuppression {

  /**
   * Returned by getType. It is not part of the stored XML and comes from the creator.
   */
  private final String _sSuppressionType;

  /**
   * Use this constructor to create not initialized instance of suppression of given type. Before use 
   * this instance loading required values with {@link #load(XMLEventReader)} method. 
   * 
   * @param context Suppression context
   * @param sType Type of this suppression
   */
  protected FunctionalTestSuppression( IPathContext context, String sType ) {
    super( context );
    _sSuppressionType = sType;
  }

  /**
   * Use this constructor to create new instance of suppression of given type.
   * 
   * @param context Suppression context
   * @param resultData functional test result data 
   * @param sType Type of this suppression
   * @param sReason Suppression comment 
   * @param sUser Suppression user
   * @param lDate Earlier created suppression timestamp
   */
  public FunctionalTestSuppression( IPathContext context, TestResultData resultData, String sType,
      String sReason, String sUser, long lDate ) {
    super( context, resultData, sReason, sUser, lDate );
    _sSuppressionType = sType;
  }

  /** @see com.ellelia.xtest.suppressions.share.IStorableSuppression#isEquivalent(com.ellelia.xtest.suppressions.share.IStorableSuppression) */
  public boolean isEquivalent( IStorableSuppression suppression ) {
    // Equivalence compares result message, context and test ID. Reason, user, date, rule ID and
    // severity are ignored.
    if( !( suppression instanceof FunctionalTestSuppression ) ) {
      return false;
    }
    FunctionalTestSuppression functionalSuppression = (FunctionalTestSuppression)suppression;

    if( !functionalSuppression.getResultMessage().equals( getResultMessage() ) ) {
      return false;
    }
    if( !functionalSuppression.getContext().equals( getContext() ) ) {
      return false;
    }
    if( !UObject.equals( functionalSuppression.getTestId(), getTestId() ) ) {
      return false;
    }
    return true;
  }

  /** 
   * @see com.ellelia.xtest.suppressions.share.IStorableSuppression#get9xCompatibleClassName()
   */
  public String get9xCompatibleClassName() {
    return CompatibleQualifedNamesUtil.XTEST_9x_FUNCTIONAL_COMPATIBLE_QUALIFIED_NAME;
  }

  /** @see com.ellelia.xtest.results.api.suppressions.ISuppression#getType() */
  public String getType() {
    return _sSuppressionType;
  }

  /** 
   * @see com.ellelia.xtest.suppressions.share.ShareSuppression#getXmlTagName()
   */
  protected String getXmlTagName() {
    // The same tag as ShareSuppression's default.
    return "TestResultSuppressionData";
  }

  /** 
   * @see com.ellelia.xtest.suppressions.share.IStorableSuppression#getFilter(com.ellelia.xtest.services.api.IParasoftServiceContext)
   */
  public IFilter getFilter( IParasoftServiceContext context ) {
    return new IFilter() {
      // Returns true to keep the object. Other violation types and violations from a different
      // test are always kept.
      public boolean accepts( final Object object ) {
        if( !( object instanceof IFunctionalTestViolation ) ) {
          return true;
        }
        final IFunctionalTestViolation violation = (IFunctionalTestViolation)object;
        final String sTestCaseId = getTestId();
        if( !UObject.equals( sTestCaseId, violation.getTestId() ) ) {
          return true;
        }
        final String sViolationMessage = violation.getMessage();
        final String sSuppressionMessage = getResultMessage();
        // The argument order is suppression message, then violation message. getFilter returns
        // false, so the violation is suppressed, when the messages match.
        return getFilter( sSuppressionMessage, sViolationMessage );
      }
    };
  }
}

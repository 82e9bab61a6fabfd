package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.filters.IFilter;
import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.suppressions.SuppressionsUtil;

/**
 * Implementation of {@link IStorableSuppression} interface dedicated for work with static analysis
 * results severity.
 */
public class CodingStandardSuppression extends ShareSuppression {

  /**
   * Returned by getType. It is not part of the stored XML and comes from the creator at
   * construction.
   */
  private final String _sSuppressionType;

  /**
   * Use this constructor to create not initialized instance of suppression of given type. Before use 
   * this instance loading required values with {@link #load(XMLEventReader)} method. 
   * 
   * @param context Suppression context
   * @param sType Type of this suppression
   */
  public CodingStandardSuppression( IPathContext context, String sType ) {
    super( context );
    _sSuppressionType = sType;
  }

  /**
   * Use this constructor to create new instance of suppression of given type.
   * 
   * @param context Suppression context
   * @param resultData code analysis result data 
   * @param sType Type of this suppression
   * @param sReason Suppression comment 
   * @param sUser Suppression user
   * @param lDate Earlier created suppression timestamp
   */
  public CodingStandardSuppression( IPathContext context, TestResultData resultData, String sType, String sReason,
      String sUser, long lDate ) {
    super( context, resultData, sReason, sUser, lDate );
    _sSuppressionType = sType;
  }

  /**
   * @see com.ellelia.xtest.suppressions.share.IStorableSuppression#getFilter(com.ellelia.xtest.services.api.IParasoftServiceContext)
   */
  public IFilter getFilter( IParasoftServiceContext context ) {
    // Looked up once when the filter is built. If it is null, a violation is suppressed only when
    // its rule ID is exactly the stored one.
    final IRulesService service =
        ServiceUtil.getService( IRulesService.class, context );
    return new IFilter() {
      private static final int _MAX_ASTERISKS = 5;

      // Returns true to keep the object. Objects that are not rule violations are always kept.
      public boolean accepts( final Object object ) {
        if( !( object instanceof IRuleViolation ) ) {
          return true;
        }
        final IRuleViolation violation = (IRuleViolation)object;
        // Read on every call, so the filter follows the current result data of this suppression.
        final String currentRuleId = getRuleId();
        String violationRuleId = violation.getRuleId();
        if( violationRuleId == null ) {
          // violations without rule id are compared as having an empty one
          violationRuleId = "";
        }
        return !shouldSuppress( violation, currentRuleId, violationRuleId, service );
      }

      /**
       * Check if given violation should be suppressed by this suppression.
       * 
       * @param violation checked violation
       * @return true if given violation should be suppressed by this suppression, false otherwise
       */
      private boolean shouldSuppress( final IViolation violation, final String currentRuleId,
          final String violationRuleId, final IRulesService rulesService ) {
        // Different IDs can still match when the rules service resolves the stored rule ID to a
        // rule whose own ID equals the violation's rule ID.
        if( !currentRuleId.equals( violationRuleId ) ) {
          if( rulesService == null ) {
            return false;
          }
          final IRuleDescription rule = rulesService.getRule( currentRuleId );
          if( rule == null || !rule.getRuleId().equals( violationRuleId ) ) {
            return false;
          }
        }

        final String sViolationMessage = violation.getMessage();
        final String sSuppressionMessage = getResultMessage();
        if( !match( sViolationMessage, sSuppressionMessage ) ) {
          return false;
        }
        return true;
      }

      // If either message has too many '*' characters for hasTooManyAsterisks with the limit of 5,
      // the messages are compared literally. Otherwise the suppression message is used as a
      // wildcard pattern. A null message always goes to wildcardMatch.
      private boolean match( String violationMessage, String suppressionMessage ) {
        if( violationMessage != null
            && suppressionMessage != null
            && ( SuppressionsUtil.hasTooManyAsterisks( violationMessage, _MAX_ASTERISKS ) || SuppressionsUtil.hasTooManyAsterisks( suppressionMessage,
                _MAX_ASTERISKS ) ) ) {
          return violationMessage.equals( suppressionMessage );
        }
        return UString.wildcardMatch( violationMessage, suppressionMessage );
      }
    };
  }

  /** @see com.ellelia.xtest.suppressions.share.IStorableSuppression#isEquivalent(com.ellelia.xtest.suppressions.share.IStorableSuppression) */
  public boolean isEquivalent( IStorableSuppression suppression ) {
    if( !( suppression instanceof CodingStandardSuppression ) ) {
      return false;
    }
    return isEquivalent( (CodingStandardSuppression)suppression );
  }

  /**
   * Equivalence compares rule ID, result message and context only. Reason, user, date and severity
   * are ignored.
   */
  private boolean isEquivalent( CodingStandardSuppression standardSuppression ) {
    if( !standardSuppression.getRuleId().equals( getRuleId() ) ) {
      return false;
    }
    if( !standardSuppression.getResultMessage().equals( getResultMessage() ) ) {
      return false;
    }
    if( !standardSuppression.getContext().equals( getContext() ) ) {
      return false;
    }
    return true;
  }

  /** 
   * @see com.ellelia.xtest.results.api.suppressions.ISuppression#getType()
   */
  public String getType() {
    return _sSuppressionType;
  }

  /** 
   * @see com.ellelia.xtest.suppressions.share.IStorableSuppression#get9xCompatibleClassName()
   */
  public String get9xCompatibleClassName() {
    // The 9.x name. CodingStandardSuppressionsCreator.canCreateSuppression(String) accepts exactly
    // this value.
    return CompatibleQualifedNamesUtil.XTEST_9x_CODING_COMPATIBLE_QUALIFIED_NAME;
  }
}

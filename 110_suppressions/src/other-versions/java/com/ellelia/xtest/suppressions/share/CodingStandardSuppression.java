/*
 * A shared suppression for rule violations, identified by its stored rule id and result message
 * and tagged with a suppression type string. Its filter rejects a rule violation when two things
 * hold. First, the rule ids agree, either directly or through the description that the rules
 * service returns for the suppression's rule id. Second, the violation message wildcard-matches
 * the stored message. Equivalence ignores reason, user and date and looks only at rule id, message
 * and context. Serialization reports a fixed 9.x class name instead of this class's own name.
 */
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

/**
 * Represents coding standard violation suppression object.
 */
public class CodingStandardSuppression extends ShareSuppression{

  /**
   * Constructs a new <code>CodingStandardSuppression</code> object without initialization.
   * 
   * @param context current context
   * @param suppressionType  suppression type
   */
  public CodingStandardSuppression( final IPathContext context, final String suppressionType ){
    // Leaves the suppression uninitialized; result data, reason, user and date are expected to
    // arrive through a later load.
    super( context );
    _sSuppressionType = suppressionType;
  }

  /**
   * Constructs a new <code>CodingStandardSuppression</code> object.
   * 
   * @param context   current context
   * @param testData  test result data of the suppression
   * @param suppressionType  suppression type
   * @param sReason   reason of suppression
   * @param sUser     user suppressing violation
   * @param lDate     date of the suppression
   */
  public CodingStandardSuppression( final IPathContext context,
                                    final TestResultData testData,
                                    final String suppressionType,
                                    final String sReason,
                                    final String sUser,
                                    final long lDate )
  {
    // ShareSuppression initializes result data, reason, user and date at once; only the type is
    // kept here.
    super( context, testData, sReason, sUser, lDate );
    _sSuppressionType = suppressionType;
  }

  @Override
  public IFilter getFilter( final IParasoftServiceContext context ){
    // The rules service is looked up once, when the filter is built, and may be null; in that case
    // only identical rule ids can match.
    final IRulesService service = ServiceUtil.getService( IRulesService.class, context );
    return new IFilter(){
      @Override
      public boolean accepts( final Object object ){
        // Objects that are not rule violations always pass, since this suppression cannot cover
        // them.
        if( !(object instanceof IRuleViolation) ){
          return true;
        }

        final IRuleViolation violation = (IRuleViolation)object;
        final String sSuppressionRuleId = getRuleId();
        // A null violation rule id is replaced by the empty string, so the comparison below works
        // on text in every case.
        final String sViolationRuleId = violation.getRuleId() == null ? "" : violation.getRuleId();
        final boolean bShouldSuppress =
                                      shouldSuppress( violation, sSuppressionRuleId,
                                                      sViolationRuleId, service );

        // accepts returns false for a violation this suppression covers, so filtering drops
        // suppressed violations.
        return !bShouldSuppress;
      }

      /** Maximum number of asterisks allowed for wildcard matching of a message. */
      private static final int _MAX_ASTERISKS = 5;

      private boolean shouldSuppress( final IViolation violation, final String sSuppressionRuleId,
                                      final String sViolationRuleId,
                                      final IRulesService rulesService )
      {
        // Differing ids still match when the rules service resolves the suppression's id to a
        // description whose getRuleId equals the violation's id; e.g. a stored id A resolving to a
        // rule with id B matches violations reported under B.
        if( !sSuppressionRuleId.equals( sViolationRuleId ) ){

          if( rulesService == null ){
            return false;
          }

          final IRuleDescription description = rulesService.getRule( sSuppressionRuleId );
          if( description == null || !description.getRuleId().equals( sViolationRuleId ) ){
            return false;
          }
        }

        // A matching rule id is not enough on its own; the messages must match as well.
        final String sViolationMessage = violation.getMessage();
        final String sSuppressionMsg = getResultMessage();
        if( !match( sViolationMessage, sSuppressionMsg ) ){
          return false;
        }
        return true;
      }

      private boolean match( final String violationMessage, final String suppressionMessage ){
        // Wildcard matching is used when either message is null or neither message has more than
        // five asterisks; if either has six or more, only exact equality counts. E.g. two messages
        // with two '*' each go through UString.wildcardMatch, while a message with six '*' forces
        // an exact comparison.
        if( violationMessage == null ||
            suppressionMessage == null ||
            !(hasTooManyAsterisks( violationMessage, _MAX_ASTERISKS ) ||
              hasTooManyAsterisks( suppressionMessage, _MAX_ASTERISKS )) )
        {
          return UString.wildcardMatch( violationMessage, suppressionMessage );
        }else{
          return violationMessage.equals( suppressionMessage );
        }
      }

    };
  }

  @Override
  public boolean isEquivalent( final IStorableSuppression suppression ){
    // Only another CodingStandardSuppression can be equivalent; other IStorableSuppression types
    // give false.
    if( !(suppression instanceof CodingStandardSuppression) ){
      return false;
    }
    return isEquivalent( (CodingStandardSuppression)suppression );
  }

  /**
   * Compares rule id, result message and context only, so two suppressions of the same violation
   * with different reasons, users or dates count as equivalent.
   */
  private boolean isEquivalent( final CodingStandardSuppression suppression ){
    if( !suppression.getRuleId().equals( getRuleId() ) ){
      return false;
    }
    if( !suppression.getResultMessage().equals( getResultMessage() ) ){
      return false;
    }
    if( !suppression.getContext().equals( getContext() ) ){
      return false;
    }
    return true;
  }

  /**
   * Returns the suppression type.
   * 
   * @return suppression type string
   */
  public String getType(){
    // The type string given at construction; equals and hashCode in the base classes do not
    // include it.
    return _sSuppressionType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String get9xCompatibleClassName(){
    // Returned in place of this class's own name so that stored suppressions name the 9.x class.
    return XTEST_9x_COMPATIBLE_QUALIFIED_NAME;
  }

  private final String _sSuppressionType;

  /** Fully qualified name of corresponding 9.x Xtest suppression message. */
  static private final String XTEST_9x_COMPATIBLE_QUALIFIED_NAME =
                                                                 "com.ellelia.xtest.results.api.suppressions.CodingStandardSuppression";
}

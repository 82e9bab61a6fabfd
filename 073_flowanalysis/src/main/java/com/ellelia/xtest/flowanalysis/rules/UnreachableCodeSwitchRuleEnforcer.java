/*
 * Reports switch statements in which some case or default branch is never reached during flow
 * simulation. SuspiciousSwitchMatcher selects switch elements, and each one gets a
 * SwitchBranchesVisitingState. That state holds one BranchCodeState per case constant, keyed by
 * constant value through CaseConstantKey, plus one for the default branch. Visits are recorded
 * through getBranchState, and allBranchesVisited decides whether every expected branch was seen;
 * getErrorMessageArguments and getViolationPaths then describe what was missed. Whether a default
 * that the source never wrote counts as a branch comes from the flag stored in SwitchParameters.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchCase;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceUtil;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.Map;

public abstract class UnreachableCodeSwitchRuleEnforcer extends UnreachableBranchCodeRuleEnforcer {

   protected UnreachableCodeSwitchRuleEnforcer( MethodVisibilityThreshold archiecture,
      boolean isReportImplicitUnreachableDefaultBranches, ParameterizableMap pm ) {
      // Both constructors wrap the threshold and the implicit-default flag into SwitchParameters,
      // which shouldReportImplicitDefaultBranch later reads back by casting getParameters().
      super( new SwitchParameters( archiecture, isReportImplicitUnreachableDefaultBranches ), pm );
   }

   protected UnreachableCodeSwitchRuleEnforcer(
      IMethodVisibilityThreshold archiecture,
      boolean isReportImplicitUnreachableDefaultBranches,
      ParameterizableMap pm ) {
      super( new SwitchParameters( archiecture, isReportImplicitUnreachableDefaultBranches ), pm );
   }

   @Override
   protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState ruleState ) {
      return new SuspiciousSwitchMatcher( ruleState );
   }

   @Override
   protected VisitingState createVisitingState( IPathElement cfe ) {
      // The cast requires cfe to be an ISwitchStatement; SuspiciousSwitchMatcher accepts only such
      // elements.
      return new SwitchBranchesVisitingState( (ISwitchStatement)cfe );
   }

   private boolean shouldReportImplicitDefaultBranch() {
      return ((SwitchParameters)getParameters()).shouldReportImplicitDefaultBranch();
   }

   private final class SwitchBranchesVisitingState extends BranchesVisitingState {

      /**
       * Case branches in declaration order, keyed by constant value, so the message lists
       * unvisited cases in source order. Two cases with equal-valued constants share one entry,
       * and the later put replaces the earlier state.
       */
      private final Map<CaseConstantKey, BranchCodeState> _caseBranchesMap;
      private final BranchCodeState _defaultBranch;

      public SwitchBranchesVisitingState( ISwitchStatement switchStatement ) {
         super( switchStatement );

         final SwitchCase[] aCases = switchStatement.getCases();
         _caseBranchesMap = UCollection.createLinkedHashMap( aCases.length );
         for( SwitchCase aCase : aCases ) {
            Constant caseConstant = aCase.getConstant();
            _caseBranchesMap.put( new CaseConstantKey( caseConstant ), new ValueBranchCodeState( caseConstant ) );
         }

         // The default is unreachable only when the control value is a known integer that matches
         // some case; any other value, unknown ones included, makes it reachable. Example: with
         // cases 1 and 2, control value 5 gives reachable and control value 2 gives unreachable.
         _defaultBranch = new BranchCodeState() {
            @Override
            protected boolean isReachable( ISimulationContext ctx ) {
               final Value controlValue = getControlValue( ctx );
               if( controlValue instanceof IntegerConstant ) {
                  return !_caseBranchesMap.containsKey( new CaseConstantKey( (IntegerConstant)controlValue ) );
               }

               return true;
            }
         };
      }

      /**
       * Text for a case in the message: the case's source text when it is available, otherwise the
       * constant's name, otherwise its value's toString.
       */
      private String getCaseSource( ISwitchStatement switchStatement,
                                    Constant caseConstant ) {

         String source = null;
         SwitchCase switchCase = switchStatement.getCase( caseConstant );
         if( switchCase != null ) {
            SourceLocation location = switchCase.getSourceLocation();
            if( location != null ) {
               source = SourceUtil.getSource( location );
               if( source != null ) {
                  return source;
               }
            }
         }

         source = caseConstant.getName();
         if( source != null ) {
            return source;
         }
         return caseConstant.getValueObject().toString();
      }

      @Override
      protected boolean allBranchesVisited() {
         // flag 4: the switch has an explicit default branch
         if( UControlFlowElement.checkFlag( getConditionalElement(), UCfeFlags.SWITCH_EXPLICIT_DEFAULT )
             || shouldReportImplicitDefaultBranch() ) {
            // When the default counts as a branch, the switch has one more branch than cases:
            // three cases need four visited branches.
            return getVisitedBranchesCount() >= _caseBranchesMap.size() + 1;
         }
         return getVisitedBranchesCount() >= _caseBranchesMap.size();
      }

      @Override
      protected String[] getErrorMessageArguments() {
         ISwitchStatement switchStatement = (ISwitchStatement)getConditionalElement();
         StringBuilder sbUnvisitedCases = new StringBuilder();
         for( Map.Entry<CaseConstantKey,BranchCodeState> caseBranchEntry : _caseBranchesMap.entrySet() ) {
            BranchCodeState caseBranchState = caseBranchEntry.getValue();
            if( !caseBranchState.visited() ) {
               Constant caseConstant = caseBranchEntry.getKey().getConstant();
               sbUnvisitedCases.append( ", \"case: " )
                  .append( getCaseSource( switchStatement, caseConstant ) )
                  .append( '"' );
            }
         }

         if( !_defaultBranch.visited() ) {
            // The default is listed only under the same condition that makes allBranchesVisited
            // count it as a branch.
            if( UControlFlowElement.checkFlag( switchStatement, UCfeFlags.SWITCH_EXPLICIT_DEFAULT )
                || shouldReportImplicitDefaultBranch() ) {
               sbUnvisitedCases.append( ", \"default\"" );
            }
         }

         return new String[]{ sbUnvisitedCases.substring( 2 ) };
      }

      @Override
      protected FlowPath[] getViolationPaths() {
         // When several branches were visited, the violation points at the switch itself through a
         // one-element path; with a single visited branch, that branch's own visiting paths are
         // shown.
         if( getVisitedBranchesCount() > 1 ) {
            return new FlowPath[]{ createOneElementPath() };
         }
         return getVisitedBranch().getVisitingPaths();
      }

      /**
       * Returns the first visited case in declaration order, or the default branch when no case
       * was visited.
       */
      private BranchCodeState getVisitedBranch() {
         for( BranchCodeState caseBranchState : _caseBranchesMap.values() ) {
            if( caseBranchState.visited() ) {
               return caseBranchState;
            }
         }
         return _defaultBranch;
      }

      @Override
      protected BranchCodeState getBranchState( Constant constant ) {
         // Any constant without a matching case resolves to the default branch's state.
         BranchCodeState branchState = _caseBranchesMap.get( new CaseConstantKey( constant ) );
         if( branchState == null ) {
            return _defaultBranch;
         }
         return branchState;
      }
   }

   /**
    * Map key that compares case constants by value rather than by identity, so a control value
    * created elsewhere still finds the case with the same value.
    */
   private static final class CaseConstantKey {

      private final Constant _constant;

      CaseConstantKey( Constant constant ) {
         _constant = constant;
      }

      /**
       * Method return {@link #_constant} .
       *
       * @return Returns the constant.
       */
      public Constant getConstant() {
         return _constant;
      }

      @Override
      public boolean equals( Object other ) {
         if( other == this ) {
            return true;
         }
         else if( other == null || other.getClass() != CaseConstantKey.class ) {
            return false;
         }

         return _constant.equalValue( ((CaseConstantKey)other)._constant );
      }

      /**
       * Hash lookups need constants that are equalValue to have value objects with equal hash
       * codes, since equals uses equalValue but hashCode uses the value object.
       */
      @Override
      public int hashCode() {
         return _constant.getValueObject().hashCode();
      }
   }

   private class SuspiciousSwitchMatcher extends SuspiciousConditionalMatcher {

      public SuspiciousSwitchMatcher( RuleState ruleState ) {
         super( ruleState );
      }

      @Override
      protected boolean acceptElement( IPathElement element ) {
         // Limits the rule to switch statements, which the casts in createVisitingState and
         // getErrorMessageArguments depend on.
         return element instanceof ISwitchStatement;
      }
   }

   /**
    * Extension of {@link UnreachableCodeRuleEnforcer.Parameters}.
    */
   public static class SwitchParameters extends UnreachableCodeRuleEnforcer.Parameters {

      /**
       * Whether a switch without a written default is expected to reach its implicit default as
       * well; read by allBranchesVisited and getErrorMessageArguments.
       */
      private final boolean _bShouldReportImplicitDefaultBranch;

      public SwitchParameters( IMethodVisibilityThreshold archiecture, boolean isReportImplicitUnreachableDefaultBranches ) {
         super( archiecture );

         _bShouldReportImplicitDefaultBranch = isReportImplicitUnreachableDefaultBranches;
      }

      private boolean shouldReportImplicitDefaultBranch() {
         return _bShouldReportImplicitDefaultBranch;
      }

   }
}

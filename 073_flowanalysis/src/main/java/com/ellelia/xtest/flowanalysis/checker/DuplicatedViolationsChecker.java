/*
 * Decides how each reported flow-analysis violation enters a caller-owned map of hot-spot
 * violations, and tags as duplicates those that share a rule id and the same cause and point
 * locations. checkDuplicate builds a ViolationDescriptor key from the rule id and the builder's
 * cause and point. It records the result and original violation as a ViolationPair in a
 * synchronized map that is kept across calls. On a repeated key the new violation is either
 * dropped or the pair is split into a main entry and a tagged copy, with the main entry going to
 * the violation whose simulation found no errors.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FALoggingOptions;
import com.ellelia.xtest.flowanalysis.checker.dev.DevFlowAnalysisViolation;
import com.ellelia.xtest.flowanalysis.checker.internal.FAViolationElementDescriptor;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.UViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleCheckingContext;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.State;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Violations filters, check filtered violations for duplicates.
 */
public class DuplicatedViolationsChecker {

   /**
    * Keyed by descriptor and holding the most recently stored pair; the synchronized wrapper makes
    * each put atomic, so when two calls race on a new key exactly one of them gets null back and
    * treats its violation as the first.
    */
   private final Map<ViolationDescriptor, ViolationPair> _foundViolations = Collections
         .synchronizedMap( new HashMap<ViolationDescriptor, ViolationPair>() );

   /**
    * Checks duplicate.
    */
   public void checkDuplicate( Map<FAViolation, IViolation> hotSpotViolations, FAViolation resultViolation,
         IViolation violation, FlowAnalysisViolationBuilder builder ) {
      IRuleEnforcer ruleEnforcer = violation.getRuleEnforcer();
      RuleCheckingContext context = ruleEnforcer.getContext();
      // Infeasible violations, and rules whose enforcer says duplicates cannot occur, skip the map
      // entirely and are added as they are.
      if( !UViolation.isInfeasible( violation ) && ruleEnforcer.areDuplicatesPossible() ) {
         String ruleId = ruleEnforcer.getDescriptor().getRuleDescription().getRuleId();
         ViolationDescriptor descriptor = new ViolationDescriptor( ruleId, builder.getCause(), builder.getPoint() );
         // put replaces the stored pair even when this violation is dropped below, so a third
         // match is compared against this one rather than the first.
         ViolationPair existingValue = _foundViolations.put( descriptor,
               new ViolationPair( resultViolation, violation ) );
         if( existingValue != null ) {
            // When duplicates are hidden and infeasible paths are not shown, the repeat is not
            // added to hotSpotViolations at all.
            if( context.hideDuplicates() && !context.showInfeasiblePaths() ) {
               if( FALoggingOptions.INSTANCE.isDebugVerboseLogging() ) {
                  Logger.INSTANCE.debug(
                        "Violation processing canceled due it's duplicate for some another!\n" + violation ); //NON-NLS-1
               }
               return;
            }

            boolean existingViolationContainsError = containsSimulationErrors( existingValue.getOriginalViolation() );
            boolean newViolationContainsError = containsSimulationErrors( violation );

            // Example: the earlier violation hit a simulation error and this one did not, so this
            // one takes the main entry, and the earlier result is removed and re-added as a tagged
            // copy paired with its own original violation.
            if( existingViolationContainsError && !newViolationContainsError ) {
               hotSpotViolations.put( resultViolation, violation );
               FAViolation existingViolation = existingValue.getViolation();
               hotSpotViolations.remove( existingViolation );
               hotSpotViolations.put( createDuplicate( existingViolation ), existingValue.getOriginalViolation() );
            }
            else {
               // In every other case, including both or neither having errors, the earlier entry
               // stays and this one is added as a tagged copy.
               hotSpotViolations.put( createDuplicate( resultViolation ), violation );
            }
         }
         else {
            hotSpotViolations.put( resultViolation, violation );
         }
      }
      else {
         hotSpotViolations.put( resultViolation, violation );
      }
   }

   /**
    * Only states of type SimulationBasedRuleEnforcer.RuleState can report errors; any other state
    * counts as error-free.
    */
   private boolean containsSimulationErrors( IViolation originalViolation ) {
      State state = originalViolation.getPath().getFlowPath().getState();
      return state instanceof SimulationBasedRuleEnforcer.RuleState
            && ((SimulationBasedRuleEnforcer.RuleState)state).isSimulationErrorFound();
   }

   /**
    * Wraps the result in a DevFlowAnalysisViolation and appends the duplicate marker under the
    * infReason attribute.
    */
   private static FAViolation createDuplicate( FAViolation resultViolation ) {
      FAViolation dupViolation = new DevFlowAnalysisViolation( resultViolation );
      dupViolation.appendAttribute( "infReason", _DUPLICATE_SUFFIX ); //NON-NLS-1
      return dupViolation;
   }

   private final static class ViolationDescriptor {
      ViolationDescriptor( String ruleId, FAViolationElementDescriptor cause, FAViolationElementDescriptor point ) {
         _ruleId = ruleId;
         _causeLocation = cause.getSourceLocation();
         _pointLocation = point.getSourceLocation();
      }

      @Override
      public boolean equals( Object obj ) {
         if( obj == null ) {
            return false;
         }
         if( ViolationDescriptor.class != obj.getClass() ) {
            return false;
         }
         final ViolationDescriptor other = (ViolationDescriptor)obj;
         return _ruleId.equals( other._ruleId )
               && DescriptorComparator.compareLocations( _causeLocation, other._causeLocation )
               && DescriptorComparator.compareLocations( _pointLocation, other._pointLocation );
      }

      @Override
      public int hashCode() {
         // A null location is left out of the hash, while the rule id is dereferenced here and
         // must not be null.
         int hash = _ruleId.hashCode();
         if( _causeLocation != null ) {
            hash = 31 * hash + _causeLocation.hashCode();
         }
         if( _pointLocation != null ) {
            hash = 31 * hash + _pointLocation.hashCode();
         }
         return hash;
      }

      private final String _ruleId;
      private final SourceLocation _causeLocation;
      private final SourceLocation _pointLocation;
   }

   private final static class ViolationPair {
      ViolationPair( FAViolation violation, IViolation originalViolation ) {
         _violation = violation;
         _originalViolation = originalViolation;
      }

      FAViolation getViolation() {
         return _violation;
      }

      IViolation getOriginalViolation() {
         return _originalViolation;
      }

      private final FAViolation _violation;
      private final IViolation _originalViolation;
   }

   private final static String _DUPLICATE_SUFFIX = "#DUPLICATE"; //NON-NLS-1
}

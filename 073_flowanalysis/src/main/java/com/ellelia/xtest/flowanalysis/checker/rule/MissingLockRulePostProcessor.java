/*
 * Turns merged lock usage data into violations. For each variable with more than one usage group,
 * getPreferredLocksSet picks a reference group from the configured ratio. Usage groups that fall
 * short of that reference are passed to addViolations, which creates one validated violation per
 * path element. A second pass drops a violation when another violation at the same path element
 * has a variable that reaches this one's variable as an lvalue. Two modes come from params:
 * comparing locked against unlocked usages, or comparing lock sets.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.ruleengine.UViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcerData;
import com.ellelia.xtest.flowanalysis.rules.forward.MissingLockVariableData;
import com.ellelia.xtest.flowanalysis.rules.forward.MissingLockVariableData.ILValueString;
import com.ellelia.xtest.flowanalysis.rules.forward.MissingLockVariableData.UsagesData;
import com.ellelia.xtest.flowanalysis.rules.forward.MissingLockViolation;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MissingLockRulePostProcessor implements IRulePostProcessor {

    private static final long serialVersionUID = 2735438442099735412L;
    public static final String ALLOWED_USAGES_IN_CRITICAL_SECTION_RATIO = "allowedUsagesInCriticalSections"; //$NON-NLS-1$
    /**
     * Threshold for the share of usages that fall outside a candidate lock set. A candidate is
     * accepted only when outside / (outside + inside) is at or below this value.
     */
    private double _allowedSyncToNotSyncUsageRatio;
    public static final String LOCK_AND_UNLOCK_DEFULT_COMPARE_MODE_KEY = "compareLockedToUnlockedRatio"; //$NON-NLS-1$

	/**
	 * When true, locked usages are compared against unlocked ones. When false, lock sets are
	 * compared against each other.
	 */
	private boolean _lockAndUnlockedCompareMode = false;
    
    private final IRuleDescriptor _descriptor;
    private final IRuleEnforcer _enforcerForPostProcess;
    
	public MissingLockRulePostProcessor( ParameterizableMap params, IRuleDescriptor descriptor, IRuleEnforcer enforcerForPostProcess ) {
		initializeProperties( params );
		_descriptor = descriptor;
		_enforcerForPostProcess = enforcerForPostProcess;
    }

	private void initializeProperties( ParameterizableMap params ){
		_allowedSyncToNotSyncUsageRatio = params.getDoubleValue( ALLOWED_USAGES_IN_CRITICAL_SECTION_RATIO );

		_lockAndUnlockedCompareMode = params.getBooleanValue( LOCK_AND_UNLOCK_DEFULT_COMPARE_MODE_KEY );
	}

	@Override
	public List< FAViolation > postProcessRuleData( String sRuleId, RuleEnforcerData< ? > ruleData ) {
		List< ViolationData > dataList = new ArrayList< ViolationData >();
        MissingLockRuleEnforcerData mlockData = (MissingLockRuleEnforcerData) ruleData;
        for( MissingLockVariableData data : mlockData.getUsedVariablesGlobalData() ) {
            // A variable with a single usage group has nothing to compare against. In lock-set
            // mode, a variable whose group holds the FAKE lock is skipped too.
            if( data.getUsagesData().size() > 1 && !containsFakeLock( data )) {
            	UsagesData preferredData = getPreferredLocksSet( data );
            	if (preferredData == null ){
            		continue;
            	}
                for( UsagesData usageData : data.getUsagesData() ) {
                	// In compare mode, only groups with no locks at all are reported. In lock-set
                	// mode, a group is reported if it differs from the preferred group and lacks
                	// at least one of that group's locks.
                	if ( _lockAndUnlockedCompareMode && usageData.getLockingObjects().size() == 0) {
                		addViolations( dataList, usageData, preferredData , data );
                		
                	} else if( !_lockAndUnlockedCompareMode && !preferredData.equals( usageData )
                		&& !usageData.getLockingObjects().containsAll( preferredData.getLockingObjects() ) ) {
	                    addViolations( dataList, usageData, preferredData , data );
	                }
                }
            }
        }
        
        List< FAViolation > result = new ArrayList< FAViolation >();
        // index and index2 follow the positions of the outer and inner loops, so an entry is never
        // compared with itself.
        int index = -1;
        for( ViolationData data : dataList ) {
        	index++;
        	boolean bReport = true;
            int index2 = -1;
        	for( ViolationData data2 : dataList ) {
                // Only pairs at the same path element can suppress each other.
                if( index == ++index2 || !data._element.equals( data2._element ) ) {
                    continue;
                }
                ParentValueVisitor parentVisitor = new ParentValueVisitor( data._variable );
                // If data's variable is among the lvalues visited from data2's variable, data is
                // not reported. data2 stays unless the reverse test also holds for it.
                data2._variable.visitAllLValues( parentVisitor );
                if( parentVisitor._bIsParent ) {
                	bReport = false;
                    break;
                }
        	}
        	if( bReport ) {
        		result.add( data._violation );
        	}
        }
        return result;
    }
    
    private static class ParentValueVisitor implements ILValueVisitor {
        private ILValue _value;
        private boolean _bIsParent;
        
        public ParentValueVisitor( ILValue value ) {
            _value = value;
            _bIsParent = false;
        }
        
        @Override
        public void visit( ILValue value ) {
            // Only the first match sets the flag; later matches change nothing.
            if( !_bIsParent && value.equals( _value ) ) {
                _bIsParent = true;
            }
        }
    }
        
	private void addViolations( List< ViolationData > result, UsagesData usageData,
			UsagesData preferredData , MissingLockVariableData data ) {
		// The message style is chosen per rule id from the global properties.
		boolean isImprovedPresentationEnabled =  !FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( _descriptor.getRuleDescription().getRuleId() );
		for( IPathElement element : usageData.getAllPathElements() ) {
			MissingLockViolation violation =  MissingLockViolation.getViolation( element, _enforcerForPostProcess, data,
					preferredData, _allowedSyncToNotSyncUsageRatio, isImprovedPresentationEnabled );
		    FAViolation resultViolation = UViolation.getFAViolationWithValidation( violation, _enforcerForPostProcess );
		    // Violations that fail validation come back as null and are dropped.
		    if( resultViolation != null ) {
		    	result.add( new ViolationData( resultViolation, data.getVariable(), element ) );
		    }
		}
	}
	
	/**
	 * Works on a sorted copy, so the variable's own list keeps its order. Returns null when no
	 * group meets the ratio.
	 */
	public UsagesData getPreferredLocksSet( MissingLockVariableData varData ) {
		List< UsagesData > usagesData = new ArrayList< UsagesData>( varData.getUsagesData() );
        Collections.sort( usagesData, new MissingLockVariableData.UsagesDataComparator() );
		
        if ( _lockAndUnlockedCompareMode ) {
        	int inside = 0, outside = 0;
        	List<ILValueString> locks = new ArrayList<ILValueString>();
        	locks.add( MissingLockVariableData.FAKE );
        	// In compare mode the result is a synthetic group holding only the FAKE lock, which
        	// gathers the path elements of every locked group.
        	UsagesData result = varData.new UsagesData( locks, null );
        	
        	if( usagesData.isEmpty() ){
        		return null;
        	}
        	for( UsagesData checkedData : usagesData ) {
        		if( checkedData.getLockingObjects().size() == 0 ){
        			// The unlocked group's count is assigned to outside, while locked groups are
        			// summed into inside.
        			outside = checkedData.getUsages();
        		} else {
            		inside += checkedData.getUsages();
            		result.addPathElements( checkedData );
        		}
        	}
        	
        	// Avoids dividing by zero when every group has zero usages.
        	if( outside + inside == 0 ) {
        		return null;
        	}
        	// Example with a ratio of 0.1: inside 9 and outside 1 give 1/10 = 0.1, which passes,
        	// so the synthetic group is returned with 9 usages.
        	double res = (double) outside / (outside + inside);
        	if ( res <= _allowedSyncToNotSyncUsageRatio ) {
        		result.addUsages( inside );
        		return result;
        	}
        } else {
	        // Locked candidates are tried in sorted order, and the first one within the ratio
	        // wins.
	        for( UsagesData checkedData : usagesData ) {
	        	if( checkedData.getLockingObjects().size() == 0 ){
	        		continue;
	        	}
	        	int otherUsagesSum = 0, checkedDataUsageSum = 0;
		        for( UsagesData data : usagesData ) {
		        	if( !data.equals( checkedData ) ) {
		        		// Groups holding every lock of the candidate count in its favour; all
		        		// other groups count against it. Example: candidate {A} with 3, {A,B} with
		        		// 2, {} with 1 gives 1/6 ≈ 0.17.
		        		if( !data.getLockingObjects().containsAll( checkedData.getLockingObjects() ) ) {
		        			otherUsagesSum += data.getUsages();
		        		} else {
		        			checkedDataUsageSum += data.getUsages();
		        		}
		        	}
		        }
		        checkedDataUsageSum += checkedData.getUsages();
		        
		    	double res = (double) otherUsagesSum / (checkedDataUsageSum + otherUsagesSum);
		    	if ( res <= _allowedSyncToNotSyncUsageRatio ){
		    		return checkedData;
		    	}
	        }
        }
    	return null;
    }
    
    private boolean containsFakeLock( MissingLockVariableData varData ) {
    	// In compare mode the FAKE lock never excludes a variable.
    	if( _lockAndUnlockedCompareMode ){
    		return false;
    	}
        for( UsagesData data : varData.getUsagesData() ) {
            if( data.getLockingObjects().contains( MissingLockVariableData.FAKE ) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Pairs each violation with its variable and path element for the suppression pass in
     * postProcessRuleData.
     */
    private static class ViolationData {
    	private final FAViolation _violation;
    	private final ILValue _variable;
    	private final IPathElement _element;
    	
    	private ViolationData( FAViolation violation, ILValue variable, IPathElement element ) {
    		_violation = violation;
    		_variable = variable;
    		_element = element;
    	}
    }
}

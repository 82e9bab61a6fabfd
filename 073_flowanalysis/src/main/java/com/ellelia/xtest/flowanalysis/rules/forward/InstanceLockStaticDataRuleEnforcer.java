/*
 * Reports a simulated statement that uses a global variable declared by the analysed method's type
 * while the path holds an instance lock and no lock classified as global. The enforcer builds a
 * matcher for excluded types from the "excludedTypes" parameter and supplies a detector and a
 * per-path rule state. Before each non-exit element is simulated, the detector walks the element's
 * lvalues to find a global variable it should report, then asks the state for the held instance
 * lock. The state classifies each recorded lock only when first asked, by comparing its region
 * with regions reachable from globals and from the this object.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.checker.rule.MultithreadingRuleParameters;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.CommonLockRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.RegionsUtil;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.matchers.CompositeOrTypeMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.matchers.TypeRange;
import com.ellelia.xtest.language.api.models.ElementInfo;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.PropertyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InstanceLockStaticDataRuleEnforcer extends CommonLockRuleEnforcer {

  /**
   * Types whose global variables are never reported; FALSE_MATCHER when no excluded types are
   * configured, so nothing is excluded.
   */
  private final ITypeMatcher<IModelType> _excludedTypeMatcher;

  public InstanceLockStaticDataRuleEnforcer( MultithreadingRuleParameters multiThreadingParams,
                                             ParameterizableMap parameters,
                                             IRuleDescriptor descriptor ) {
    super( multiThreadingParams, parameters, descriptor );
    _excludedTypeMatcher = createTypesMatcher( parameters );
  }

  /**
   * Builds one TypeRange per configured entry, keyed by the entry's type name, with its
   * "instanceof" property deciding whether subtypes match too; the ranges are OR-combined, so a
   * type matching any entry is excluded.
   */
  private ITypeMatcher<IModelType> createTypesMatcher( ParameterizableMap params ) {
    List<IElementInfo> taintedTypes = params.getListValue( "excludedTypes" ); //$NON-NLS-1$
    if( taintedTypes.isEmpty() ) {
      return ITypeMatcher.FALSE_MATCHER;
    }
    List<ITypeMatcher<?>> matchers = new ArrayList<ITypeMatcher<?>>();
    for( Iterator<IElementInfo> iterator = taintedTypes.iterator(); iterator.hasNext(); ) {
      Map<String, String> initializedByTypes = new HashMap<String, String>();
      // The cast requires every list element to be an ElementInfo; any other implementation fails
      // here with a ClassCastException.
      ElementInfo element = (ElementInfo)iterator.next();
      PropertyInfo propertyMatchSuperTypes = element.getProperty( "instanceof" ); //$NON-NLS-1$
      String sValue = element.getTypeName().getValue();
      initializedByTypes.put( sValue,
                              com.ellelia.xtest.language.api.models.security.Messages.JavaTaintedDataRule_USER_DEFINED_TAINTED_TYPE );
      matchers.add( new TypeRange( initializedByTypes, propertyMatchSuperTypes.booleanValue() ) );
    }
    return (ITypeMatcher)new CompositeOrTypeMatcher( matchers.toArray( new ITypeMatcher[matchers.size()] ) );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new InstanceLockStaticDataViolationDetector( state );
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath,
                                       ITrackedSetFactory trackedSetFactory ) {
    return new InstanceLockStaticDataRuleState( startingPath, trackedSetFactory );
  }

  private class InstanceLockStaticDataViolationDetector extends CommonLockRuleViolationDetector {

    protected InstanceLockStaticDataViolationDetector( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      InstanceLockStaticDataRuleState state = (InstanceLockStaticDataRuleState)getState();
      // The common lock bookkeeping runs first, and its result is returned in every branch, so
      // this check only adds violations and never changes whether flow continues.
      boolean bResult = super.preSimulation( element );
      if( element instanceof MethodExit ) {
        return bResult;
      }
      // The type is taken from the method of the path's first element, so globals are compared
      // against the method where the path started.
      IModelType declaringType =
        getPath().getFirstPathElement().getCfgElement().getCfg().getMethod().getDeclaringType();
      if( declaringType == null ) {
        return bResult;
      }
      LValueVisitor visitor = new LValueVisitor( declaringType );
      LValueTraverser.DEFAULT_INSTANCE.traverse( element, visitor );
      // The visitor keeps only the first matching global variable, so at most one violation is
      // raised per element.
      if( visitor._globalVar != null ) {
        // Null when no instance lock is held or when any held lock is classified GLOBAL.
        Pair<LockInfo, ILValue> lockInfo = state.getInstanceLockIfNoStaticLock();
        if( lockInfo != null ) {
          // Pattern 0 receives the variable name and the presentation of the lock's this-relative
          // lvalue, and the violation is placed at the lock's path position, not at the element.
          String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0],
                                            new Object[]{ visitor._globalVar.getName(),
                                                          UExpressionDumper.getPresentationForExpression(
                                                            getPath(), lockInfo.getSecond() ) } );
          violateAndContinueFlow( sMessage, lockInfo.getFirst().getPathPosition() );
        }
      }
      return bResult;
    }

  }

  /**
   * Classification of a lock expression: UNKNOWN covers non-lvalue expressions and lvalues whose
   * region cannot be resolved.
   */
  enum LockEnum
  {
    GLOBAL, INSTANCE, UNKNOWN;
  }

  /**
   * Cached classification of one lock; _val holds the this-relative lvalue for INSTANCE locks and
   * is null otherwise.
   */
  private static class LockInformation {

    LockEnum _lockEnum;
    ILValue  _val;

    private LockInformation( LockEnum lockEnum, ILValue val ) {
      _lockEnum = lockEnum;
      _val = val;
    }
  }

  /**
   * Reports through _bResult whether the target region is among the regions, or subregions,
   * reachable from any global lvalue visited.
   */
  private static final class InstanceLockStaticDataSimpleLValueRegionVisitor implements
                                                                            ISimpleLValueRegionVisitor {

    private final Region             _region;
    private final ISimulationContext _context;
    /**
     * Set once and never reset, so one matching global anywhere is enough.
     */
    private boolean                  _bResult = false;

    public InstanceLockStaticDataSimpleLValueRegionVisitor( Region region,
                                                            ISimulationContext context ) {
      _region = region;
      _context = context;
    }

    @Override
    public void visit( ISimpleLValue variable, Region region ) {
      Map<Region, ILValue> regionMap = new HashMap<Region, ILValue>();
      RegionsUtil.getRegionWithSubRegions( _context, region, variable, regionMap );
      for( Map.Entry<Region, ILValue> entry : regionMap.entrySet() ) {
        if( _region.equals( entry.getKey() ) ) {
          _bResult = true;
        }
      }
    }

  }

  protected class InstanceLockStaticDataRuleState extends CommonLockRuleState {

    /**
     * Keyed by the same index as _locks; a lock, once classified, is never reclassified.
     */
    private Map<Integer, LockInformation> _lockInformation = new HashMap<Integer, LockInformation>();

    public InstanceLockStaticDataRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }

    /**
     * Returns the INSTANCE lock with the highest index, or null if any lock is GLOBAL; locks whose
     * path position is -1 are ignored. Example: lock 0 INSTANCE, lock 1 UNKNOWN, lock 2 INSTANCE
     * gives lock 2 with its lvalue; if lock 1 were GLOBAL the result is null.
     */
    private Pair<LockInfo, ILValue> getInstanceLockIfNoStaticLock() {
      updateInfo();
      int maxIndex = -1;
      for( Map.Entry<Integer, LockInformation> entry : _lockInformation.entrySet() ) {
        if( _locks.get( entry.getKey() ).getPathPosition() == -1 ) {
          continue;
        }
        if( LockEnum.GLOBAL.equals( entry.getValue()._lockEnum ) ) {
          return null;
        }
        if( LockEnum.INSTANCE.equals( entry.getValue()._lockEnum ) ) {
          maxIndex = Math.max( maxIndex, entry.getKey() );
        }
      }
      return maxIndex == -1
             ? null
             : new Pair<LockInfo, ILValue>( _locks.get( maxIndex ),
                                            _lockInformation.get( maxIndex )._val );
    }

    /**
     * Classifies the locks that have no entry yet; equal sizes are taken to mean every lock
     * already has one. A temporary whose value matches nothing gets no entry, so it is examined
     * again on later calls.
     */
    private void updateInfo() {
      if( _lockInformation.size() == _locks.size() ) {
        return;
      }
      PathSimulationState pathState = getPath().getSimulationState();
      // Uses the first entry of the call-stack variables to find the this object and its method's
      // declaring type.
      IMethodVariables vars =
        ( pathState.getEnvironment().getCallsStackVariables().get( 0 ) );
      Region targetObjectRegion = vars.getTargetObjectRegion();
      // Without a this object no lock is classified and nothing is cached, so the next call tries
      // again.
      if( targetObjectRegion == null ) {
        return;
      }
      ThisReference thisReference = ThisReference.get( vars.getMethod().getDeclaringType() );
      Map<Region, ILValue> thisRegionMap = new HashMap<Region, ILValue>();
      // Maps the this region and each subregion to the lvalue reaching it; used below both for
      // direct region matches and for value comparison.
      RegionsUtil.getRegionWithSubRegions( getSimulationContext(),
                                           targetObjectRegion,
                                           thisReference,
                                           thisRegionMap );
      for( Map.Entry<Integer, LockInfo> entry : _locks.entrySet() ) {
        if( _lockInformation.containsKey( entry.getKey() ) ) {
          continue;
        }
        ISimpleExpression expression = entry.getValue().getExpression();
        if( !( expression instanceof ILValue ) ) {
          _lockInformation.put( entry.getKey(), new LockInformation( LockEnum.UNKNOWN, null ) );
          continue;
        }
        Region region = USimulationStateReading.getRegion( pathState, (ILValue)expression );
        if( region == null ) {
          _lockInformation.put( entry.getKey(), new LockInformation( LockEnum.UNKNOWN, null ) );
          continue;
        }
        InstanceLockStaticDataSimpleLValueRegionVisitor visitor =
          new InstanceLockStaticDataSimpleLValueRegionVisitor( region, getSimulationContext() );
        // The global check comes before the instance check, so a region reachable from both a
        // global and this is classified GLOBAL.
        pathState.getEnvironment().globals().visitSimpleLValueRegionPairs( visitor );
        if( visitor._bResult ) {
          _lockInformation.put( entry.getKey(), new LockInformation( LockEnum.GLOBAL, null ) );
          continue;
        }
        if( thisRegionMap.containsKey( region ) ) {
          _lockInformation.put( entry.getKey(),
                                new LockInformation( LockEnum.INSTANCE, thisRegionMap.get( region ) ) );
          continue;
        }
        // A temporary holds a copy of a reference, so its region's value is compared with the
        // value of each this-reachable region; the first equal one, in HashMap order, makes the
        // lock INSTANCE.
        if( expression instanceof TemporaryVariable ) {
          Value value = USimulationStateReading.getRegionValue( pathState, region );
          // No known value: the lock stays unclassified and is retried on a later call.
          if( null == value ) {
            continue;
          }
          for( Map.Entry<Region, ILValue> regionEntry : thisRegionMap.entrySet() ) {
            if( value.equals( USimulationStateReading.getRegionValue( pathState,
                                                                      regionEntry.getKey() ) ) ) {
              _lockInformation.put( entry.getKey(),
                                    new LockInformation( LockEnum.INSTANCE, regionEntry.getValue() ) );
              break;
            }
          }
        }
      }
    }

    /**
     * The clone gets its own map so entries it adds later do not appear in the original path's
     * state; the LockInformation objects themselves are shared between the copies.
     */
    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
      InstanceLockStaticDataRuleState state =
        (InstanceLockStaticDataRuleState)super.deepClone( clones );
      state._lockInformation = new HashMap<Integer, LockInformation>();
      for( Map.Entry<Integer, LockInformation> entry : _lockInformation.entrySet() ) {
        state._lockInformation.put( entry.getKey(), entry.getValue() );
      }
      return state;
    }

  }

  /**
   * Records the first global variable that is declared by _type, is not of an excluded type, and
   * is not a final field of unchangeable type.
   */
  private class LValueVisitor implements ILValueVisitor {

    private final IModelType  _type;
    private GlobalVariable    _globalVar = null;

    private LValueVisitor( IModelType type ) {
      _type = type;
    }

    @Override
    public void visit( ILValue value ) {
      if( _globalVar == null && value instanceof GlobalVariable ) {
        GlobalVariable globalVar = (GlobalVariable)value;
        IModelType globVarType = globalVar.getType().getSimpleType();
        // When the global's type has no simple type, the exclusion check is skipped and the
        // variable can still be reported.
        if( globVarType != null && _excludedTypeMatcher.match( globVarType ) ) {
          return;
        }
        if( _type.equals( globalVar.getEnclosingElement() ) &&
            !canAccessThisVariable( globalVar, _type ) ) {
          _globalVar = globalVar;
        }
      }
    }
  }

  /**
   * True when the type has a final field of the same name whose type canThisTypeBeChanged judges
   * unchangeable; such variables are never reported.
   */
  private static boolean canAccessThisVariable( GlobalVariable glob, IModelType enclosingElement ) {
    for( IModelField field : enclosingElement.getFields() ) {
      if( field.getName().equals( glob.getName() ) &&
          UFlags.isFinal( field.getFlags() ) &&
          !canThisTypeBeChanged( field.getGeneralType(), new HashSet<IModelGeneralType>() ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns false for primitives, String, already visited types, and final simple types whose
   * fields are all final and recursively unchangeable; everything else is changeable. Example: a
   * final class with one final int field gives false, adding a non-final field gives true, and any
   * non-final class gives true.
   */
  private static boolean canThisTypeBeChanged( IModelGeneralType type,
                                               Set<IModelGeneralType> visitedTypes ) {
    // add returns false for a type seen before, so cyclic field types end the recursion and count
    // as unchangeable.
    if( visitedTypes.add( type ) && !type.isPrimitive() ) {
      if( "java.lang.String".equals( type.getName() ) ) { //$NON-NLS-1$
        return false;
      }
      if( type.isSimple() && UFlags.isFinal( type.getSimpleType().getFlags() ) ) {
        for( IModelField field : type.getSimpleType().getFields() ) {
          if( !UFlags.isFinal( field.getFlags() ) ||
              canThisTypeBeChanged( field.getGeneralType(), visitedTypes ) ) {
            return true;
          }
        }
        return false;
      }
      return true;
    }
    return false;
  }
}

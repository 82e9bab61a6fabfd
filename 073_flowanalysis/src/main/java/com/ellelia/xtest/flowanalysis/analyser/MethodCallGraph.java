/*
 * Answers which concrete methods a method call may reach at run time, and which methods call a
 * given method. Possible targets for a call target are computed lazily: the virtual method is
 * resolved, the full subtype set of the target type is built from a direct-subtype map supplied at
 * construction, and each method of every non-interface subtype is kept if it matches the virtual
 * method, has a CFG and accepts the call's known type arguments. Results and subtype sets are
 * cached in maps keyed through the given language-element comparator. The callers map stays empty
 * until initMethodsCallingMethodMap is called.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.common.collections.MapWithComparator;
import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.cfg.element.CallTarget;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.utils.UConfiguration;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.LanguageModelException;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.UModelMethod;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

public abstract class MethodCallGraph implements IMethodCallGraph, Serializable {
  private static final long serialVersionUID = 2252372231306461864L;
  /**
   * Cache from call target to its possible targets; filled only by the CallTarget overload of
   * getPossibleCallTargets, read by both overloads, and keyed through MethodCallTargetComparator.
   */
  private final Map<CallTarget,IModelMethod[]> _overridingMethodsMap;
  /**
   * Cache of transitive subtypes per type, filled by getSubtypes.
   */
  private final Map<IModelType,IModelType[]> _subTypesMap;
  /**
   * Direct subtypes per type as supplied by the caller; getSubtypes walks it recursively.
   */
  private final MultiMap<IModelType,IModelType> _shallowSubtypesMap;
  /**
   * Null until initMethodsCallingMethodMap is called; until then every lookup yields
   * IModelMethod.EMPTY.
   */
  private Map<IModelMethod,IModelMethod[]> _methodsCallingMethodMap = null;

  protected MethodCallGraph( IObjectComparator languageElementComparator,
                             MultiMap<IModelType,IModelType> shallowSubtypesMap ) {
    _shallowSubtypesMap = shallowSubtypesMap;
    _subTypesMap = MapWithComparator.createHashMap( _INITIAL_MAP_SIZE, languageElementComparator );
    _overridingMethodsMap = MapWithComparator.createHashMap( _INITIAL_MAP_SIZE,
                                                             new MethodCallTargetComparator( languageElementComparator ) );
  }

  public synchronized IModelMethod[] getPossibleCallTargets( IMethodCall methodCall ) {
    // Only reads the cache: a target never resolved through the CallTarget overload falls back to
    // the call's declared target method, and that fallback is not cached.
    IModelMethod[] aOverridingMethods = _overridingMethodsMap.get( new CallTarget( methodCall ) );
    if( aOverridingMethods == null ) {
      return new IModelMethod[]{methodCall.getTargetMethod()};
    }
    return aOverridingMethods;
  }

  public synchronized IModelMethod[] getPossibleCallTargets( CallTarget target ) {
    IModelMethod[] aOverridingMethods = _overridingMethodsMap.get( target );
    if( aOverridingMethods == null ) {
      // Computed once per distinct target; the method is synchronized, so two threads cannot race
      // on the shared cache.
      aOverridingMethods = findOverridingMethods( target );
      _overridingMethodsMap.put( target, aOverridingMethods );
    }
    return aOverridingMethods;
  }

  /**
   * Not synchronized, unlike both target lookups; it reads whichever map was last installed.
   */
  public IModelMethod[] getMethodsCallingMethod( IModelMethod method ) {
    if( _methodsCallingMethodMap == null ) {
      // map is not initialized for this graph
      // indicate that we don't have any information about calling methods
      return IModelMethod.EMPTY;
    }
    IModelMethod[] result = _methodsCallingMethodMap.get( method );
    if( result == null ) {
      return IModelMethod.EMPTY;
    }
    return result;
  }

  /**
   * Stores the given map by reference.
   */
  public void initMethodsCallingMethodMap( Map<IModelMethod,IModelMethod[]> methodsCallingMethodMap ) {
    _methodsCallingMethodMap = methodsCallingMethodMap;
  }

  /**
   * Returns direct subtypes first, in map order, then indirect ones gathered recursively, without
   * duplicates. Example: A has direct subtypes B and C, and B has D; the result for A is [B, C,
   * D], and B's result [D] is cached along the way.
   */
  private IModelType[] getSubtypes( IModelType type ) {
    IModelType[] subtypes = _subTypesMap.get( type );
    if( subtypes == null ) {
      Collection<IModelType> directSubTypes = _shallowSubtypesMap.get( type );
      if( directSubTypes == null ) {
        // Types with no recorded subtypes are not cached, so they are looked up in the shallow map
        // again next time.
        return IModelType.EMPTY;
      } else {
        Collection<IModelType> allSubtypes = new LinkedHashSet<IModelType>();
        Collection<IModelType> indrectSubTypes = null;
        for( IModelType subType : directSubTypes ) {
          allSubtypes.add( subType );
          subtypes = getSubtypes( subType );
          int subtypesCount = subtypes.length;
          if( subtypesCount > 0 ) {
            if( indrectSubTypes == null ) {
              indrectSubTypes = UCollection.createLinkedHashSet( subtypesCount );
            }
            indrectSubTypes.addAll( Arrays.asList( subtypes ) );
          }
        }
        if( indrectSubTypes != null ) {
          allSubtypes.addAll( indrectSubTypes );
        }
        // The array is sized exactly, so toArray fills it in place: the cached array is the same
        // one returned, and callers must not modify it.
        subtypes = new IModelType[allSubtypes.size()];
        _subTypesMap.put( type, allSubtypes.toArray( subtypes ) );
      }
    }

    // Debug output appears only when BD_DUMP_TYPE_HEIRARCHY is set, read through
    // USystem.getPropOrEnv, and its value occurs in the type's name.
    if( _LOG_TYPE_HIERARCHY != null && type.getName().indexOf( _LOG_TYPE_HIERARCHY ) != -1 ) {
      // The lambda needs an effectively final copy because subtypes is reassigned above.
      final IModelType[] subtypes1 = subtypes;
      Logger.INSTANCE.debug( () -> "Subtypes for " + type + ": " + UArrays.toString( subtypes1 ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return subtypes;
  }

  private void checkMethod( IModelMethod method, IModelMethod candidateMethod,
                            Collection<IModelMethod> result, CallTarget target ) {
    // Bodyless candidates and those without a CFG identifier are dropped before any matching is
    // done.
    if( false == isCfgAvailable( candidateMethod ) ) {
      return;
    }

    if( FAExtensions.getCfgLanguageTools().isMatchingVirtualMethod( method, candidateMethod ) ) {
      Map<Integer,IModelGeneralType> targetParameters = target.getTypeParameterTypes();
      boolean checkParameters = true;
      IModelGeneralType[] virtualParameters = candidateMethod.getParameterGeneralTypes();
      // Only positions where the call target supplies a type are checked. For a target with a type
      // only at index 1, a three-parameter candidate is tested at index 1 alone, and a single
      // mismatch rejects it.
      for( int k = 0; k < virtualParameters.length; k++ ) {
        IModelGeneralType targetParam = targetParameters.get( Integer.valueOf( k ) );
        if( null == targetParam ) {
          continue;// target parameter does not provide a type
        }
        if( false == UModelGeneralType.isAssignableFrom( virtualParameters[k], targetParam ) ) {
          checkParameters = false;
          break;
        }
      }
      if( checkParameters ) {
        result.add( candidateMethod );
      }
    }
  }

  private IModelMethod[] findOverridingMethods( CallTarget target ) {
    _OVERRIDEN_METHODS_PROFILER.start();
    try {
      IModelType targetType = target.getType();
      IModelMethod targetMethod = target.getMethod();

      // A final declared method cannot be overridden, so no lookup is done.
      if( UFlags.isFinal( targetMethod.getFlags() ) ) {
        return new IModelMethod[]{targetMethod};
      }

      IModelMethod method;
      try {
        method = FAExtensions.getCfgLanguageTools().findMatchingVirtualMethod( target );
      } catch( LanguageModelException lme ) {
        Logger.INSTANCE.debug( lme.getMessage() );
        return new IModelMethod[]{targetMethod};
      }

      // Also stops at a final resolved method, or when the type-info provider asks to skip the
      // subtype search for this type.
      if( UFlags.isFinal( method.getFlags() ) || shouldSuppressOverridingMethodsSearch( targetType ) ) {
        return new IModelMethod[]{method};
      }

      IModelType[] aSubTypes = getSubtypes( targetType );

      Collection<IModelMethod> result = new LinkedHashSet<IModelMethod>( aSubTypes.length + 1 );

      for( int i = 0; i < aSubTypes.length; i++ ) {
        IModelType subType = aSubTypes[i];
        // Only non-interface subtypes supply candidates; methods on interface subtypes are never
        // offered to checkMethod.
        if( !UFlags.isInterface( subType.getFlags() ) ) {
          IModelMethod[] aMethods = subType.getMethods();
          for( int j = 0; j < aMethods.length; j++ ) {
            checkMethod( method, aMethods[j], result, target );
          }
        }
      }

      // The resolved method is added last and without the CFG check applied to subtype candidates,
      // so the result always contains it; the LinkedHashSet keeps subtype overrides first and
      // drops repeats.
      result.add( method );

      return UModelMethod.toArray( result );
    } finally {
      _OVERRIDEN_METHODS_PROFILER.stop();
    }
  }

  private static boolean shouldSuppressOverridingMethodsSearch( IModelType targetType ) {
    return UConfiguration.getTypeInfoProvider().shouldSuppressOverridingMethodsSearch( targetType );
  }

  private boolean isCfgAvailable( IModelMethod targetMethod ) {
    return ( !UModelMethod.isBodyless( targetMethod ) //methods without body don't have an CFG, skip them
             && Configuration.getScopedMethodInfoProvider().getMethodInfo( targetMethod ).getCfgIdentifiers().length > 0 );
  }

  private static final PerformanceMeter _OVERRIDEN_METHODS_PROFILER = UProfiler.getMeter( "MethodCallsMap.getMethodsThatOverwrites" );

  private final static String _LOG_TYPE_HIERARCHY = USystem.getPropOrEnv( "BD_DUMP_TYPE_HEIRARCHY" );

  /**
   * Lets CallTarget keys be hashed and compared by type (through the language-element comparator),
   * method and type-argument map, so targets that differ only in their known type arguments are
   * cached separately.
   */
  public static class MethodCallTargetComparator
    implements IObjectComparator<CallTarget>, Serializable
  {

    private static final long serialVersionUID = 4737097069472979979L;
    private final IObjectComparator<Object> _languageElementComparator;

    public MethodCallTargetComparator( IObjectComparator<Object> languageElementComparator ) {
      _languageElementComparator = languageElementComparator;
    }

    public boolean equals( CallTarget first, CallTarget second ) {
      CallTarget firstTarget = first;
      CallTarget secondTarget = second;

      if( _languageElementComparator.equals( firstTarget.getType(), secondTarget.getType() )
          && firstTarget.getMethod().equals( secondTarget.getMethod() ) ) {

        // Equal sizes let both iterators advance in lockstep; entries are compared pairwise in
        // iteration order, so both maps must list equal entries in the same order.
        if( first.getTypeParameterTypes().size() != second.getTypeParameterTypes().size() ) {
          return false;
        }

        Iterator<Map.Entry<Integer,IModelGeneralType>> firstIt = first.getTypeParameterTypes().entrySet().iterator();
        Iterator<Map.Entry<Integer,IModelGeneralType>> secondIt = second.getTypeParameterTypes().entrySet().iterator();
        while( firstIt.hasNext() ) {
          Map.Entry<Integer,IModelGeneralType> firstEntry = firstIt.next();
          Map.Entry<Integer,IModelGeneralType> secondEntry = secondIt.next();
          if( !( firstEntry.getKey().equals( secondEntry.getKey() ) && firstEntry.getValue().equals( secondEntry.getValue() ) ) ) {
            return false;
          }
        }
        return true;
      }

      return false;
    }

    public int hashCode( CallTarget element ) {
      CallTarget target = element;
      final IModelType targetType = target.getType();
      // A null type contributes the constant 31. The type hash is XORed with the method hash, then
      // each type-argument key and value is folded in with multiplier 31, in the same iteration
      // order that equals uses.
      int res = ( targetType == null
                                     ? 31
                                     : _languageElementComparator.hashCode( targetType ) )
                ^ target.getMethod().hashCode();
      Iterator<Map.Entry<Integer,IModelGeneralType>> it = element.getTypeParameterTypes().entrySet().iterator();
      while( it.hasNext() ) {
        Map.Entry<Integer,IModelGeneralType> entry = it.next();
        res = res * 31 + entry.getKey().hashCode();
        res = res * 31 + entry.getValue().hashCode();
      }
      return res;
    }

  }

  /**
   * Initial capacity for both cache maps.
   */
  public static final int _INITIAL_MAP_SIZE = 500;

}

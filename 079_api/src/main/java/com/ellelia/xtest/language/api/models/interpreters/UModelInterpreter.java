package com.ellelia.xtest.language.api.models.interpreters;

import com.ellelia.xtest.language.api.models.IMethodDescriptor.LValueDescriptor;
import com.ellelia.xtest.language.api.models.IMethodElement;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelAttribute;
import com.ellelia.xtest.language.api.models.ModelException;
import com.ellelia.xtest.language.api.models.PropagationDescriptor;
import com.ellelia.xtest.language.api.models.ThrowsDescriptor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The interpreters of the aspects of the language models. An interpreter registered for an aspect
 * is used for it; otherwise: resource aspects are read by a {@link ResourceModelInterpreter}, the
 * handlers by a {@link HandlerRequirementsInterpreter}, the store methods by a
 * {@link StoreModelInterpreter}, the throws aspects by the attribute of their name on the method
 * (property "types": the names of the thrown types, separated by ','), the propagation by the
 * "propagation" attribute of the source value (property "to": "return", "this" or parameter indexes,
 * separated by ',') and every other aspect by a {@link SimpleModelAspectInterpreter} of its
 * attribute name ({@link ModelAspectId#getAttributeName()}).
 */
public final class UModelInterpreter {

  /**
   * A concurrent map, so lookups and registrations need no outside lock. A registered interpreter
   * takes the place of every default for its aspect, resource aspects included.
   */
  private static final Map<ModelAspectId, IModelInterpreter> _REGISTERED = new ConcurrentHashMap<ModelAspectId, IModelInterpreter>();

  /**
   * Unregistered aspects in this set share one ResourceModelInterpreter per call of
   * getModelInterpreters. They are never passed to createDefaultInterpreter.
   */
  private static final Set<ModelAspectId> _RESOURCE_ASPECTS = EnumSet.of( ModelAspectId.OPEN_RESOURCE_MODEL,
    ModelAspectId.CLOSE_RESOURCE_MODEL, ModelAspectId.RESOURCE_HEAP_METHOD_MODEL, ModelAspectId.ISOPENED_RESOURCE_MODEL,
    ModelAspectId.ISCLOSED_RESOURCE_MODEL, ModelAspectId.CHECK_RESOURCE_MODEL, ModelAspectId.SAFE_METHOD_RESOURCE_MODEL,
    ModelAspectId.FORBIDDEN_METHOD_MODEL, ModelAspectId.DESTROY_LOCK_MODEL, ModelAspectId.WAIT_COND_LOCK_MODEL,
    ModelAspectId.FORCEANALYSIS_METHOD );

  private UModelInterpreter() {
  }

  /**
   * Makes the interpreter the one of the aspect (replacing a previous one).
   */
  public static void registerInterpreter( ModelAspectId aspect, IModelInterpreter interpreter ) {
    _REGISTERED.put( aspect, interpreter );
  }

  /**
   * Returns the interpreters of the aspects (one interpreter may serve several aspects).
   */
  public static IModelInterpreter[] getModelInterpreters( ModelAspectId[] aAspects ) {
    // The insertion-ordered set keeps the order of the aspects. An interpreter that serves several
    // aspects, such as the shared resource one, is listed once at its first position.
    Set<IModelInterpreter> result = new LinkedHashSet<IModelInterpreter>();
    ResourceModelInterpreter resourceInterpreter = null;
    // aAspects must not be null. An empty array gives an empty result.
    for( ModelAspectId aspect : aAspects ) {
      IModelInterpreter interpreter = _REGISTERED.get( aspect );
      if( interpreter == null ) {
        if( _RESOURCE_ASPECTS.contains( aspect ) ) {
          // Created on first need and at most once per call. With no unregistered resource aspect,
          // none is created.
          if( resourceInterpreter == null ) {
            resourceInterpreter = new ResourceModelInterpreter();
          }
          interpreter = resourceInterpreter;
        } else {
          interpreter = createDefaultInterpreter( aspect );
        }
      }
      result.add( interpreter );
    }
    return result.toArray( new IModelInterpreter[result.size()] );
  }

  /**
   * Each call returns a new object. The throws and propagation interpreters keep the state of the
   * method being read, so every aspect gets its own.
   */
  private static IModelInterpreter createDefaultInterpreter( ModelAspectId aspect ) {
    switch( aspect ) {
      case HANDLER:
        return new HandlerRequirementsInterpreter();
      case STORE_RESOURCE_MODEL:
        return new StoreModelInterpreter();
      case THROWS_MODEL:
      case OVERRIDE_THROWS_MODEL:
      case ALWAYS_THROWS_MODEL:
        // One interpreter per throws aspect, each matching only the attribute named by its own
        // aspect.
        return new ThrowsInterpreter( aspect );
      case PROPAGATION:
        return new PropagationInterpreter();
      default:
        return new SimpleModelAspectInterpreter( aspect, aspect.getAttributeName() );
    }
  }

  /**
   * Reads the thrown types of a method.
   */
  private static final class ThrowsInterpreter extends AbstractModelInterpreter {

    private final ModelAspectId _aspect;
    /**
     * Null means no matching attribute since clearState. An empty array means an attribute that
     * names no types.
     */
    private String[] _asTypes;

    ThrowsInterpreter( ModelAspectId aspect ) {
      _aspect = aspect;
    }

    @Override
    public void clearState() {
      _asTypes = null;
    }

    @Override
    public boolean match( IMethodElement.Method method, ModelAttribute attribute ) {
      return _aspect.getAttributeName().equals( attribute.getAttributeName() );
    }

    @Override
    public void interpret( IMethodElement.Method method, ModelAttribute attribute ) throws ModelException {
      // A second matching attribute on the same method is an error, even when the first one listed
      // no types.
      if( _asTypes != null ) {
        throwRedefinitionException( method, attribute );
      }
      String sTypes = attribute.getProperty( "types" ); //$NON-NLS-1$
      List<String> types = new ArrayList<String>();
      if( sTypes != null ) {
        // Blank entries are dropped, so " a, ,b " gives [a, b]. A missing "types" property gives
        // an empty list.
        for( String sType : sTypes.split( "," ) ) { //$NON-NLS-1$
          if( sType.trim().length() > 0 ) {
            types.add( sType.trim() );
          }
        }
      }
      _asTypes = types.toArray( new String[types.size()] );
    }

    @Override
    public IModelDescriptor[] end() {
      // With no attribute there is no descriptor. An attribute without types still gives a
      // descriptor with an empty list.
      return _asTypes == null ? IModelDescriptor.EMPTY : new IModelDescriptor[] { new ThrowsDescriptor( _aspect, _asTypes ) };
    }
  }

  /**
   * Reads how a method passes data between its values.
   */
  private static final class PropagationInterpreter extends AbstractModelInterpreter {

    /**
     * Maps the source (parameter index, RETURN or THIS) to its targets, and each target to how it
     * is affected.
     */
    private final Map<Integer, Map<Integer, LValueDescriptor>> _flows = new HashMap<Integer, Map<Integer, LValueDescriptor>>();

    @Override
    public void clearState() {
      _flows.clear();
    }

    private static boolean isPropagation( ModelAttribute attribute ) {
      return "propagation".equals( attribute.getAttributeName() ); //$NON-NLS-1$
    }

    @Override
    public boolean match( IMethodElement.Parameter parameter, ModelAttribute attribute ) {
      return isPropagation( attribute );
    }

    @Override
    public boolean match( IMethodElement.Return returnElement, ModelAttribute attribute ) {
      return isPropagation( attribute );
    }

    @Override
    public boolean match( IMethodElement.This thisElement, ModelAttribute attribute ) {
      return isPropagation( attribute );
    }

    @Override
    public void interpret( IMethodElement.Parameter parameter, ModelAttribute attribute ) throws ModelException {
      addFlows( parameter.getIndex(), attribute );
    }

    @Override
    public void interpret( IMethodElement.Return returnElement, ModelAttribute attribute ) throws ModelException {
      addFlows( PropagationDescriptor.RETURN, attribute );
    }

    @Override
    public void interpret( IMethodElement.This thisElement, ModelAttribute attribute ) throws ModelException {
      addFlows( PropagationDescriptor.THIS, attribute );
    }

    private void addFlows( int iSource, ModelAttribute attribute ) throws ModelException {
      Map<Integer, LValueDescriptor> targets = _flows.get( Integer.valueOf( iSource ) );
      if( targets == null ) {
        targets = new HashMap<Integer, LValueDescriptor>();
        _flows.put( Integer.valueOf( iSource ), targets );
      }
      // Any "affects" value other than "deref", including none, means AFFECTED.
      LValueDescriptor descriptor = "deref".equals( attribute.getProperty( "affects" ) ) //$NON-NLS-1$ //$NON-NLS-2$
        ? LValueDescriptor.DEREF_AFFECTED : LValueDescriptor.AFFECTED;
      String sTargets = attribute.getProperty( "to" ); //$NON-NLS-1$
      // A propagation must name targets. Blank entries are not skipped, so "1,,2" fails on the
      // empty entry.
      if( sTargets == null ) {
        throw new ModelException( "Propagation without targets in model of method " + getMethod() ); //$NON-NLS-1$
      }
      for( String sTarget : sTargets.split( "," ) ) { //$NON-NLS-1$
        sTarget = sTarget.trim();
        int iTarget;
        if( "return".equals( sTarget ) ) { //$NON-NLS-1$
          iTarget = PropagationDescriptor.RETURN;
        } else if( "this".equals( sTarget ) ) { //$NON-NLS-1$
          iTarget = PropagationDescriptor.THIS;
        } else {
          try {
            // Any target other than "return" or "this" must be a decimal integer and is taken as a
            // parameter index.
            iTarget = Integer.parseInt( sTarget );
          } catch( NumberFormatException e ) {
            throw new ModelException( "Wrong propagation target " + sTarget + " in model of method " + getMethod(), e ); //$NON-NLS-1$ //$NON-NLS-2$
          }
        }
        // A repeated target, in one attribute or in several, is merged with its earlier value
        // rather than replaced. merge gets null for the first one.
        targets.put( Integer.valueOf( iTarget ), LValueDescriptor.merge( targets.get( Integer.valueOf( iTarget ) ), descriptor ) );
      }
    }

    @Override
    public IModelDescriptor[] end() {
      if( _flows.isEmpty() ) {
        return IModelDescriptor.EMPTY;
      }
      // The outer map is copied, so a later clearState leaves the descriptor's map intact.
      return new IModelDescriptor[] { new PropagationDescriptor( ModelAspectId.PROPAGATION,
                                                                 new HashMap<Integer, Map<Integer, LValueDescriptor>>( _flows ) ) };
    }
  }
}

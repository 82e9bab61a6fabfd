package com.ellelia.xtest.language.api.models.interpreters;

import com.ellelia.xtest.language.api.models.IMethodElement;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.ModelAttribute;
import com.ellelia.xtest.language.api.models.ModelException;
import com.ellelia.xtest.language.api.models.ModelMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Passes each attribute to every interpreter matching it and joins their descriptors.
 */
public final class CompositeModelInterpreter implements IModelInterpreter {

  /**
   * The array is kept as given, and its order is the order of interpretation and of the
   * descriptors.
   */
  private final IModelInterpreter[] _aInterpreters;

  private CompositeModelInterpreter( IModelInterpreter[] aInterpreters ) {
    _aInterpreters = aInterpreters;
  }

  public static IModelInterpreter create( IModelInterpreter[] aInterpreters ) {
    // A single interpreter is returned unwrapped. An empty array gives a composite that matches
    // nothing and whose end returns no descriptors.
    return aInterpreters.length == 1 ? aInterpreters[0] : new CompositeModelInterpreter( aInterpreters );
  }

  @Override
  public void setMethod( ModelMethod method ) {
    for( IModelInterpreter interpreter : _aInterpreters ) {
      interpreter.setMethod( method );
    }
  }

  @Override
  public void clearState() {
    for( IModelInterpreter interpreter : _aInterpreters ) {
      interpreter.clearState();
    }
  }

  @Override
  public boolean match( IMethodElement.Method method, ModelAttribute attribute ) {
    // "|=" does not short-circuit, so every interpreter's match runs even after one returned true.
    boolean bResult = false;
    for( IModelInterpreter interpreter : _aInterpreters ) {
      bResult |= interpreter.match( method, attribute );
    }
    return bResult;
  }

  @Override
  public void interpret( IMethodElement.Method method, ModelAttribute attribute ) throws ModelException {
    // Each interpreter gets only the attributes it matches, so match must answer the same here as
    // in the match call. An attribute matched by several interpreters is interpreted by each, in
    // array order. The first exception stops the rest.
    for( IModelInterpreter interpreter : _aInterpreters ) {
      if( interpreter.match( method, attribute ) ) {
        interpreter.interpret( method, attribute );
      }
    }
  }

  @Override
  public boolean match( IMethodElement.Parameter parameter, ModelAttribute attribute ) {
    boolean bResult = false;
    for( IModelInterpreter interpreter : _aInterpreters ) {
      bResult |= interpreter.match( parameter, attribute );
    }
    return bResult;
  }

  @Override
  public void interpret( IMethodElement.Parameter parameter, ModelAttribute attribute ) throws ModelException {
    for( IModelInterpreter interpreter : _aInterpreters ) {
      if( interpreter.match( parameter, attribute ) ) {
        interpreter.interpret( parameter, attribute );
      }
    }
  }

  @Override
  public boolean match( IMethodElement.Return returnElement, ModelAttribute attribute ) {
    boolean bResult = false;
    for( IModelInterpreter interpreter : _aInterpreters ) {
      bResult |= interpreter.match( returnElement, attribute );
    }
    return bResult;
  }

  @Override
  public void interpret( IMethodElement.Return returnElement, ModelAttribute attribute ) throws ModelException {
    for( IModelInterpreter interpreter : _aInterpreters ) {
      if( interpreter.match( returnElement, attribute ) ) {
        interpreter.interpret( returnElement, attribute );
      }
    }
  }

  @Override
  public boolean match( IMethodElement.This thisElement, ModelAttribute attribute ) {
    boolean bResult = false;
    for( IModelInterpreter interpreter : _aInterpreters ) {
      bResult |= interpreter.match( thisElement, attribute );
    }
    return bResult;
  }

  @Override
  public void interpret( IMethodElement.This thisElement, ModelAttribute attribute ) throws ModelException {
    for( IModelInterpreter interpreter : _aInterpreters ) {
      if( interpreter.match( thisElement, attribute ) ) {
        interpreter.interpret( thisElement, attribute );
      }
    }
  }

  @Override
  public IModelDescriptor[] end() throws ModelException {
    List<IModelDescriptor> result = new ArrayList<IModelDescriptor>();
    for( IModelInterpreter interpreter : _aInterpreters ) {
      // Descriptors are concatenated in interpreter order. An interpreter returning a null array
      // makes Arrays.asList throw NullPointerException.
      result.addAll( Arrays.asList( interpreter.end() ) );
    }
    return result.toArray( new IModelDescriptor[result.size()] );
  }
}

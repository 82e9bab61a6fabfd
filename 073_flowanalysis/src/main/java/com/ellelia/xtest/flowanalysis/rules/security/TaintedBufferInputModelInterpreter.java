/*
 * Reads a method model's parameter attributes to describe a buffer write: which parameter is the
 * buffer and which parameter supplies the dangerous input. interpret is called for each attributed
 * parameter and records indices in instance state. end turns that state into at most one
 * BufferWriteDescriptor, and clearState resets it, so one instance handles one method's attributes
 * at a time. The descriptor later maps the recorded indices onto the actual arguments of a method
 * call.
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.language.api.models.AbstractModelDescriptor;
import com.ellelia.xtest.language.api.models.IMethodElement;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.IncompleteModelException;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelAttribute;
import com.ellelia.xtest.language.api.models.ModelException;
import com.ellelia.xtest.language.api.models.ModelRedefinitionException;
import com.ellelia.xtest.language.api.models.interpreters.AbstractModelInterpreter;

public class TaintedBufferInputModelInterpreter extends AbstractModelInterpreter {

  /**
   * Parameter indices; -1 means the matching attribute has not been seen for the current method.
   */
  private int _buffer = _UNINITIALIZED;
  private int _bufferInput = _UNINITIALIZED;
  private String _sBufferElementType = null;

  private final static int _UNINITIALIZED = -1;

  public TaintedBufferInputModelInterpreter() {}

  /**
   * Accepts every parameter and attribute, leaving interpret to pick out the two attribute names
   * it handles.
   */
  public boolean match( IMethodElement.Parameter parameter, ModelAttribute modelAttribute ) {
    return true;
  }

  public void clearState() {
    _buffer = _UNINITIALIZED;
    _bufferInput = _UNINITIALIZED;
    _sBufferElementType = null;
  }

  public void interpret( IMethodElement.Parameter modelParameter, ModelAttribute modelAttribute )
    throws ModelException {
    String sAttributeName = modelAttribute.getAttributeName();

    // A repeated 'buffer' attribute overwrites the earlier index and element type, while
    // 'dangerous' goes through the redefinition check in getIndex.
    if( "buffer".equals( sAttributeName ) ) {
      _buffer = modelParameter.getIndex();
      _sBufferElementType = modelAttribute.getProperty( "elementType" );
    } else if( "dangerous".equals( sAttributeName ) ) {
      _bufferInput = getIndex( modelParameter, modelAttribute, _bufferInput );
    }
  }

  /**
   * Returns the parameter's index, but first hands off to throwRedefinitionException when the slot
   * already holds one, as with a second 'dangerous' attribute on the same method.
   */
  private int getIndex( IMethodElement.Parameter modelParameter, ModelAttribute modelAttribute, int index )
    throws ModelRedefinitionException {
    if( index != _UNINITIALIZED ) {
      throwRedefinitionException( modelParameter, modelAttribute );
    }
    return modelParameter.getIndex();
  }

  /**
   * No 'buffer' attribute means no descriptor; a buffer without a 'dangerous' parameter is an
   * incomplete model and raises IncompleteModelException.
   */
  public IModelDescriptor[] end() throws ModelException {
    if( _buffer == _UNINITIALIZED ) {
      return IModelDescriptor.EMPTY;
    }
    if( _bufferInput == _UNINITIALIZED ) {
      throw new IncompleteModelException( "Property 'dangerous' should be defined" );
    }
    return new IModelDescriptor[] { new BufferWriteDescriptor( _buffer, _bufferInput, _sBufferElementType ) };
  }

  /**
   * Holds the two parameter indices under the BUFFER_USAGE aspect and resolves them against a
   * concrete call.
   */
  public class BufferWriteDescriptor extends AbstractModelDescriptor {

    private final int _buffer;
    private final int _bufferInput;

    public BufferWriteDescriptor( int buffer, int bufferInput, String sBufferElementType ) {
      _buffer = buffer;
      _bufferInput = bufferInput;
    }

    @Override
    public ModelAspectId getModelAspectId() {
      return ModelAspectId.BUFFER_USAGE;
    }

    public ISimpleExpression getBuffer( IMethodCall methodCall ) {
      return getParameter( methodCall, _buffer );
    }

    public int getBufferIndex() {
      return _buffer;
    }

    public ISimpleExpression getBufferInput( IMethodCall methodCall ) {
      return getParameter( methodCall, _bufferInput );
    }

    public int getBufferInputIndex() {
      return _bufferInput;
    }

    /**
     * Returns null when the call has too few arguments; for example, index 2 on a call with two
     * arguments gives null.
     */
    private ISimpleExpression getParameter( IMethodCall methodCall, int index ) {
      ISimpleExpression[] aParameters = methodCall.getParameters();
      return aParameters.length > index ? aParameters[index] : null;
    }
  }
}

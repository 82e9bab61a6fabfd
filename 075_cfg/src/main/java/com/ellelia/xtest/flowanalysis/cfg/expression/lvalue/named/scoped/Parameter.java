/*
 * Routine argument variable that adds a position index to a scoped named variable and serializes
 * it under its own key after the inherited fields. When no name was given, its name comes from the
 * method's formatted parameter name.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped;

import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.ParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.messages.UMessageFormatter;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Represents an argument that is passed into a routine to alter its control flow (or in the case of instance methods,
 * the <b>this</b> expression).
 */
public class Parameter extends ScopedVariable implements IParameter
{
  private static final long serialVersionUID = 1;

  private final int _index;

  public Parameter( ICfgReadProcessor reader )
  {
    super( reader );
    // Read after the inherited fields, matching processExpression, which writes the index last.
    _index = reader.readInt( _INDEX );
  }

  public Parameter( IModelGeneralType type, String sName, ParameterScope scope, int index )
  {
    // Flags default to 0.
    this( type, sName, scope, 0, index );
  }

  public Parameter( IModelGeneralType type, String sName, ParameterScope scope, long flags,
                    int index )
  {
    super( type, sName, scope, flags );
    _index = index;
  }

  @Override
  public int getIndex()
  {
    return _index;
  }

  @Override
  public int getId()
  {
    // Uses the type name's hash plus the index, not the parameter name, so same-typed parameters
    // at the same index share an id; a hash h at index 2 gives h + 2.
    return getType().getName().hashCode() + _index;
  }

  @Override
  public String getName()
  {
    // We will always use the formatted parameter name when it is empty.
    String sName = super.getName();
    // Casts the scope to ParameterScope, so the scope must be one. Non-negative indexes shift to
    // one-based, so index 0 is formatted as 1, while negative indexes pass unchanged.
    return "".equals( sName )
      ? UMessageFormatter.formatParameterName( ((ParameterScope)getScope()).getMethod(),
                                               _index < 0 ? _index
                                                         : _index + 1 )
      : sName;
  }

  @Override
  public void processExpression( ICfgProcessor writer )
  {
    super.processExpression( writer );
    writer.processInt( _index, _INDEX );
  }

  @Override
  public void accept( IExpressionVisitor visitor )
  {
    visitor.visit( this );
  }

  public void setPassedByRValueReference()
  {
    // Sets one high bit in the shared flags and leaves the others, such as the static bit 8, as
    // they were.
    _flags |= 0x10000000000000L;
  }

  private static final String _INDEX = "index";
}

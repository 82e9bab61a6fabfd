/*
 * Base for variables known by name, adding a weakly interned name and a long of flag bits to the
 * simple lvalue and writing both after the inherited fields when serialized. Subclasses decide
 * when to intern a name that came from a reader.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named;

import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.SimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.language.api.IModelGeneralType;

public class NamedVariable extends SimpleLValue implements INamedVariable
{
  private static final long serialVersionUID = 1L;

  private String _name;

  protected long _flags;

  public NamedVariable( ICfgReadProcessor reader )
  {
    super( reader );
    // Name and flags are read in the order processExpression writes them; this name is not
    // interned until internName runs.
    _name = reader.readString( _NAME );
    _flags = reader.readLong( _FLAGS );
  }

  protected NamedVariable( IModelGeneralType type, String name, long flags )
  {
    super( type );
    // The empty string is kept as is, because Parameter treats an empty name as a request for a
    // formatted one.
    _name = "".equals( name ) ? "" : UString.weakIntern( name );
    _flags = flags;
  }

  @Override
  public String getName()
  {
    return _name;
  }

  @Override
  public int getId()
  {
    // XORs the inherited id with the name's hash, so variables that differ only by name usually
    // get different ids.
    return super.getId() ^ getName().hashCode();
  }

  @Override
  public String toString()
  {
    return getName();
  }

  protected void internName()
  {
    // Called by GlobalVariable's cache and by ScopedVariable.readResolve to restore interning
    // after reading.
    this._name = UString.weakIntern( _name );
  }

  @Override
  public long getFlags()
  {
    return _flags;
  }

  @Override
  public void processExpression( ICfgProcessor writer )
  {
    super.processExpression( writer );
    writer.processString( _name, _NAME );
    writer.processLong( _flags, _FLAGS );
  }

  @Override
  public void accept( IExpressionVisitor visitor )
  {
    visitor.visitINamedVariable( this );
  }

  public final static NamedVariable[] EMPTY = new NamedVariable[ 0 ];

  private static final String _NAME = "name";
  private static final String _FLAGS = "flags";
}

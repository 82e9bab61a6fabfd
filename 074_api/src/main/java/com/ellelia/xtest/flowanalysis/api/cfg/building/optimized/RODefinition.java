/*
 * Read-only simple assignment that keeps the defined variable, unwrapped from any VariableWrapper,
 * together with a one-element array cache of it; the superclass holds the defining expression. The
 * cache is transient, so the copy constructor, the dump reader readControlFlowElement and Java
 * deserialization through readObject each rebuild it right after the variable is set. Writing and
 * reading use the same "definedVar" key, after the superclass's own fields.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.api.cfg.building.VariableWrapper;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;

import java.io.IOException;
import java.io.ObjectInputStream;

public class RODefinition extends ROAbstractDefinition implements ISimpleAssignment {

  private static final long serialVersionUID = 8777866724010810442L;

  /**
   * Intentionally read-writable. Must not be <code>null</code> after construction.
   */
  private ILValue _definedVariable = null;

  /**
   * Stored for speed. Do not persist.
   */
  private transient ILValue[] _definedVariables;

  private static final String _DEFINED_VARIABLE = "definedVar";

  /**
   * Required for serialization.
   */
  public RODefinition() {}

  @Override
  public void readControlFlowElement( ICfgReadProcessor reader ) {
    super.readControlFlowElement( reader );
    _definedVariable = (ILValue)reader.readExpression( _DEFINED_VARIABLE );
    // Rebuild the cache from the variable just read; otherwise getDefinedVariables would return
    // null.
    _definedVariables = new ILValue[] { _definedVariable };
  }

  /**
   * Copy Constructor.
   */
  public RODefinition( ISimpleAssignment source ) {
    super( source, source );
    _definedVariable = (ILValue)VariableWrapper.unwrap( source.getDefinedVariable() );
    _definedVariables = new ILValue[] { _definedVariable };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public int getId() {
    // Combines the two ids by XOR, so variable id 5 and expression id 3 give 6, and different
    // pairs can yield the same id.
    return _definedVariable.getId() ^ getDefiningExpression().getId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ILValue getDefinedVariable() {
    return _definedVariable;
  }

  @Override
  public ILValue[] getDefinedVariables() {
    return _definedVariables;
  }

  /**
   * Serialization hook: the transient cache is not in the stream, so it is rebuilt after the
   * default fields, including _definedVariable, are read.
   */
  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    _definedVariables = new ILValue[] { _definedVariable };
  }

  @Override
  public void processControlFlowElement( ICfgProcessor writer ) {
    super.processControlFlowElement( writer );
    writer.processExpr( _definedVariable, _DEFINED_VARIABLE );
  }
}

package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.ParameterScope;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.UMessageFormatter;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Parameter of a procedure. It is technically a kind of local variable.
 */
public class Parameter extends ScopedVariable implements IParameter {

  private final int _index;

  private final static String _INDEX = "index";

  /**
   * Constructor used for deserialization.
   * 
   * @param reader Reader to obtain serialized values
   */
  public Parameter(final ICfgReadProcessor reader) {
    super(reader);
    _index = reader.readInt(_INDEX);
  }

  /**
   * Initializes new parameter instance based on parameter type, name, scope and index.
   * 
   * @param type Type of the parameter
   * @param sName Name of the parameter
   * @param scope Parameter scope connected with visibility of this parameter
   * @param index Parameter position index
   */
  public Parameter(final IModelGeneralType type, final String sName, final ParameterScope scope, final int index) {
    this(type, sName, scope, 0, index);
  }

  /**
   * Initializes new parameter instance based on parameter type, name, scope, flags and index.
   * 
   * @param type Type of the parameter
   * @param sName Name of the parameter
   * @param scope Parameter scope connected with visibility of this parameter
   * @param flags Flags which may modify some characteristics of the parameter
   * @param index Parameter position index
   */
  public Parameter(final IModelGeneralType type, final String sName, final ParameterScope scope, final long flags,
                   final int index) {
    super(type, sName, scope, flags);
    _index = index;
  }

  @Override
  public int getIndex() {
    return _index;
  }

  @Override
  public int getId() {
    // The id is the hash of the type name plus the index. Parameters of the same type at the same
    // position share an id whatever their names.
    return getType().getName().hashCode() + _index;
  }

  /**
   * Gets name of the parameter. If parameter was unnamed in source, name based on 
   * parameter index and the enclosing method is synthesized.
   * 
   * @return Parameter name synthesized based on position index when necessary.
   */
  @Override
  public String getName() {
    final String sName = super.getName();
    return "".equals(sName)
                            ? UMessageFormatter.formatParameterName(((ParameterScope) getScope()).getMethod(),
                                                                    _index < 0 ? _index : _index + 1)
                            : sName;
  }

  @Override
  public void processExpression(final ICfgProcessor writer) {
    // The inherited fields must be written first. The reading constructor calls super(reader)
    // before reading the index, so both sides must keep the same order.
    super.processExpression(writer);

    writer.processInt(_index, _INDEX);
  }

  @Override
  public void accept(final IExpressionVisitor visitor) {
    visitor.visit(this);
  }

  /**
   * Sets the flag which defines that the parameter is an rvalue reference.
   */
  public void setPassedByRValueReference() {
    // This ORs a single bit into the inherited flags. Other flag bits are preserved.
    _flags |= 0x10000000000000L;
  }

  private static final long serialVersionUID = 1L;

}

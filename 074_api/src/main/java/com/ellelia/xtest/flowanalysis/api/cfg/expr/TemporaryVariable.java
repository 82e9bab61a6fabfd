package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.LocalScope;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.api.cfg.building.ChangeableLocalScope;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * Temporary variable that is created during the CFG build process.
 * 
 *
 */
public class TemporaryVariable extends SimpleLValue implements IScopedVariable {

  private VariableVisibilityScope _scope;
  private SourceLocation _sourceLocation = null;

  private boolean _hasFullScopeLife = false;

  private IModelId<IModelGeneralType> _misracEssentialType;
  private IModelId<IModelGeneralType> _misracppUnderlyingType;

  private static final int _ID_TMPVAR = 10;

  private static final String _MISRA_C_ESSENTIAL_TYPE = "mcetype";
  private static final String _MISRA_CPP_UNDERLYING_TYPE = "mcpputype";
  private static final String _SRC = "src";
  private static final String _HAS_FULL_SCOPE_LIFE = "hasFullScopeLife";

  /**
   * Constructor used for deserialization.
   * 
   * @param reader Reader to obtain serialized values
   */
  public TemporaryVariable(final ICfgReadProcessor reader) {
    super(reader);
    _misracEssentialType = reader.readModel(_MISRA_C_ESSENTIAL_TYPE);
    _misracppUnderlyingType = reader.readModel(_MISRA_CPP_UNDERLYING_TYPE);
    _sourceLocation = reader.readSourceLocation(_SRC);
    _hasFullScopeLife = reader.readBoolean(_HAS_FULL_SCOPE_LIFE);
  }

  /**
   * Initialize new instance of temporary variable with the type, scope
   * and source location in the CFG.
   * 
   * @param type The variables type.
   * @param scope The scope for the temporary the variable.
   * @param sourceLocation The source location.
   */
  public TemporaryVariable(final IModelGeneralType type, final LocalScope scope,
                           final SourceLocation sourceLocation) {
    super(type);
    _scope = scope;
    // Both MISRA types start as identifiers of a null model. The getters then resolve to whatever
    // that identifier yields rather than failing on a null field.
    _misracEssentialType = ModelIdFactory.getModelIdentifier((IModelGeneralType) null);
    _misracppUnderlyingType = ModelIdFactory.getModelIdentifier((IModelGeneralType) null);
    _sourceLocation = sourceLocation;
  }

  /**
   * Gets the source location of variable based on analyzed program.
   * 
   * @return The source location of the temporary variable or null if not set.
   */
  public final SourceLocation getSourceLocation() {
    return _sourceLocation;
  }

  /**
   * Gets the MISRA C essential type of the variable based on analyzed program. 
   * @return The essential type;
   */
  public IModelGeneralType getMISRACEssentialType() {
    return _misracEssentialType.getModel();
  }

  /**
   * Sets the MISRA C essential type for the variable.
   * @param misracEssentialType The essential type.  
   */
  public void setMISRACEssentialType(final IModelGeneralType misracEssentialType) {
    _misracEssentialType = ModelIdFactory.getModelIdentifier(misracEssentialType);
  }

  /**
   * Gets the MISRA C++ underlying type of the variable based on analyzed program.
   * @return underlying type
   */
  public IModelGeneralType getMISRACppUnderlyingType() {
    return _misracppUnderlyingType.getModel();
  }

  /**
   * Sets the MISRA C++ underlying type for the variable.
   * @param misracppUnderlyingType underlyingType
   */
  public void setMISRACppUnderlyingType(final IModelGeneralType misracppUnderlyingType) {
    _misracppUnderlyingType = ModelIdFactory.getModelIdentifier(misracppUnderlyingType);
  }

  public final void setSourceLocation(final SourceLocation sourceLocation) {
    _sourceLocation = sourceLocation;
  }

  /**
   * Gets simple representation of temporary variable based on its identity hash code.
   */
  public String toString() {
    // The name comes from the identity hash. It is not unique across instances and changes after
    // deserialization.
    return "$tmp_" + System.identityHashCode(this);
  }

  /**
   * Temporary variable has unique ID distinct from other L-Values.
   * 
   * @see com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression#getId()
   */
  @Override
  public int getId() {
    // Every temporary returns the same fixed id. Temporaries never differ by id, so id-based
    // grouping puts them all together.
    return _ID_TMPVAR;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VariableVisibilityScope getScope() {
    return _scope;
  }

  /**
   * Sets new variable scope
   * @param scope scope
   */
  @Override
  public void setScope(final VariableVisibilityScope scope) {
    _scope = scope;
  }

  /**
   * Marks this temporary variable as living for its whole scope and, for a changeable
   * local scope, registers it in that scope.
   */
  public void setFullScopeLife() {
    // The flag is set even when the scope is not changeable. Only a changeable local scope also
    // has the variable added to it.
    _hasFullScopeLife = true;
    if (_scope instanceof ChangeableLocalScope) {
      ((ChangeableLocalScope) _scope).addVariable(this);
    }
  }

  /**
   * Gives information whether variable is extended or not.
   * @return boolean value, which informs if the variable was extended
   */
  public boolean hasFullScopeLife() {
    return _hasFullScopeLife;
  }

  @Override
  public void processExpression(final ICfgProcessor writer) {
    // The write order must match the reading constructor: the inherited type first, then the two
    // MISRA types, the source location and the flag.
    super.processExpression(writer);

    writer.processModelId(_misracEssentialType, _MISRA_C_ESSENTIAL_TYPE);
    writer.processModelId(_misracppUnderlyingType, _MISRA_CPP_UNDERLYING_TYPE);
    writer.processSourceLocation(_sourceLocation, _SRC);
    writer.processBoolean(_hasFullScopeLife, _HAS_FULL_SCOPE_LIFE);
  }

  @Override
  public void accept(final IExpressionVisitor visitor) {
    visitor.visit(this);
  }

  private static final long serialVersionUID = 1L;
}

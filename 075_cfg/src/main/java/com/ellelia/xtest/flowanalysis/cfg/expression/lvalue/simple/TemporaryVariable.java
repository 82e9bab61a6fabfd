/*
 * Models a variable introduced during code walking as a simple lvalue that carries a scope, a
 * source location, a full-scope-life flag and two MISRA type ids, on top of the type kept by
 * SimpleLValue. The reader constructor and processExpression exchange the same keyed values, so a
 * variable written by one can be rebuilt by the other; the scope is not among those values.
 * setFullScopeLife relies on the scope already being set, so setScope must come first for a
 * ChangeableLocalScope to learn of the variable.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple;

import com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.ChangeableLocalScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * Temporary variable initially used by code walker to create
 * expressions more similar to language in which code is written.
 */
public class TemporaryVariable extends SimpleLValue implements IScopedVariable {

  /** Records version. */
  private static final long  serialVersionUID    = 1L;

  /**
   * Neither read nor written with the other fields; after the reader constructor it stays null
   * until setScope is called.
   */
  private VariableVisibilityScope _scope;
  private SourceLocation _sourceLocation = null;
  /**
   * Only setFullScopeLife or the reader constructor can make this true; nothing in this class sets
   * it back to false.
   */
  private boolean _hasFullScopeLife = false;
  /**
   * Kept as model ids, like the type in SimpleLValue, and resolved to models only in the getters.
   */
  private IModelId<IModelGeneralType>  _misracEssentialType;
  private IModelId<IModelGeneralType>  _misracppUnderlyingType;

  /** Records identifier. */
  private static final int _ID_TMPVAR = 10;

  private static final String _MISRA_C_ESSENTIAL_TYPE = "mcetype";
  private static final String _MISRA_CPP_UNDERLYING_TYPE = "mcpputype";

  /** Records key of source information. */
  private static final String _SRC             = "src";
  private static final String _HAS_FULL_SCOPE_LIFE = "hasFullScopeLife";

  public TemporaryVariable( ICfgReadProcessor reader ) {
    super( reader );
    // Runs after super(reader) has read the type key; these keys match the ones processExpression
    // writes.
    _misracEssentialType = reader.readModel( _MISRA_C_ESSENTIAL_TYPE );
    _misracppUnderlyingType =  reader.readModel( _MISRA_CPP_UNDERLYING_TYPE );
    _sourceLocation = reader.readSourceLocation( _SRC );
	  _hasFullScopeLife = reader.readBoolean( _HAS_FULL_SCOPE_LIFE );
  }

  public TemporaryVariable( IModelGeneralType type, VariableVisibilityScope scope,
    SourceLocation sourceLocation ) {
    super( type );
    // The MISRA ids start as ids built from a null type rather than as null fields, so the getters
    // and processExpression can call methods on them without a null check.
    _misracEssentialType = ModelIdFactory.getModelIdentifier((IModelGeneralType)  null );
    _misracppUnderlyingType = ModelIdFactory.getModelIdentifier((IModelGeneralType)  null );
    _scope = scope;
    _sourceLocation = sourceLocation;
  }

  /**
   * Gets the source information.
   *
   * @return source information
   */
  public final SourceLocation getSourceLocation() {
    return _sourceLocation;
  }

  public IModelGeneralType getMISRACEssentialType() {
    return _misracEssentialType.getModel();
  }

  public void setMISRACEssentialType(IModelGeneralType misracEssentialType) {
    _misracEssentialType = ModelIdFactory.getModelIdentifier(misracEssentialType);
  }

  public IModelGeneralType getMISRACppUnderlyingType() {
    return _misracppUnderlyingType.getModel();
  }

  public void setMISRACppUnderlyingType( IModelGeneralType misracppUnderlyingType) {
    _misracppUnderlyingType = ModelIdFactory.getModelIdentifier(misracppUnderlyingType);
  }

  /**
   * Sets the source information
   *
   * @param src source information
   */
  public final void setSourceLocation( SourceLocation src ) {
    _sourceLocation  = src;
  }

  @Override
  public String toString() {
    // Built from the identity hash, so the name can differ between runs and two objects may share
    // it.
    return "$tmp_" + System.identityHashCode( this );
  }

  @Override
  public int getId() {
    // Every temporary returns the same id, 10, so getId never tells two temporaries apart.
    return _ID_TMPVAR;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable#getScope()
   */
  @Override
  public VariableVisibilityScope getScope() {
    return _scope;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.IScopedVariable#setScope(VariableVisibilityScope)
   */
  @Override
  public void setScope(VariableVisibilityScope scope) {
    _scope = scope;
  }
  
  public void setFullScopeLife() {
	  _hasFullScopeLife = true;
	  // Only a ChangeableLocalScope is told about the variable; with any other scope, or a null
	  // scope, only the flag changes.
	  if(_scope instanceof ChangeableLocalScope) 
		  ((ChangeableLocalScope) _scope).addVariable( this );
    }

  public boolean hasFullScopeLife() {
    return _hasFullScopeLife;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.SimpleLValue#processExpression(com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor)
   */
  @Override
  public void processExpression( ICfgProcessor writer ) {
    // Writes the parent's type key first, then each key the reader constructor reads, so a new
    // field has to be added in both places.
    super.processExpression( writer );
    writer.processModelId(_misracEssentialType, _MISRA_C_ESSENTIAL_TYPE );
    writer.processModelId(_misracppUnderlyingType, _MISRA_CPP_UNDERLYING_TYPE );
    writer.processSourceLocation( _sourceLocation, _SRC );
    writer.processBoolean( _hasFullScopeLife, _HAS_FULL_SCOPE_LIFE );
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.IExpression#accept(com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor)
   */
  @Override
  public void accept( IExpressionVisitor visitor ) {
    visitor.visit( this );
  }
}

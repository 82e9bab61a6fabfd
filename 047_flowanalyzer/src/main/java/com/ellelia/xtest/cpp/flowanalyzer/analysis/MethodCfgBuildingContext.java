package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.cpp.flowanalyzer.cfg.CodeModelCfgBuilderManager;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppGeneralTypeFactory;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgDynamicInit;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgIlEntityListEntry;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgLabel;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgScope;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgStatement;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgStatementVariantBlock;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgStatementVariantDecl;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgStatementVariantVla;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgTaggedPointer;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgVariable;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_scope_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_statement_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_storage_class_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.an_il_entry_kind;
import com.ellelia.xtest.cpp.flowanalyzer.parser.ParseContext;
import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.element.NoOp;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.LValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.CatchBlockParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.ChangeableLocalScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * The building context of the graph of one function (or of the artificial function of the file
 * scope initializers).
 */
public class MethodCfgBuildingContext implements ICfgBuildingContext {

  private final CfgBuilder _builder;
  private final ParseContext _parseContext;
  private final CppSourceRangeFactory _rangeFactory;
  private final CodeModelCfgBuilderManager _codeModels;

  /**
   * The scopes entered, innermost on top. Each enterScope needs a matching leaveScope, since
   * popping an empty stack throws EmptyStackException.
   */
  private final Stack<IEdgScope> _scopes = new Stack<IEdgScope>();
  /**
   * Each parser variable record maps to one graph variable, filled on declaration or on first use.
   */
  private final Map<IEdgVariable, INamedVariable> _variables = new HashMap<IEdgVariable, INamedVariable>();
  private final Map<IEdgLabel, NoOp> _labels = new HashMap<IEdgLabel, NoOp>();
  /**
   * Temporaries are keyed by the dynamic initialization that created them; destructor calls look
   * them up here.
   */
  private final Map<IEdgDynamicInit, ILValue> _temporaries = new HashMap<IEdgDynamicInit, ILValue>();
  private final Stack<LValue> _variablesForResult = new Stack<LValue>();
  /**
   * This list is replaced, not extended, by each parseVariableDeclarations call, so it holds only
   * the last scope's declarations.
   */
  private List<IEdgVariable> _declarations = new ArrayList<IEdgVariable>();

  public MethodCfgBuildingContext( CfgBuilder builder, ParseContext parseContext, CppSourceRangeFactory rangeFactory,
                                   CodeModelCfgBuilderManager codeModels ) {
    _builder = builder;
    _parseContext = parseContext;
    _rangeFactory = rangeFactory;
    _codeModels = codeModels;
  }

  @Override
  public CfgBuilder getBuilder() {
    return _builder;
  }

  @Override
  public CppSourceRangeFactory getRangeFactory() {
    return _rangeFactory;
  }

  @Override
  public ParseContext getParseContext() {
    return _parseContext;
  }

  @Override
  public IEdgScope getScope() {
    return _scopes.isEmpty() ? null : _scopes.peek();
  }

  @Override
  public IEdgScope getOuterScope() {
    // This is the scope enclosing the current one, or null while fewer than two scopes are
    // entered.
    return _scopes.size() < 2 ? null : _scopes.get( _scopes.size() - 2 );
  }

  @Override
  public void enterScope( IEdgScope scope ) {
    _scopes.push( scope );
  }

  @Override
  public void leaveScope() {
    _scopes.pop();
  }

  /**
   * Returns the no-op the label stands for; a goto jumps to it.
   */
  public NoOp getLabelCfe( IEdgLabel label ) {
    // A label's no-op is created on its first mention, so a goto seen before the label and the
    // label itself share one element.
    NoOp noOp = _labels.get( label );
    if( noOp == null ) {
      noOp = _builder.createNoOp( null );
      _labels.put( label, noOp );
    }
    return noOp;
  }

  @Override
  public void parseVariableDeclarations( IEdgScope scope, Set<IEdgVariable> excluded, IModelElement scopeElement ) {
    Set<IEdgVariable> declaredByStatements = getVariablesDeclaredByStatements( scope );
    List<IEdgVariable> declarations = new ArrayList<IEdgVariable>();
    // The walk stops after 65536 entries even if the list does not end; any further variables are
    // ignored.
    int guard = 0;
    for( IEdgVariable variable = scope.getVariables(); variable != null && guard++ < 65536; variable = variable.getNext() ) {
      // Excluded variables, and ones already mapped by an earlier declaration or use, are skipped,
      // so no variable is created twice.
      if( ( excluded != null && excluded.contains( variable ) ) || _variables.containsKey( variable ) ) {
        continue;
      }
      // Static and extern variables get no local here; getVariable resolves them as global
      // variables on first use.
      if( !isStatic( variable ) ) {
        putVariable( variable, createVariable( variable, null, null ) );
      }
      // A variable introduced by a statement is declared where that statement stands. Only the
      // rest are returned by getVariableDeclarations.
      if( !declaredByStatements.contains( variable ) ) {
        declarations.add( variable );
      }
    }
    _declarations = declarations;
  }

  /**
   * Collects the variables the declaration statements of the block of the scope introduce; they
   * are declared where these statements stand.
   */
  private static Set<IEdgVariable> getVariablesDeclaredByStatements( IEdgScope scope ) {
    Set<IEdgVariable> result = new HashSet<IEdgVariable>();
    IEdgStatement block = scope.getAssoc_block();
    // Only a block statement is scanned; any other associated statement, or none, yields an empty
    // set.
    IEdgStatementVariantBlock blockVariant = block == null || block.getKind() != a_statement_kind_tag.stmk_block.swigValue()
                                             ? null : block.getBlock();
    // At most 1000000 statements are scanned.
    int guard = 0;
    for( IEdgStatement statement = blockVariant == null ? null : blockVariant.getStatements();
         statement != null && guard++ < 1000000; statement = statement.getNext() ) {
      int kind = statement.getKind();
      if( kind == a_statement_kind_tag.stmk_decl.swigValue() ) {
        IEdgStatementVariantDecl decl = statement.getDecl();
        // Only entities of the variable kind with a variable record are collected; other declared
        // entities are ignored.
        for( IEdgIlEntityListEntry entry = decl == null ? null : decl.getEntities(); entry != null; entry = entry.getNext() ) {
          IEdgTaggedPointer entity = entry.getEntity();
          if( entity != null && entity.getKind() == an_il_entry_kind.iek_variable.swigValue() && entity.getVariable() != null ) {
            result.add( entity.getVariable() );
          }
        }
      } else if( kind == a_statement_kind_tag.stmk_init.swigValue() ) {
        IEdgDynamicInit init = statement.getDynamic_init();
        if( init != null && init.getVariable() != null ) {
          result.add( init.getVariable() );
        }
      } else if( kind == a_statement_kind_tag.stmk_vla_decl.swigValue() ) {
        IEdgStatementVariantVla vla = statement.getVla();
        if( vla != null && vla.getVariable() != null ) {
          result.add( vla.getVariable() );
        }
      }
    }
    return result;
  }

  @Override
  public Iterable<IEdgVariable> getVariableDeclarations() {
    return _declarations;
  }

  @Override
  public INamedVariable createVariable( IEdgVariable variable, IModelGeneralType type, String sName ) {
    if( type == null ) {
      type = getVariableType( variable );
    }
    if( sName == null ) {
      sName = variable.getName() == null ? "(unnamed)" : variable.getName(); //$NON-NLS-1$
    }
    long flags = 0;
    // The const flag follows the type, while the volatile flag follows the parser record.
    if( UModelGeneralType.isConst( type ) ) {
      flags |= UFlags.CONST;
    }
    if( variable.getIs_volatile() ) {
      flags |= UFlags.VOLATILE;
    }
    if( !( _builder.getCurrentScope() instanceof ChangeableLocalScope ) ) {
      // no block is open (the outmost scope of a function holds only its parameters)
      return GlobalVariable.getGlobalVariable( type, sName, _builder.getMethod(), flags );
    }
    return _builder.createLocalVariable( type, sName, flags );
  }

  private IModelGeneralType getVariableType( IEdgVariable variable ) {
    IModelGeneralType type = CppGeneralTypeFactory.getType( variable.getType(), _parseContext );
    // A type the factory cannot map falls back to int, so a variable always gets a type.
    if( type == null ) {
      type = CppLanguage.INT_TYPE;
    }
    // A volatile variable gets the volatile form of its type as well as the VOLATILE flag in
    // createVariable.
    if( variable.getIs_volatile() ) {
      type = CppGeneralTypeFactory.getVolatileType( type );
    }
    return type;
  }

  @Override
  public void putVariable( IEdgVariable variable, INamedVariable graphVariable ) {
    _variables.put( variable, graphVariable );
  }

  private static boolean isStatic( IEdgVariable variable ) {
    byte storageClass = variable.getStorage_class();
    return storageClass == a_storage_class_tag.sc_static.swigValue() || storageClass == a_storage_class_tag.sc_extern.swigValue();
  }

  @Override
  public INamedVariable getVariable( IEdgVariable variable ) {
    INamedVariable result = _variables.get( variable );
    if( result != null ) {
      return result;
    }
    // A handler parameter resolves to the parameter of the nearest enclosing catch block scope. If
    // none is found, it is resolved like any other variable.
    if( variable.getIs_handler_param() ) {
      result = getCatchParameter( variable );
    }
    if( result == null ) {
      IEdgScope parentScope = variable.getParent_scope();
      // Variables of a block or a function prototype scope count as local.
      boolean bLocal = parentScope != null && ( parentScope.getKind() == a_scope_kind_tag.sck_block.swigValue()
                                                || parentScope.getKind() == a_scope_kind_tag.sck_func_prototype.swigValue() );
      if( bLocal && !isStatic( variable ) ) {
        // a local variable used before its scope was entered (a jump into the scope)
        result = createVariable( variable, null, null );
      } else {
        result = getGlobalVariable( variable, bLocal );
      }
    }
    // The result is cached, so every later use of the record returns the same graph variable.
    _variables.put( variable, result );
    return result;
  }

  private INamedVariable getCatchParameter( IEdgVariable variable ) {
    int guard = 0;
    // At most 1024 enclosing scopes are searched.
    for( VariableVisibilityScope scope = _builder.getCurrentScope(); scope != null && guard++ < 1024; scope = scope.getEnclosingScope() ) {
      if( scope instanceof CatchBlockParameterScope ) {
        IParameter parameter = ((CatchBlockParameterScope)scope).getParameter();
        if( parameter instanceof INamedVariable ) {
          return (INamedVariable)parameter;
        }
      }
    }
    return null;
  }

  /**
   * Global, namespace and static member variables are named with their qualified names; a static
   * local variable belongs to its function.
   */
  private INamedVariable getGlobalVariable( IEdgVariable variable, boolean bLocal ) {
    IModelGeneralType type = getVariableType( variable );
    long flags = isStatic( variable ) ? 8L : 0L;
    // A static local keeps its plain name and is scoped by the current method rather than by a
    // qualified name.
    if( bLocal ) {
      return GlobalVariable.getGlobalVariable( type, variable.getName(), _builder.getMethod(), flags );
    }
    // Other variables get the qualified name built from their parent scope and belong to no
    // method; a missing name becomes "(unnamed)".
    String sName = CppModelFileFactory.getQualifiedName( variable.getName() == null ? "(unnamed)" : variable.getName(), //$NON-NLS-1$
                                                          variable.getParent_scope(), _parseContext );
    return GlobalVariable.getGlobalVariable( type, sName, null, flags );
  }

  @Override
  public LValue getVariableForResult() {
    // Result variables nest: each push must be matched by a pop, and the innermost one is
    // returned, or null when none is pushed.
    return _variablesForResult.isEmpty() ? null : _variablesForResult.peek();
  }

  @Override
  public void pushVariableForResult( LValue variable ) {
    _variablesForResult.push( variable );
  }

  @Override
  public void popVariableForResult() {
    _variablesForResult.pop();
  }

  @Override
  public void putTemporary( IEdgDynamicInit dynamicInit, ILValue object ) {
    _temporaries.put( dynamicInit, object );
  }

  @Override
  public ILValue getTemporary( IEdgDynamicInit dynamicInit ) {
    return _temporaries.get( dynamicInit );
  }

  @Override
  public void methodCalled( IModelMethod method ) {
    // A null code model manager or a null method records nothing.
    if( _codeModels != null && method != null ) {
      _codeModels.checkAndRemember( method );
    }
  }
}

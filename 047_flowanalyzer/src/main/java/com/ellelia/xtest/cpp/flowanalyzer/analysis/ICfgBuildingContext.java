package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgDynamicInit;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgScope;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgVariable;
import com.ellelia.xtest.cpp.flowanalyzer.parser.ParseContext;
import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.LValue;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Set;

/**
 * What the parsers of statements, expressions and initializers need while the graph of one
 * function is built: the graph builder, the scopes of the IL dump being walked and the variables
 * of the graph that stand for the variables of the dump.
 */
public interface ICfgBuildingContext {

  /**
   * This is the builder of the graph of the function being parsed.
   */
  CfgBuilder getBuilder();

  CppSourceRangeFactory getRangeFactory();

  ParseContext getParseContext();

  /**
   * Returns the scope of the dump being parsed, null outside any block.
   */
  IEdgScope getScope();

  /**
   * Returns the scope enclosing the current scope.
   */
  IEdgScope getOuterScope();

  /**
   * The given scope becomes current, and the previous one becomes its outer scope.
   */
  void enterScope( IEdgScope scope );

  /**
   * This returns to the scope that was current before the matching enterScope.
   */
  void leaveScope();

  /**
   * Creates the graph variables of the variables declared in the scope; the variables no
   * declaration statement of the scope introduces become the pending declarations returned by
   * {@link #getVariableDeclarations()}.
   *
   * @param excluded variables not to create (they are created elsewhere), may be null
   * @param scopeElement element owning the scope (the function)
   */
  void parseVariableDeclarations( IEdgScope scope, Set<IEdgVariable> excluded, IModelElement scopeElement );

  /**
   * Returns the variables of the last parsed scope that are declared by no statement.
   */
  Iterable<IEdgVariable> getVariableDeclarations();

  /**
   * Creates the graph variable of a local variable of the dump in the current graph scope.
   *
   * @param type type of the graph variable, null for the type of the variable
   * @param sName name of the graph variable, null for the name of the variable
   */
  INamedVariable createVariable( IEdgVariable variable, IModelGeneralType type, String sName );

  /**
   * Binds a dump variable to a graph variable made elsewhere, as with function parameters taken
   * from the builder.
   */
  void putVariable( IEdgVariable variable, INamedVariable graphVariable );

  /**
   * Returns the graph variable of a variable of the dump: a parameter, a local, a static or global
   * variable.
   */
  INamedVariable getVariable( IEdgVariable variable );

  /**
   * Returns the variable receiving the value of the statement expression being parsed, null
   * outside statement expressions.
   */
  LValue getVariableForResult();

  /**
   * Each push must be matched by a pop. For nested statement expressions, the innermost variable
   * is the one returned.
   */
  void pushVariableForResult( LValue variable );

  void popVariableForResult();

  /**
   * Remembers the object a dynamic initialization of a temporary initialized, for its destruction.
   */
  void putTemporary( IEdgDynamicInit dynamicInit, ILValue object );

  /**
   * Returns the object that putTemporary remembered for the same dynamic initialization.
   */
  ILValue getTemporary( IEdgDynamicInit dynamicInit );

  /**
   * Tells the builder of library function graphs that the function is called.
   */
  void methodCalled( IModelMethod method );
}

package com.ellelia.xtest.flowanalysis.cfg;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.language.api.IModelMethod;

import java.io.Serializable;

/**
 * Read view of a finished method graph, with elements addressable by index.
 */
public interface IMethodCfg extends ICfg, Serializable
  {
  /**
   * Shared zero-length array, to avoid allocating one per empty result.
   */
  public final static IMethodCfg[] EMPTY = {};

  public String getLanguage();

  public int getLanguageVersion();

  /**
   * Get method associated with this CFG.
   * 
   * @return Method for which this CFG was created.
   */
  public IModelMethod getMethod();

  public MethodParameterScope getParameterScope();

  /**
   * Get all elements in this Control Flow Graph
   */
  IControlFlowElement[] getElements();

  /**
   * Get the flags of this graph.
   * 
   * @return Flags of this graph.
   */
  char getFlags();

  /**
   * Tells whether the graph was built from a code model rather than from source code.
   */
  default boolean isCodeModel() {
    return com.ellelia.xtest.flowanalysis.cfg.utils.UCfgFlags.isCodeModel( this );
  }

  String getCfgVersion();

  /**
   * Get control flow element with specified index.
   * 
   * @return Control flow element with specified index.
   */
  IControlFlowElement getCfe( int index );

  /**
   * Get control flow element index in graph.
   * 
   * @return Control flow element index in graph
   */
  int getCfeIndex( IControlFlowElement cfe );

  /**
   * Get CFG identifier allowing for unique identification of this cfg in the context
   * of the hierarchy it belongs to.
   */
  ICfgIdentifier getIdentifier();

  int getShortestDistance( IControlFlowElement controlFlowElement );

  int getComplexity();
  }

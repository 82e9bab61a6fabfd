package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.language.api.IModelMethod;

import java.io.Serializable;

/**
 * Serializable control flow graph of a single method, tagged with its language and language
 * version.
 */
public interface IMethodCfg extends ICfg, Serializable {

  /**
   * An immutable empty array.
   */
  IMethodCfg[] EMPTY = new IMethodCfg[0];

  /**
   * Returns string ID of this CFG language
   *
   * @return string ID of this CFG language
   */
  String getLanguage();

  /**
   * Returns version of this CFG language
   *
   * @return version of this CFG language
   */
  int getLanguageVersion();

  /**
   * Returns the method for this CFG
   *
   * @return the method for this CFG
   */
  IModelMethod getMethod();

  /**
   * Scope that holds the method's parameters.
   */
  MethodParameterScope getParameterScope();

  /**
   * Returns an array of all CFEs for current method
   *
   * @return array of all CFEs. Cannot be null.
   */
  IControlFlowElement[] getElements();

  /**
   * Gets the security flags for the control flow graph
   *
   * @return the security flags
   */
  public char getFlags();

  /**
   * Tells whether the graph was built from a code model rather than from source code.
   */
  default boolean isCodeModel() {
    return UCfgFlags.isCodeModel( this );
  }

  /**
   * Gets the version of CFG
   *
   * @return version of CFG
   */
  public String getCfgVersion();

  /**
   * Returns a control flow element with a specific index
   *
   * @param index of the control flow element
   *
   * @return a control flow element
   */
  IControlFlowElement getCfe(int index);

  /**
   * Gets internal index for specified control flow element.
   *
   * @param cfe control flow element
   * @return index for cfe
   */
  int getCfeIndex(IControlFlowElement cfe);

  /**
   * Identifier under which this graph can be stored in and retrieved from a session repository.
   */
  ICfgIdentifier getIdentifier();

  /**
   * Returns the shortest distance to method body's exit statement.
   * @param cfe is should be non-null control flow element
   * @return int shortest distance to method body's exit statement.
   */
  int getShortestDistance(IControlFlowElement cfe);

  /**
   * Returns the cyclomatic complexity of this method. This information is constructed while building
   * the control flow graph.
   *
   * @return The cyclomatic complexity.
   */
  int getComplexity();
}

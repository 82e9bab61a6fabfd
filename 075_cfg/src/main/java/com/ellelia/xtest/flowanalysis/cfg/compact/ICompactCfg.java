/*
 * Declares a getter-only view of a reduced control flow graph whose nodes are integer indexes and
 * whose edges are index pairs, together with method metadata and the calls, throws, constants and
 * exception blocks it records.
 */
package com.ellelia.xtest.flowanalysis.cfg.compact;

import com.ellelia.xtest.common.containers.Pair;

import java.util.Set;
import java.util.SortedSet;

/**
 * Reduced form of ControlFlowGraph. In this compact CFG nodes are referenced by their index
 * number.
 */
public interface ICompactCfg {

  public static final ICompactCfg[] EMPTY = new ICompactCfg[]{};

  /**
   * Both sentinel indexes are negative and distinct, standing for entry and exit nodes.
   */
  public static final int LEADER_NODE_INDEX = -1;

  public static final int TERMINAL_NODE_INDEX = -2;

  public String getMethodIdentifier();

  public String getVersion();

  public int getNoOfElements();

  public String getMethodUniqueId();

  public String getAbsolutePath();

  public int getStartLine();

  public SortedSet<ICompactMethodCall> getMethodCalls();

  /**
   * Each pair links two node indexes, which may be the sentinels above.
   */
  public Set<Pair<Integer, Integer>> getEdges();

  public Set<ICompactThrowStatement> getThrowStatements();

  public Set<ICompactFinalField> getFinalFields();

  public Set<ICompactConstantVariable> getDefinedConstVariables();

  public Set<String> getUsedGlobalsIds();

  public Set<ICompactExceptionBlock> getExceptionBlocks();

}

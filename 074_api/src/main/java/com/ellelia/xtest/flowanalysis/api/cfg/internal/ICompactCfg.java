/*
 * Describes a method graph in compact form: identifying strings, source location, element count,
 * sorted calls, edges as integer pairs, throws, final fields, constants, global ids and exception
 * blocks. Two negative index constants are given for leader and terminal nodes.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.common.containers.Pair;

import java.util.Set;
import java.util.SortedSet;

public interface ICompactCfg {
	
	ICompactCfg[] EMPTY = {};
	
	int LEADER_NODE_INDEX = -1;
	
	int TERMINAL_NODE_INDEX = -2;

  String getMethodIdentifier();
  
  String getVersion();
  
  int getNoOfElements();
  
  String getMethodUniqueId();
  
  String getAbsolutePath();
  
  int getStartLine();
  
  SortedSet<ICompactMethodCall> getMethodCalls();
  
  Set<Pair<Integer, Integer>> getEdges();
  
  Set<ICompactThrowStatement> getThrowStatements();
  
  Set<ICompactFinalField> getFinalFields();
  
  Set<ICompactConstantVariable> getDefinedConstVariables();
  
  Set<String> getUsedGlobalsIds();
  
  Set<ICompactExceptionBlock> getExceptionBlocks();
}

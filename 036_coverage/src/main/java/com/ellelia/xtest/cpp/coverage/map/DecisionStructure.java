/*
 * Node of a tree that describes how a decision is built; each node carries its own id, the owning
 * decision's id, kind and subKind codes, an operand array and a flag for simple condition
 * references. Trees are linked with addChild, which also sets the child's parent back-link.
 * Decision keeps the root and prints the tree through toString in its debug dump.
 */
package com.ellelia.xtest.cpp.coverage.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DecisionStructure {
   private final int _id;
   private final int _decisionId;
   private final int _kind;
   private final int _subKind;
   /**
    * Stored and returned as the same array reference passed to the constructor.
    */
   private final int[] _operands;
   private final boolean _isSimpleConditionRef;
   
   /**
    * Created lazily, so a leaf keeps null here rather than an empty list.
    */
   private List<DecisionStructure> _children = null;
   private DecisionStructure _parent = null;   
   
   public DecisionStructure(final int id, final int decisionId, final int kind, final int subKind,
      final int[] operands, final boolean isSimpleConditionRef)
   {
      _id = id;
      _decisionId = decisionId;
      _kind = kind;
      _subKind = subKind;
      _operands = operands;
      _isSimpleConditionRef = isSimpleConditionRef;
   }
   
   public int getId()
   {
      return _id;
   }
   
   public int getDecisionId() {
      return _decisionId;
   }
   
   public int getKind() {
      return _kind;
   }
   
   public int getSubKind() {
      return _subKind;
   }
   
   public int[] getOperands() {
      return _operands;
   }
   
   public boolean isSimpleConditionRef() {
      return _isSimpleConditionRef;
   }
   
   /**
    * A null child is still added to the list but gets no parent link; Decision.dumpTree skips such
    * entries.
    */
   public void addChild(DecisionStructure child) {
      if (_children == null)
         _children = new ArrayList<DecisionStructure>();
      _children.add(child);
      if (child != null)
      	child.setParent(this);
   }
   
   public List<DecisionStructure> getChildren() {
   	return _children;
   }
   
   public void setParent(DecisionStructure parent) {
   	_parent = parent;
   }
   
   public DecisionStructure getParent() {
   	return _parent;
   }
   
   @Override
   public String toString() 
   {
      return "ID: " + _id + ", decisionID: " + _decisionId + ", kind: " + _kind
         + ", subKind:" + _subKind + ", operands: " + Arrays.toString(_operands)
         + ", isSimpleCondRef:" + _isSimpleConditionRef;
   }
}

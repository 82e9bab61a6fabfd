/*
 * Filters that decide which results belong to a selected part of the flow tree.
 * ContainedFlowContextFilter keeps results whose node is a selected node or lies under one.
 * SameTestContextFilter widens each selected node to its whole test or, for nodes outside any
 * test, to its root node.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.filters.ITypedFilter;
import com.ellelia.xtest.common.ui.testassist.flow.ExecutedTest;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.testassist.flow.Suite;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

interface IResultUIFilter extends ITypedFilter<ResultUI> {
   /**
    * Filter accepts results whose node is one of the parent nodes given in
    * the constructor or a child of one of them.
    */
   class ContainedFlowContextFilter implements IResultUIFilter {
      private final FlowTreeNode[] _parentNodes;

      public ContainedFlowContextFilter(FlowTreeNode[] parentNodes) {
         _parentNodes = parentNodes;
      }

      /**
       * {@inheritDoc}
       */
      public boolean accepts(ResultUI ui) {
         // No parent nodes means no restriction, so every result is accepted.
         if (UArrays.isEmpty(_parentNodes)) {
            return true;
         }

         FlowTreeNode node = ui.getResult().getNode();
         for (FlowTreeNode parent : _parentNodes) {
            if (node.equals(parent)) {
               return true;
            } else if (node.isChildOf(parent)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Filter accepts results from the execution flow context as given by parent
    * nodes or their tests.
    */
   class SameTestContextFilter implements IResultUIFilter {
      private final Set<ExecutedTest> _tests = new HashSet<ExecutedTest>();
      private final Set<FlowTreeNode> _roots = new HashSet<FlowTreeNode>();

      /**
       * parentNodes must not be null. A node inside a test adds that test; a suite outside any
       * test adds itself as a root plus all its tests; any other node adds its root node.
       */
      public SameTestContextFilter(FlowTreeNode[] parentNodes) {
         for (FlowTreeNode node : parentNodes) {
            ExecutedTest parentTest = node.getParentTest();
            if (parentTest != null) {
               _tests.add(parentTest);
            } else if (node instanceof Suite) {
               Suite suite = (Suite)node;

               _roots.add(suite);
               for (ExecutedTest test : suite.getTests()) {
                  _tests.add(test);
               }
            } else {
               _roots.add(node.getRootNode());
            }
         }
      }

      /**
       * {@inheritDoc}
       */
      public boolean accepts(ResultUI ui) {
         if (_tests.isEmpty() && _roots.isEmpty()) {
            return true;
         }

         // For example, selecting a call inside test T accepts every result whose node has T as
         // its parent test.
         FlowTreeNode uiNode = ui.getResult().getNode();
         ExecutedTest uiTest = uiNode.getParentTest();
         for (ExecutedTest test : _tests) {
            if (test.equals(uiTest)) {
               return true;
            }
         }

         // Results not matched by their test fall back to comparing their root node with the
         // collected roots.
         FlowTreeNode uiRoot = uiNode.getRootNode();
         for (FlowTreeNode node : _roots) {
            if (node.equals(uiRoot)) {
               return true;
            }
         }

         return false;
      }
   }
}

/*
 * Base painter for an analysis result that styles flow-tree nodes only while its state is Focused,
 * except the warning icon on the result's own node, which shows in every state. In focus mode it
 * reads the result's main node and optional important nodes to pick colors, bold fonts and link
 * icons. Callers switch modes through setUIState before the tree is repainted. It supplies no main
 * image and no extra text.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.XColor;
import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.testassist.analysis.IPostRunVisitorResult;
import com.ellelia.xtest.common.ui.testassist.flow.ExecutedTest;
import com.ellelia.xtest.common.ui.testassist.flow.ExtraInfoNode;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;

public class DefaultUIPainter<R extends IPostRunVisitorResult> implements IResultUIPainter {
   protected final R _result;
   /**
    * Starts as Normal, so no focus styling appears until setUIState switches to Focused.
    */
   protected ResultUIState _state = ResultUIState.Normal;

   public DefaultUIPainter(R result) {
      _result = result;
   }

   public void setUIState(ResultUIState state) {
      _state = state;
   }

   public IXTestImage getMainImage() {
      return null;
   }

   public String getFlowExtraText(FlowTreeNode node) {
      return null;
   }

   /**
    * The order of checks matters: the main node keeps the theme color, extra-info nodes and exact
    * important matches get dark red, and ancestors or descendants of an important node keep the
    * theme color. The rest of the main node's test is mid grey and everything else is light grey.
    */
   public XColor getFlowForeground(FlowTreeNode node) {
      if (_state == ResultUIState.Focused) {
         //focus mode is on, color some nodes
         FlowTreeNode mainNode = _result.getNode();
         if (node.equals(mainNode)) {
            return null;
         } else if (node instanceof ExtraInfoNode) {
            return COLOR_IMPORTANT;
         }

         FlowTreeNode[] aImportant = _result.getImportantNodes();
         if (aImportant != null) {
            //color important nodes
            boolean isImportantChild = false;
            for (FlowTreeNode importantNode : aImportant) {
               if (node.equals(importantNode)) {
                  return COLOR_IMPORTANT;
               } else if (node.isChildOf(importantNode) || importantNode.isChildOf(node)) {
                  // An exact match later in the array still wins, because the loop only records
                  // relatives and keeps scanning.
                  isImportantChild = true;
               }
            }

            if (isImportantChild) {
               return null;
            }
         }

         ExecutedTest parentTest = mainNode.getParentTest();
         if (node.equals(parentTest) || node.isChildOf(parentTest)) {
            //color context with current test
            return new XColor(120, 120, 120);
         }

         //color other contexts
         return new XColor(220, 220, 220);
      }

      return null;
   }

   /**
    * In focus mode an important node gets only the link icon, even if it is also the result's
    * node; otherwise the result's node gets the warning icon in any state.
    */
   public String[] getFlowDecorationImageIds(FlowTreeNode node) {
      if (_state == ResultUIState.Focused) {
         //add link icons
         FlowTreeNode[] aImportant = _result.getImportantNodes();
         if (aImportant != null && UArrays.contains(aImportant, node)) {
            //only for arrays with importantNodes
            return new String[]{"decorations/link.gif"};
         }
      }

      if (node.equals(_result.getNode())) {
         return new String[]{"decorations/warn.gif"};
      }

      return null;
   }

   /**
    * Returns 1 for bold or 0 for normal, and bold is used only in focus mode.
    */
   public int getFlowFontStyle(FlowTreeNode node) {
      if (_state == ResultUIState.Focused) {
         //focus mode is on, set font for some nodes
         FlowTreeNode mainNode = _result.getNode();
         if (node.equals(mainNode)) {
            return 1;
         }

         FlowTreeNode[] aImportant = _result.getImportantNodes();
         if (aImportant != null) {
            //for nodes with importantNodes
            boolean bIsMethodCall = node instanceof MethodCall;
            for (FlowTreeNode importantNode : aImportant) {
               if (node.equals(importantNode)) {
                  //bold the important node
                  return 1;
               }

               // A method call is bolded when an important node lies beneath it, so every call
               // above an important node stands out.
               if (bIsMethodCall && importantNode.isChildOf(node)) {
                  //bold each call parent as well
                  return 1;
               }
            }
         }
      }

      return 0;
   }

   private final static XColor COLOR_IMPORTANT = new XColor(120, 0, 0);
}

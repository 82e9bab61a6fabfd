package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.XColor;
import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;

public interface IResultUIPainter {
   void setUIState(ResultUIState state);

   /**
    * Returns icon describing result
    */
   IXTestImage getMainImage();

//===== flow tree stuff =====

   /**
    * Returns ids of icons describing result in given node.
    */
   String[] getFlowDecorationImageIds(FlowTreeNode node);

   /**
    * Returns node color
    *
    * @return null for default (theme) color
    */
   XColor getFlowForeground(FlowTreeNode node);

   /**
    * Returns font style for given nodes
    *
    * @return font style, e.g. 0 for normal or 1 for bold
    */
   int getFlowFontStyle(FlowTreeNode node);

   /**
    * Returns text to be apended after node name (value in quotes)
    */
   String getFlowExtraText(FlowTreeNode node);
}

/*
 * Supplies the icons, text, tooltips, foreground colour and font style for the flow tree. The base
 * icon is chosen by node type and then decorated with overlay image IDs. These come from the
 * node's result painter or, outside ResultFocused state, from the current results: a warning
 * overlay when a result exists for the node itself, or the first child result's overlay. In
 * InstanceFocused state the foreground highlights the nodes returned by getFocusedInstanceNodes
 * and greys all others; in other states the painter decides. Tooltips list the messages of the
 * current results.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.XColor;
import com.ellelia.xtest.common.ui.IColorProvider;
import com.ellelia.xtest.common.ui.IFontDecorator;
import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.images.IXTestImage;
import com.ellelia.xtest.common.ui.testassist.AssistantCore;
import com.ellelia.xtest.common.ui.testassist.AssistantState;
import com.ellelia.xtest.common.ui.testassist.analysis.IPostRunVisitorResult;
import com.ellelia.xtest.common.ui.testassist.flow.ExecutedTest;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;
import com.ellelia.xtest.common.ui.testassist.flow.Suite;
import com.ellelia.xtest.common.ui.testassist.flow.TestRunThread;
import com.ellelia.xtest.common.ui.tree.ILabelProvider;

class TestFlowTreeLabelProvider implements ILabelProvider, IColorProvider, IFontDecorator {
  
  private final PageDataManager _dataManager;
  
  TestFlowTreeLabelProvider( PageDataManager dataManager ) { 
    _dataManager = dataManager;
  }

  ////////////////////////////////////////////////////////////////////////////////
  // public methods
  ////////////////////////////////////////////////////////////////////////////////
  
  /**
   * @see ILabelProvider#getImage(Object)
   */
  public IXTestImage getImage( Object element ) {
    if( ! (element instanceof FlowTreeNode) ) {
      return null;
    }
   
    String sImageId = null;
    String[] aDecorations = null;

    FlowTreeNode node = (FlowTreeNode)element;
    // Each node type maps to one base image; any FlowTreeNode of another type ends up with no icon
    // at all.
    if( node instanceof Suite ) { 
      sImageId = "uta/tsuite.gif"; //$NON-NLS-1$
    } 
    else if( node instanceof ExecutedTest ) { 
      sImageId = "uta/test.gif"; //$NON-NLS-1$
    }
    else if( node instanceof TestRunThread ) {
      sImageId = "test_detail_dynamic.gif"; //$NON-NLS-1$
    }
    else if( node instanceof MethodCall ) {
      MethodCall call = (MethodCall)node;
      // Only top calls get the before or after icons; nested calls, and top calls of other types,
      // fall through to coverable.gif.
      if( call.isTopCall() ) {
        MethodCall.CallType callType = call.getCallType();

        if( callType == MethodCall.CallType.Before || callType == MethodCall.CallType.BeforeClass ) {
          sImageId = "uta/before.gif"; //$NON-NLS-1$
        } 
        else if( callType == MethodCall.CallType.After || callType == MethodCall.CallType.AfterClass ) {
          sImageId = "uta/after.gif"; //$NON-NLS-1$
        }
      }
      if( sImageId == null ) {
        sImageId = "coverable.gif"; //$NON-NLS-1$
      }
    }
    
    if( sImageId == null ) {
      return null;
    }

    IResultUIPainter painter = _dataManager.getResultUIPainter( node );
    if( painter != null ) {
      aDecorations = painter.getFlowDecorationImageIds( node );
    }
    // This fallback applies only when the painter gave no overlay and the state is not
    // ResultFocused.
    if( aDecorations == null && AssistantCore.getInstance().getAssistantState() != AssistantState.ResultFocused ) {
      PageDataManager.Results results = _dataManager.getCurrentResults();
      if( results.hasForNode( node ) ) {
        aDecorations = new String[]{"decorations/warn.gif"};
      }
      else if( results.hasForChild( node ) ) {
        // The first child result's painter decorates that child's node, and the parent reuses the
        // same overlay, so a parent shows what is wrong below it.
        IPostRunVisitorResult[] childResults = results.getForChild( node, true );
        if( ! UArrays.isEmpty( childResults ) ) {
          painter = _dataManager.getResultUIPainter( childResults[0] );
          if( painter != null ) {
            aDecorations = painter.getFlowDecorationImageIds( childResults[0].getNode() );
          }
        }
        // Child results exist but none yielded overlay IDs, so a generic unknown overlay marks the
        // node.
        if( aDecorations == null ) {
          aDecorations = new String[] { "decorations/unknown.gif" };
        }
      }
    }
    if( aDecorations != null ) {
      return UCommonImageProvider.getInstance().getDecoratedImage( sImageId, aDecorations );
    }
    else {
      return UCommonImageProvider.getInstance().getImage( sImageId );
    }
  }
  
  /**
   * @see IFontDecorator#getFontStyle(Object)
   */
  public int getFontStyle( Object element ) {
    if( ! (element instanceof FlowTreeNode) ) {
      return 0;
    }
    
    // Painters affect the font only in ResultFocused state; in every other case the style is 0.
    if( AssistantCore.getInstance().getAssistantState() == AssistantState.ResultFocused ) {
      FlowTreeNode node = (FlowTreeNode)element;
      IResultUIPainter painter = _dataManager.getResultUIPainter( node );
      if( painter != null ) {
        return painter.getFlowFontStyle( node );
      }
    }
    
    return 0;
  } 
  
  /**
   * @see ILabelProvider#getText(Object)
   */
  public String getText( Object element ) {
    if( ! (element instanceof FlowTreeNode) ) {
      return null;
    }

    FlowTreeNode node = (FlowTreeNode)element;
    return node.getName();
  }


  /**
   * @see com.ellelia.xtest.common.ui.tree.ILabelProvider#getTooltip(Object)
   */
  public String getTooltip( Object element ) {
    if( ! ( element instanceof FlowTreeNode ) ) {
      return null;
    }

    FlowTreeNode node = (FlowTreeNode)element;
    IPostRunVisitorResult[] results = _dataManager.getCurrentResults().getForNode( node );
    if( UArrays.isEmpty( results ) ) {
      return null;
    }

    // A single message is returned bare, with no " - " prefix or line separator.
    if( results.length == 1 ) {
      return results[0].getMessage();
    }

    StringBuilder sb = new StringBuilder();
    for( int i = 0; i < results.length; i++ ) {
      IPostRunVisitorResult result = results[i];
      sb.append( " - " ).append( result.getMessage() ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$
      // The list stops after the fourth message only if more remain. For example, 6 results give
      // four lines plus " - and 2 more...". Exactly 4 results list all four with no summary.
      if( i + 1 >= 4 && i + 1 < results.length ) {
        sb.append( " - and " ).append( results.length - 4 ).append( " more..." ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$ //$NON-NLS-2$
        break;
      }
    }
    return sb.toString();
  }


  /**
   * @see IColorProvider#getForeground(Object)
   */
  public XColor getForeground( Object element ) {
    if( ! ( element instanceof FlowTreeNode ) ) {
      return null;
    }

    FlowTreeNode bNode = ( FlowTreeNode )element;

    // The instance-focus check comes before the painter lookup, so painters are ignored in that
    // state.
    if( AssistantCore.getInstance().getAssistantState() == AssistantState.InstanceFocused ) {
      FlowTreeNode[] aNodes = _dataManager.getFocusedInstanceNodes();
      for( FlowTreeNode aNode : aNodes ) {
        if( bNode.equals( aNode ) ) {
          return new XColor( 120, 0, 0 ); // most important nodes
        }
      }
      return new XColor( 220, 220, 220 ); // irrelevant nodes
    }

    IResultUIPainter painter = _dataManager.getResultUIPainter( bNode );
    if( painter == null ) {
      return null;
    }

    return painter.getFlowForeground( bNode );
  }


  /**
   * @see IColorProvider#getBackground(Object)
   */
  public XColor getBackground( Object element ) {
    // No background colour is ever supplied, so the tree's default is used.
    return null;
  }

}

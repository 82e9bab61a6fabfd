/*
 * Context action that opens the source location of a single selected flow tree node in a text
 * editor. isVisible follows isEnabled, which needs a FlowTreeNode that has location information.
 * For method calls and executed tests, run moves the target line up to a nearby line that names
 * the method, keeping the file and the column offsets.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.ui.actions.ParasoftSelectionAction;
import com.ellelia.xtest.common.ui.editors.text.TextEditorsUtil;
import com.ellelia.xtest.common.ui.testassist.flow.ExecutedTest;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.testassist.flow.LocationInfo;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;
import com.ellelia.xtest.common.ui.testassist.flow.MethodInfo;
import com.ellelia.xtest.resource.api.IFile;

public class TestFlowGoToAction extends ParasoftSelectionAction
{
  public TestFlowGoToAction()
  {
    setLabel( "Go To Declaration" );
  }

  @Override
  public boolean isVisible()
  {
    return isEnabled(); // hides grayed context menu items
  }

  @Override
  public boolean isEnabled()
  {
    Object selectedNode = getSingleSelection();
    if( !(selectedNode instanceof FlowTreeNode) ) {
      return false;
    }
    FlowTreeNode flowTreeNode = (FlowTreeNode)selectedNode;
    LocationInfo locationInfo = flowTreeNode.getLocation();
    if( locationInfo != null ) {
      return true;
    }
    return false;
  }

  public void run()
  {
    // Repeats isEnabled's checks because run can be called directly, as ResultUI's Go to link
    // does; a bad selection logs a warning instead of failing.
    Object selectedNode = getSingleSelection();
    if( !(selectedNode instanceof FlowTreeNode) ) {
      Logger.getLogger().warn(
        "Go to action on flow tree node failed. Null or unrecognized selection. Instance of FlowTreeNode expected." );
      return;
    }
    FlowTreeNode flowTreeNode = (FlowTreeNode)selectedNode;
    LocationInfo location = flowTreeNode.getLocation();
    if( location == null ) {
      Logger.getLogger().warn( "Go to action on flow tree node failed. Location information not available for node." );
      return;
    }
    ISourceRange sourceRange = location.getSourceRange();
    MethodInfo methodInfo = getMethodInfo( flowTreeNode );
    // Only method calls and executed tests carry method info; other nodes open their recorded
    // range unchanged.
    if( methodInfo != null ) {
      sourceRange = findMethodDeclaration( methodInfo, location.getFile(), sourceRange );
    }
    TextEditorsUtil.openLocation( location.getFile(), sourceRange );
  }

  private static MethodInfo getMethodInfo( FlowTreeNode node )
  {
    if( node instanceof MethodCall ) {
      return ((MethodCall)node).getMethodInfo();
    }
    if( node instanceof ExecutedTest ) {
      return ((ExecutedTest)node).getTestMethodInfo();
    }
    return null;
  }

  private static ISourceRange findMethodDeclaration( MethodInfo methodInfo, IFile file, ISourceRange range )
  {
    // Converts the 1-based start line into an index into readLines.
    int line = range.getStartLine() - 1;
    String[] readLines = TestableInputUtil.readLines( file, null );
    // For an unreadable or empty file, the recorded range is kept.
    if( UArrays.isEmpty( readLines ) ) {
      return range;
    }

    String name = methodInfo.getName();
    final int LINES_RANGE = 10; // number of lines searched upwards for the declaration
    // Checks the start line and up to nine lines above it; an index past the end of the file is
    // skipped, and the scan stops at the file's first line.
    for( int i = 0; i < LINES_RANGE; i++ ) {
      int prevLine = line - i;
      if( prevLine < 0 ) {
        break;
      }
      if( prevLine >= readLines.length ) {
        continue;
      }
      String sLine = readLines[prevLine];
      if( sLine.contains( name ) ) {
        return new SourceRange( prevLine + 1, range.getStartLineOffset(), prevLine + 1, range.getEndLineOffset() );
      }
    }
    // When no line in the window contains the name, the recorded range is kept.
    return range;
  }
}

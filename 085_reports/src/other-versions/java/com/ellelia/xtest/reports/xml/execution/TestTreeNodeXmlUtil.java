/*
 * Turns a test tree node into an XML element name and a set of attributes. getXmlTag maps the
 * node's numeric type to a tag. getXmlAttributes reads the node's execution and change impact
 * statistics and writes each count only when it is positive, but always writes the total. It adds
 * per-author count lists when authors are given, and a name and id for project nodes.
 * childrenHaveChangeStatus and appendAuthorsStatus are helpers for the change status and the
 * author lists.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.diagnostic.ElapseTimer;
import com.ellelia.xtest.common.collections.UCollection;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

public final class TestTreeNodeXmlUtil
{
  private TestTreeNodeXmlUtil()
  {
    // do nothing
  }

  public static String getXmlTag( TestsStructureTree.TestTreeNode node )
  {
    // node types: 1 total, 2 project, 3 test suite, 4 test, 5 test case
    switch( node.getType() ) {
      case 1: {
        return "Total";
      }
      case 2: {
        return "Project";
      }
      case 3: {
        return "TestSuite";
      }
      case 4: {
        return "Test";
      }
      case 5: {
        return "TestCase";
      }
    }
    // Any other type value is rejected with an IllegalArgumentException that carries no message.
    throw new IllegalArgumentException();
  }

  /**
   * Returns the XML attributes from the given node.
   * @param node Node to get the attributes from.
   * @param asAuthors Authors to report failure and error counts for.
   * @return The XML attributes.
   */
  public static Properties getXmlAttributes( TestsStructureTree.TestTreeNode node, String[] asAuthors )
  {
    TestStatistics execStatistics = node.getExecStatistics();
    TestStatistics changeStatistics = node.getChangeImpactStatistics();

    Properties properties = new Properties();

    int fail = execStatistics.getFailed();
    int err = execStatistics.getError();
    int succ = execStatistics.getSucceeded();
    // Totals add up the three outcome counters only; duplicates are left out.
    int total = fail + err + succ;
    int changeFail = changeStatistics.getFailed();
    int changeErr = changeStatistics.getError();
    int changeSucc = changeStatistics.getSucceeded();
    int changeTotal = changeSucc + changeFail + changeErr;

    Long executionTime = execStatistics.getExecutionTime();
    // A missing or negative time leaves the time attribute out.
    if (null != executionTime && executionTime >= 0) {
      properties.setProperty("time", ElapseTimer.getSimpleTime(executionTime.longValue(), true));
    }
    if( fail > 0 ) {
      properties.setProperty( "fail", String.valueOf( fail ) );
    }
    if( err > 0 ) {
      properties.setProperty( "err", String.valueOf( err ) );
    }
    if( succ > 0 ) {
      properties.setProperty( "pass", String.valueOf( succ ) );
    }
    if( changeSucc > 0 ) {
      properties.setProperty( "changePass", String.valueOf( changeSucc ) );
    }
    if( changeFail > 0 ) {
      properties.setProperty( "change", String.valueOf( changeFail ) );
    }
    if( changeTotal > 0 ) {
      properties.setProperty( "changeTotal", String.valueOf( changeTotal ) );
    }

    // determine change status when a single change-impacted test is under this node only
    if( changeTotal == 1 && total > 0 && !childrenHaveChangeStatus( node.getChildren() ) ) {
      // Error wins over failure, and pass is the fallback; for example changeErr 0 and changeFail
      // 1 gives fail. The attribute needs at least one executed test counted here and no direct
      // child carrying change statistics of its own.
      String status;
      if( changeErr == 1 ) {
        status = "err";
      }
      else if( changeFail == 1 ) {
        status = "fail";
      }
      else {
        status = "pass";
      }
      properties.setProperty( "changeStatus", status );
    }

    if( changeErr > 0 ) {
      properties.setProperty( "changeErr", String.valueOf( changeErr ) );
    }

    // The total is written even when it is zero, unlike the other counts.
    properties.setProperty( "total", String.valueOf( total ) );
    if( asAuthors != null && asAuthors.length > 0 ) {
      StringBuffer sbAuthorsFailed = new StringBuffer();
      StringBuffer sbChangeImpactAuthorsFailed = new StringBuffer();
      StringBuffer sbAuthorsError = new StringBuffer();
      StringBuffer sbChangeImpactAuthorsError = new StringBuffer();
      for( String asAuthor : asAuthors ) {
        // Each author adds its count and a semicolon in the order of asAuthors, so authors a and b
        // with 2 and 0 failures give 2;0;.
        appendAuthorsStatus( sbAuthorsFailed, execStatistics.getFailedForAuthor( asAuthor ) );
        appendAuthorsStatus( sbChangeImpactAuthorsFailed, changeStatistics.getFailedForAuthor( asAuthor ) );
        appendAuthorsStatus( sbAuthorsError, execStatistics.getErrorForAuthor( asAuthor ) );
        appendAuthorsStatus( sbChangeImpactAuthorsError, changeStatistics.getErrorForAuthor( asAuthor ) );
      }
      properties.setProperty( "authFail", sbAuthorsFailed.toString() );
      properties.setProperty( "authErr", sbAuthorsError.toString() );

      String sbChangeImpactAuthorsFailedString = sbChangeImpactAuthorsFailed.toString();
      // split drops the trailing empty piece, so 2;0; yields 2 and 0 and sums to 2. The change
      // lists are written only when some author has a positive count, while authFail and authErr
      // are always written.
      if( Arrays.asList( sbChangeImpactAuthorsFailedString.split( ";" ) ).stream().collect( Collectors.summingInt(
          x -> Integer.valueOf( x ) ) ).intValue() > 0 ) {
        properties.setProperty( "authChange", sbChangeImpactAuthorsFailedString );
      }

      String sbChangeImpactAuthorsErrorString = sbChangeImpactAuthorsError.toString();
      if( Arrays.asList( sbChangeImpactAuthorsErrorString.split( ";" ) ).stream().collect( Collectors.summingInt(
          x -> Integer.valueOf( x ) ) ).intValue() > 0 ) {
        properties.setProperty( "authChangeErr", sbChangeImpactAuthorsErrorString );
      }
    }
    // Only project nodes take a name and id from the node itself; the node of type 1 gets its name
    // from Messages, set afterwards.
    if( node instanceof TestsStructureTree.ProjectTestTreeNode ) {
      properties.setProperty( "name", ((TestsStructureTree.ProjectTestTreeNode)node).getName() );
      properties.setProperty( "id", ((TestsStructureTree.ProjectTestTreeNode)node).getProjectId() );
    }
    if( node.getType() == 1 ) {
      properties.setProperty( "name", Messages.PASSED_TOTAL );
    }
    return properties;
  }

  private static boolean childrenHaveChangeStatus( List<TestsStructureTree.TestTreeNode> children )
  {
    if( UCollection.isNonEmpty( children ) ) {
      // True when at least one direct child has any change impact outcome; an empty child list
      // gives false.
      if( children.stream().filter( node -> !node.getChangeImpactStatistics().isEmpty() ).count() > 0 ) {
        return true;
      }
      else {
        return false;
      }
    }
    else {
      return false;
    }
  }

  private static void appendAuthorsStatus( StringBuffer sb, int failedAuthorsCount )
  {
    // The count is written even when it is zero, so positions in the joined string line up with
    // the author array.
    sb.append( String.valueOf( failedAuthorsCount ) );
    sb.append( ";" );
  }

}

package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.diagnostic.ElapseTimer;

import java.util.Properties;

/**
 * Utility methods for conversion of <code>TestsStructureTree.TestTreeNode</code>
 * objects to a XML-compatible format.
 */
public final class TestTreeNodeXmlUtil {

  private TestTreeNodeXmlUtil() {
    // prevents instantiation
  }


  /**
   * Gets tag for passed node.
   * 
   * @param node
   *        Currently visited node.
   * @return Tag to be written for node.
   */
  public static String getXmlTag( TestsStructureTree.TestTreeNode node ) {
    // Node type codes 1 to 5 map to these tags; any other code throws IllegalArgumentException.
    switch( node.getType() ) {
      case 1:
        return "Total";
      case 2:
        return "Project";
      case 3:
        return "TestSuite";
      case 4:
        return "Test";
      case 5:
        return "TestCase";
      default:
        throw new IllegalArgumentException();
    }
  }


  /**
   * Fetches XML attributes for given test tree node.
   * 
   * @param node
   *        Test tree node.
   * @param asAuthors
   *        Authors for which statistics are gathered.
   * @return Properties map with set of XML attributes.
   */
  public static Properties getXmlAttributes( TestsStructureTree.TestTreeNode node, String[] asAuthors ) {
    TestStatistics statistics = node.getStatistics();

    Properties properties = new Properties();

    int fail = statistics.getFailed();
    int err = statistics.getError();
    int succ = statistics.getSucceeded();

    Long executionTime = statistics.getExecutionTime();
    // A missing or negative time leaves the time attribute out.
    if( executionTime != null && executionTime >= 0 ) {
      properties.setProperty( "time", ElapseTimer.getSimpleTime( executionTime, true ) );
    }

    // Zero counts are omitted, but total is always written. For example, 2 failed, 0 errors and 5
    // passed give fail=2, pass=5, total=7.
    if( fail > 0 ) {
      properties.setProperty( "fail", String.valueOf( fail ) );
    }
    if( err > 0 ) {
      properties.setProperty( "err", String.valueOf( err ) );
    }
    if( succ > 0 ) {
      properties.setProperty( "pass", String.valueOf( succ ) );
    }

    properties.setProperty( "total", String.valueOf( fail + err + succ ) );

    // Counts are positional: one per author in asAuthors order, each followed by ';'. For example,
    // authors ["a","b"] where only a failed once give authFail "1;0;".
    if( asAuthors != null && asAuthors.length > 0 ) {
      StringBuffer sbAuthorsFailed = new StringBuffer();
      for( String asAuthor : asAuthors ) {
        sbAuthorsFailed.append( String.valueOf( statistics.getFailedForAuthor( asAuthor ) ) ).append( ";" );
      }

      StringBuffer sbAuthorsError = new StringBuffer();
      for( String asAuthor : asAuthors ) {
        sbAuthorsError.append( String.valueOf( statistics.getErrorForAuthor( asAuthor ) ) ).append( ";" );
      }

      properties.setProperty( "authFail", sbAuthorsFailed.toString() );
      properties.setProperty( "authErr", sbAuthorsError.toString() );
    }

    // If node is Project we may add properties with name and id for given project
    if( node instanceof TestsStructureTree.ProjectTestTreeNode ) {
      properties.setProperty( "name",
                              ((TestsStructureTree.ProjectTestTreeNode)node).getName() );
      properties.setProperty( "id",
                              ((TestsStructureTree.ProjectTestTreeNode)node).getProjectId() );
    }

    // total root node
    if( node.getType() == 1 ) {
      // The Total node's name is replaced with the fixed passed-total message.
      properties.setProperty( "name", Messages.PASSED_TOTAL );
    }

    return properties;
  }

}

/*
 * Builds a tree of static-analysis counts and turns each of its nodes into an XML element.
 * buildTreeFragment keeps rule violations and accepted scope results whose input is not a
 * functional file, and groups them by project. For each kept result it finds or creates the
 * path-segment nodes under the project node, then a resource node keyed by location reference id.
 * Violation counts are added at the resource node and carried up to the root. The root is created
 * lazily and kept for the provider's lifetime, so repeated fragments add to one tree, which
 * buildTree returns for storeDetailsNode to serialise.
 */
package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.common.api.IFunctionalFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.filters.ITypedFilter;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.internal.xml.Messages;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.results.suppressions.SuppressionsUtil;
import com.ellelia.xtest.results.xapi.handlers.Project;
import com.ellelia.xtest.scope.api.IScopeResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provides the structure of static results data in XML format.
 */
public class StaticResultsStructureProvider extends AbstractDetailsStructureProvider {

  // /////////////////////////////////////////////////////////////////////////////
  // Variables
  // /////////////////////////////////////////////////////////////////////////////

  /**
   * Root node.
   */
  private StaticTotalDetailsNode _rootNode;
  /**
   * Holds all locations in the report.
   */
  private final ILocationsManager _locationsManager;

  // /////////////////////////////////////////////////////////////////////////////
  // Constructors
  // /////////////////////////////////////////////////////////////////////////////

  public StaticResultsStructureProvider( ILocationsManager locationsManager ) {
    _locationsManager = locationsManager;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Protected methods
  // ///////////////////////////////////////////////////////////////////////////

  @Override
  protected Element storeDetailsNode( Document doc, DetailsNode nodeToStore, String[] asAuthors ) {
    // Nodes not built by this provider produce no element.
    if( !(nodeToStore instanceof StaticDetailsNode) ) {
      return null;
    }
    StaticDetailsNode staticDetailsNode = (StaticDetailsNode)nodeToStore;
    String sTag = null;
    Map<String, Object> attrMap = new HashMap<String, Object>();
    // Every element carries the label plus the total and suppressed counts gathered through
    // increaseTotal and increaseSupp.
    attrMap.put( "name", staticDetailsNode.getLabel() );
    attrMap.put( "total", UInteger.get( staticDetailsNode.getTotal() ) );
    attrMap.put( "supp", UInteger.get( staticDetailsNode.getSupp() ) );

    if( nodeToStore instanceof StaticProjectDetailsNode ) {
      sTag = "Project";
      // A project node's data object is the Project given to its constructor, so this cast matches
      // what getProjectNode creates.
      Project project = (Project)nodeToStore.getDataObject();
      attrMap.put( "id", project.getId() );
    }
    else if( nodeToStore instanceof StaticResourceDetailsNode ) {
      sTag = "Res";
      StaticResourceDetailsNode resDetailsNode = ((StaticResourceDetailsNode)nodeToStore);
      // Only resource nodes made for a result location have an external form; path-segment nodes
      // from findParentNode emit just name and counts. locRef is the reference id held as the
      // node's data object.
      if( resDetailsNode.hasLocation() ) {
        attrMap.put( "loc", resDetailsNode.getLocation() );
        attrMap.put( "locType", "sr" );
        attrMap.put( "locRef", resDetailsNode.getLocationRef() );
      }
    }
    else if( nodeToStore instanceof StaticTotalDetailsNode ) {
      sTag = "Total";
    }
    else {
      Logger.getLogger().warn( "Unknown static details node: " + nodeToStore );
      return null;
    }
    return XMLUtil.createElement( doc, sTag, attrMap );
  }

  @Override
  protected DetailsNode buildTree() {
    // Returns the shared root, so the result includes every earlier buildTreeFragment call; with
    // none, it is an empty Total node.
    final StaticDetailsNode root = getRootNode();
    return root;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Public methods
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * Builds the tree fragment for the given children.
   * 
   * @param children The iterable collection of childern.
   */
  public void buildTreeFragment( Iterable<IResult> children ) {
    final StaticDetailsNode root = getRootNode();
    // Project is a HashMap key here, so grouping depends on its equals and hashCode; results for
    // the same project land in one list.
    Map<Project, List<IAttributedResult>> projectToResultsMap = new HashMap<Project, List<IAttributedResult>>();
    for( IResult child : children ) {
      if( isStaticTreeNode( child ) ) {
        ILocationAttributes locationAttrs = ResultLocationUtil.adoptToLocationAttributes( ((IAttributedResult)child) );
        // A result with no location attributes or no project name gets a null Project and is
        // dropped, creating no node.
        Project project = getProject( locationAttrs );
        if( project != null ) {
          if( !projectToResultsMap.containsKey( project ) ) {
            projectToResultsMap.put( project, new ArrayList<IAttributedResult>() );
          }
          projectToResultsMap.get( project ).add( ((IAttributedResult)child) );
        }
      }
    }
    // HashMap iteration order is unspecified, so newly added project children follow hash order,
    // not input order.
    for( Map.Entry<Project, List<IAttributedResult>> entry : projectToResultsMap.entrySet() ) {
      Project project = entry.getKey();
      // Reuses a project node from an earlier fragment when one matches, so counts accumulate
      // across calls.
      StaticDetailsNode projectNode = getProjectNode( root, project );
      List<IAttributedResult> results = entry.getValue();
      for( IAttributedResult attrResult : results ) {
        buildDetailsNode( projectNode, attrResult );
      }
    }
  }

  /**
   * Any rule violation is kept whatever its acceptance. A scope result is kept only when accepted
   * and its input is not a functional file; everything else returns false.
   */
  private boolean isStaticTreeNode( IResult result ) {
    if( result instanceof IRuleViolation ) {
      return true;
    }
    if( result instanceof IScopeResult && ((IScopeResult)result).isAccepted() ) {
      if( ((IScopeResult)result).getInput() instanceof IFunctionalFileTestableInput ) {
        return false;
      }
      return true;
    }
    return false;
  }

  @Override
  public String getDetailsTreeMainTag() {
    return "TestedFilesDetails";
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Private methods
  // ///////////////////////////////////////////////////////////////////////////

  private StaticDetailsNode buildDetailsNode( StaticDetailsNode rootNode, IAttributedResult result ) {
    // Returns null, counting nothing, when the result has no location or the locations manager has
    // no reference id for it.
    ILocationAttributes locAttrs = ResultLocationUtil.adoptToLocationAttributes( result );
    if( locAttrs == null ) {
      return null;
    }
    String sRefId = _locationsManager.getReferenceId( locAttrs );
    if( sRefId == null ) {
      Logger.getLogger()
            .error( "Failed to get reference id for location: " + locAttrs.storeLocation() );
      return null;
    }

    // Segment nodes are created before the resource node. The resource node is matched by
    // reference id among its parent's children, so two results at the same location share one node
    // and add to its counts.
    StaticDetailsNode parentNode = findParentNode( rootNode, result );
    StaticDetailsNode resultLocNode = findDetailsNode( parentNode, sRefId );
    if( resultLocNode == null ) {
      resultLocNode = new StaticResourceDetailsNode( parentNode, locAttrs.getName(), sRefId,
                                                     ResultLocationUtil.getExternalLocationString( result ) );
      parentNode.addChild( resultLocNode );
    }
    // Only rule violations change counts; scope results just make the resource appear with zero
    // counts. Passing true walks up to the root, so every ancestor includes each violation once.
    if( result instanceof IRuleViolation ) {
      if( SuppressionsUtil.isSuppressed( (IRuleViolation)result ) ) {
        resultLocNode.increaseSupp( true );
      }
      else {
        resultLocNode.increaseTotal( true );
      }
    }

    return resultLocNode;
  }

  /**
   * Here rootNode is the project node passed by buildDetailsNode. Inputs that are not project
   * files, or have no relative path, attach directly under it.
   */
  private static StaticDetailsNode findParentNode( StaticDetailsNode rootNode, IAttributedResult result ) {
    ITestableInput input = ResultLocationUtil.getTestableInput( result );
    if( !(input instanceof IProjectFileTestableInput) ) {
      return rootNode;
    }
    // split whole path into resource names
    String sProjectRelativePath = ((IProjectFileTestableInput)input).getProjectRelativePath();
    if( sProjectRelativePath == null ) {
      return rootNode;
    }
    // Backslashes are normalised so paths with either separator yield the same segments; for
    // example "src\a\B.java" becomes ["src","a","B.java"].
    sProjectRelativePath = sProjectRelativePath.replace( '\\', '/' );
    String[] split = sProjectRelativePath.split( "/" );
    StaticDetailsNode parentNode = rootNode;
    // The last segment is skipped because buildDetailsNode creates the resource node itself. With
    // the example, "src" then "a" are found or created; a path without separators skips the loop
    // and returns rootNode.
    for( int iSplit = 0; iSplit < split.length - 1; iSplit++ ) {
      // find parent node by path segments
      StaticDetailsNode pathSegmentNode = findDetailsNode( parentNode, split[ iSplit ] );
      if( pathSegmentNode == null ) {
        // not found so create segmented node
        pathSegmentNode = new StaticResourceDetailsNode( parentNode, split[ iSplit ] );
        parentNode.addChild( pathSegmentNode );
        parentNode = pathSegmentNode;
      }
      else {
        parentNode = pathSegmentNode;
      }
    }
    return parentNode;
  }

  /**
   * Compares the whole Project by equals against each child's data object, not just its name.
   */
  private static StaticDetailsNode findProjectDetailsNode( StaticDetailsNode parent, final Project project ) {
    return findDetailsNode( parent, new ITypedFilter<DetailsNode>() {

      @Override
      public boolean accepts( DetailsNode node ) {
        return project.equals( node.getDataObject() );
      }
    } );
  }

  private static StaticDetailsNode findDetailsNode( StaticDetailsNode parent, final String dataObject ) {
    return findDetailsNode( parent, new ITypedFilter<DetailsNode>() {

      @Override
      public boolean accepts( DetailsNode node ) {
        return dataObject.equals( getDataObjectAsString( node ) );
      }
    } );
  }

  /**
   * Linear scan returning the first match among direct children only, or null if none accepts.
   */
  private static StaticDetailsNode findDetailsNode( StaticDetailsNode parent, ITypedFilter<DetailsNode> acceptedNodeFilter ) {
    DetailsNode[] nodes = parent.getChildren();
    for( DetailsNode node : nodes ) {
      if( acceptedNodeFilter.accepts( node ) ) {
        return (StaticDetailsNode)node;
      }
    }
    return null;

  }

  /**
   * Other data object types give null, so the string filter's equals call returns false for them.
   */
  private static String getDataObjectAsString( DetailsNode node ) {
    Object dataObject = node.getDataObject();
    if( dataObject instanceof String ) {
      return (String)dataObject;
    }
    else if( dataObject instanceof Project ) {
      return ((Project)dataObject).getName();
    }
    return null;
  }

  /**
   * Lazily created on first use by buildTree or buildTreeFragment; both then work on the same
   * instance.
   */
  private StaticDetailsNode getRootNode() {
    if( _rootNode == null ) {
      _rootNode = new StaticTotalDetailsNode();

    }
    return _rootNode;
  }

  /**
   * Find-or-create, so each distinct Project gets at most one child node under parent.
   */
  private static StaticDetailsNode getProjectNode( StaticDetailsNode parent, final Project project ) {
    StaticDetailsNode node = findProjectDetailsNode( parent, project );
    if( node != null ) {
      return node;
    }
    StaticDetailsNode newNode = new StaticProjectDetailsNode( parent, project );
    parent.addChild( newNode );
    return newNode;
  }

  /**
   * Examples: name "unknown" gives Project.UNKNOWN; name "core" without an id gives
   * Project("core","core"); when an id is present it becomes the first argument. A null name
   * returns null.
   */
  private static Project getProject( ILocationAttributes locationAttrs ) {
    if( locationAttrs == null ) {
      return null;
    }
    String projectName = locationAttrs.getProjectName();
    if( projectName == null ) {
      return null;
    }
    if( "unknown".equals( projectName ) ) {
      return Project.UNKNOWN;
    }
    String projectId = locationAttrs.getProjectId();
    if( projectId == null ) {
      return new Project( projectName, projectName );
    }
    else {
      return new Project( projectId, projectName );
    }
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Inner classes
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * Static details node.
   */
  private abstract static class StaticDetailsNode extends DetailsNode {

    /**
     * Counters are per node, but increaseTotal and increaseSupp with true also add to every
     * ancestor, so a parent's value is the sum over its subtree.
     */
    private int _total = 0;
    private int _supp = 0;

    protected StaticDetailsNode(
      DetailsNode parent, String sLabel, Object data ) {
      super( parent, sLabel, data );
    }

    /**
     * @param bParent <CODE>true</CODE> if parents should also be increased.
     */
    public void increaseTotal( boolean bParent ) {
      // Recurses until a node with a null parent, which is the Total root. The cast assumes every
      // parent is a static node.
      _total++;
      if( bParent ) {
        StaticDetailsNode parent = (StaticDetailsNode)getParent();
        if( parent != null ) {
          parent.increaseTotal( bParent );
        }
      }
    }

    /**
     * @param bParent <CODE>true</CODE> if parents should also be increased.
     */
    public void increaseSupp( boolean bParent ) {
      _supp++;
      if( bParent ) {
        StaticDetailsNode parent = (StaticDetailsNode)getParent();
        if( parent != null ) {
          parent.increaseSupp( bParent );
        }
      }
    }

    public int getTotal() {
      return _total;
    }

    public int getSupp() {
      return _supp;
    }

  }

  private static class StaticProjectDetailsNode extends StaticDetailsNode {

    public StaticProjectDetailsNode(
      DetailsNode parent, Project project ) {
      super( parent, project.getName(), project );
    }
  }

  /**
   * Node corresponding to single resource in the model.
   */
  private static class StaticResourceDetailsNode extends StaticDetailsNode {

    /**
     * Null for location-less path-segment nodes; hasLocation tests exactly this.
     */
    private final String _sLocExternalForm;

    /**
     * Constructor.
     * 
     * @param parent Parent node.
     * @param sLabel Label (some human-readable string, usually file path).
     * @param sLocRef ID of the location corresponding to this node.
     * @param sLocExternalForm String form of location corresponding to
     *          this node.
     */
    public StaticResourceDetailsNode(
      DetailsNode parent, String sLabel, String sLocRef, String sLocExternalForm ) {
      // The reference id becomes the data object, which getLocationRef returns and findDetailsNode
      // matches against.
      super( parent, sLabel, sLocRef );
      _sLocExternalForm = sLocExternalForm;
    }

    /**
     * Constructor that will be used in case of location-less resource
     * nodes.
     * 
     * @param parent Parent node.
     * @param sLabel Label (some human-readable string, usually file path).
     */
    public StaticResourceDetailsNode( DetailsNode parent, String sLabel ) {
      // The label doubles as the data object, so findParentNode can find this segment node again
      // by its name.
      super( parent, sLabel, sLabel );
      _sLocExternalForm = null;
    }

    /**
     * @return <CODE>true</CODE> if the node has location in the model.
     */
    public boolean hasLocation() {
      if( _sLocExternalForm != null ) {
        return true;
      }
      return false;
    }

    /**
     * @return Location in textual format.
     */
    public String getLocation() {
      return _sLocExternalForm;
    }

    /**
     * @return Location id in textual format.
     */
    public String getLocationRef() {
      return (String)getDataObject();
    }

  }

  /**
   * Static total details node.
   */
  private static class StaticTotalDetailsNode extends StaticDetailsNode {

    StaticTotalDetailsNode() {
      // The null parent makes this the top of the tree and ends count propagation. The "#root#"
      // string is its data object.
      super( null, Messages.STATIC_DETAILS_TREE_TOTAL_NODE_LABEL, "#root#" );
    }
  }

}

/*
 * Builds and maintains a tree of coverage nodes: project and folder nodes derived from testable
 * inputs, and location nodes keyed by a location reference plus an optional coverable item id.
 * Adding static coverage info creates the location node, its item parents, and then a chain of
 * project-member nodes up to a root that is appended to the root list. Both node kinds share one
 * concurrent map keyed by CoverableKey, so repeated additions return the node already stored.
 * Readers see only visible nodes, where visibility is set on nodes created from static info and
 * otherwise derived from the children. Deletion removes a node with its subtree and prunes
 * ancestors left without children.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.IBinaryTestableInput;
import com.ellelia.xtest.common.api.ILocationDescriptor;
import com.ellelia.xtest.common.api.ILocationInfo;
import com.ellelia.xtest.common.api.IProjectTestableInput;
import com.ellelia.xtest.common.api.IRuntimeBinaryTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.locations.ILocationsReferences;
import com.ellelia.xtest.common.locations.LocationInfo;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.locations.LocationsException;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.api.ICoverable;
import com.ellelia.xtest.coverage.api.ICoverableStructureHandler;
import com.ellelia.xtest.coverage.api.ILocationCoverable;
import com.ellelia.xtest.coverage.api.ILocationCoverableData;
import com.ellelia.xtest.coverage.api.IProjectMemberCoverable;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.coverage.api.results.IItemDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CoverableStructureHandler implements ICoverableStructureHandler {

  /**
   * Converts descriptors and location infos into reference id strings, and turns stored ids back
   * into location infos for TestableInputCoverable.
   */
  private final ILocationsReferences _locationReferences;
  private final CoverableRangesComputer _rangesComputer;

  /**
   * Holds only project-member nodes whose relative path is null or empty; they are appended in
   * addProjectMemberCoverable and removed in deleteCoverable.
   */
  private List<AbstractCoverable> _rootCoverables = null;
  /**
   * Both project-member and location nodes live here, told apart by the shape of their
   * CoverableKey identifier.
   */
  private Map<CoverableKey, AbstractCoverable> _coverablesMap = null;
  /**
   * When false, computeIsVisible hides nodes whose input is an IRuntimeBinaryTestableInput.
   */
  private final boolean _verboseRuntimeData;


  public CoverableStructureHandler( ILocationsReferences locationReferences,
                                    CoverableRangesComputer rangesComputer,
                                    boolean verboseRuntimeData ) {
    _locationReferences = locationReferences;
    _rangesComputer = rangesComputer;
    _verboseRuntimeData = verboseRuntimeData;
    _coverablesMap = new ConcurrentHashMap<>();
    _rootCoverables = new ArrayList<>();
  }


  /**
   * Returns a new list on each call. A root with no explicit visibility counts as visible only if
   * some descendant is visible.
   */
  public List<ICoverable> getRootCoverables() {
    List<ICoverable> visibleRootCoverables = new ArrayList<ICoverable>();
    for( AbstractCoverable rootCoverable : _rootCoverables ) {
      if( rootCoverable.isVisible() ) {
        visibleRootCoverables.add( rootCoverable );
      }
    }
    return visibleRootCoverables;
  }


  @Override
  public List<ICoverable> getCoverableChildren( ICoverable parent ) {
    // Returns null rather than an empty list for foreign implementations; collectLocations treats
    // null as having no children.
    if( !(parent instanceof AbstractCoverable) ) return null;
    List<AbstractCoverable> coverableChildren = ((AbstractCoverable)parent).getChildren();
    if( coverableChildren == null ) return null;
    List<ICoverable> visibleCoverableChildren = new ArrayList<ICoverable>();
    for( AbstractCoverable coverable : coverableChildren ) {
      if( coverable.isVisible() ) {
        visibleCoverableChildren.add( coverable );
      }
    }
    // Null is also returned when every child is hidden, so callers never get an empty list.
    if( visibleCoverableChildren.size() == 0 ) {
      return null;
    }
    return visibleCoverableChildren;
  }


  @Override
  public ICoverable getCoverableParent( ICoverable coverable ) {
    // Unlike getCoverableChildren there is no instanceof check, so another ICoverable
    // implementation causes a ClassCastException here.
    return ((AbstractCoverable)coverable).getParent();
  }


  public ILocationCoverable getCoverable( ILocationDescriptor location ) {
    String sLocationRefId = LocationUtil.getLocationReference( _locationReferences, location );

    // The key carries no item id, so it matches only the node added with a null CoverableItem (the
    // whole location), not per-item nodes.
    CoverableKey key = new CoverableKey( null, null, sLocationRefId, null );
    AbstractCoverable coverable = _coverablesMap.get( key );
    // Hidden nodes are reported as absent, the same as missing ones.
    if( coverable == null || !coverable.isVisible() ) {
      return null;
    }
    if( !(coverable instanceof ILocationCoverable) ) {
      Logger.getLogger().error( "Instance of ILocationCoverable expected." );
      return null;
    }

    return (ILocationCoverable)coverable;
  }


  public ILocationCoverableData getCoverableData( ILocationDescriptor location ) {
    // The meter is stopped in the finally block, so timing is recorded on every return path,
    // including the early nulls.
    final PerformanceMeter meter = CoverageProfiler.getMeter( CoverableStructureHandler.class,
                                                              "getCoverableData(ILocationDescriptor)" );
    meter.start();

    try {
      ILocationCoverable coverable = getCoverable( location );
      if( coverable == null ) {
        return null;
      }

      // The reference is derived again from the descriptor because the data object needs the id
      // and ILocationCoverable does not expose it.
      String sLocationRefId = LocationUtil.getLocationReference( _locationReferences, location );
      if( sLocationRefId == null ) {
        return null;
      }

      // Ranges are recomputed on every call from the node's location info; nothing is cached here.
      Map<String, List<ISourceRange>> sourceRangesData = _rangesComputer.computeSourceRanges( coverable.getLocationInfo() );
      return new LocationCoverableData( this,
                                        coverable,
                                        sLocationRefId,
                                        sourceRangesData );
    }
    finally {
      meter.stop();
    }
  }


  public ILocationCoverable getCoverable( ICoverageInfo cvgInfo ) {
    String sLocationRef = CoverageUtil.getLocationReference( cvgInfo, _locationReferences, null );
    if( sLocationRef == null ) {
      return null;
    }
    String sCoverableItemId = null;
    // Any info that is not static is cast to IItemDynamicCoverageInfo, so a third kind of
    // ICoverageInfo would raise a ClassCastException.
    if( cvgInfo instanceof IStaticCoverageInfo ) {
      sCoverableItemId = ((IStaticCoverageInfo)cvgInfo).getCoverableItem().getId();
    }
    else {
      sCoverableItemId = ((IItemDynamicCoverageInfo)cvgInfo).getCoverableItemId();
    }
    // Unlike the descriptor lookup, this path and the string overloads below do not filter out
    // hidden nodes.
    return getCoverable( sLocationRef, sCoverableItemId );
  }


  public ILocationCoverable getCoverable( String sLocationRef ) {
    return getCoverable( sLocationRef, null );
  }


  public ILocationCoverable getCoverable( String sLocationRef, String sCoverableItemId ) {
    CoverableKey key = new CoverableKey( null, null, sLocationRef, sCoverableItemId );
    // Returns null when no node is stored under this reference and item id.
    return (ILocationCoverable)_coverablesMap.get( key );
  }


  /**
   * Registers a location node for static info and returns null, after logging, when no reference
   * can be derived.
   */
  AbstractCoverable addCoverable( IStaticCoverageInfo info ) {
    String sLocationRefId = CoverageUtil.getLocationReference( info, _locationReferences, null );
    if( sLocationRefId == null ) {
      Logger.getLogger().error( "Invalid data received - can not get coverable" );
      return null;
    }
    ITestableInput input = info.getInput();

    CoverableItem item = info.getCoverableItem();
    // This may return a node created earlier; its visibility is then overwritten by the latest
    // info.
    AbstractCoverable abstractCoverable = addCoverable( input, sLocationRefId, item );
    abstractCoverable.setVisible( computeIsVisible( info ) );
    return abstractCoverable;
  }

  boolean isVerboseRuntimeData(){
    return _verboseRuntimeData;
  }

  /**
   * Example: a runtime binary input with affectsMetrics true and verbose data off gives false; the
   * same input with verbose data on gives true.
   */
  private boolean computeIsVisible( IStaticCoverageInfo info ) {
    if( !info.affectsMetrics() ) {
      return false;
    }
    if( !_verboseRuntimeData ) {
      if( info.getInput() instanceof IRuntimeBinaryTestableInput ){
        return false;
      }
    }
    return true;
  }

  /**
   * Recurses up the item's parent chain before creating the node. For item C whose parent is B
   * whose parent is null, the calls go C, B, then null; the null-item node becomes the location
   * node under the project members, B hangs below it and C below B. The early return on an
   * existing key means each node is created only once.
   */
  AbstractCoverable addCoverable( ITestableInput input, String sLocationRefId, CoverableItem item ) {
    CoverableKey key = new CoverableKey( null, null, sLocationRefId, (item != null) ? item.getId() : null );
    AbstractCoverable coverable = _coverablesMap.get( key );
    if( coverable != null ) {
      return coverable;
    }
    ICoverable parentCoverable = null;
    if( item != null ) {
      parentCoverable = addCoverable( input, sLocationRefId, item.getParent() );
    }
    else {
      parentCoverable = addProjectMemberCoverables( input );
    }
    // Every level of the item chain gets the input's name as its location name.
    coverable = new TestableInputCoverable( parentCoverable,
                                            sLocationRefId,
                                            input.getName(),
                                            item );
    ((AbstractCoverable)parentCoverable).addChild( coverable );
    _coverablesMap.put( key, coverable );
    return coverable;
  }


  void clear() {
    _coverablesMap.clear();
    _rootCoverables.clear();
  }


  void deleteCoverables( List<ICoverable> coverables ) {
    for( ICoverable coverable : coverables ) {
      deleteCoverable( coverable );
    }
  }


  /**
   * The map key is rebuilt from the node's fields, because entries are stored under string
   * identifiers, not under the node objects.
   */
  void deleteCoverable( ICoverable coverable ) {
    CoverableKey key = null;

    if( coverable instanceof ProjectMemberCoverable ) {
      ProjectMemberCoverable projMemberCoverable = (ProjectMemberCoverable)coverable;
      // This matches the key form used by addProjectMemberCoverable: project id and relative path
      // only.
      key = new CoverableKey( projMemberCoverable.getProjectId(),
                              projMemberCoverable.getProjectRelativePath(),
                              null,
                              null );
    }
    else if( coverable instanceof TestableInputCoverable ) {
      TestableInputCoverable testInputCoverable = (TestableInputCoverable)coverable;

      String sCoverableItemId = null;
      final CoverableItem item = testInputCoverable.getItem();
      if( item != null ) {
        sCoverableItemId = item.getId();
      }
      key = new CoverableKey( null,
                              null,
                              testInputCoverable.getLocationReference(),
                              sCoverableItemId );
    }
    else {
      // Any other ICoverable type is ignored.
      return;
    }

    AbstractCoverable removed = _coverablesMap.remove( key );

    // Stopping when nothing was removed ends the recursion when a parent is reached again after it
    // has already been deleted through its own subtree walk.
    if( removed == null ) return;

    List<AbstractCoverable> removedChildren = removed.getChildren();
    if( removedChildren != null ) {
      // A copy is iterated because each recursive call removes the child from this same list at
      // the parent step below, which would otherwise break the iteration.
      for( AbstractCoverable child : new ArrayList<AbstractCoverable>( removedChildren ) ) {
        deleteCoverable( child );
      }
    }

    AbstractCoverable parent = (AbstractCoverable)removed.getParent();
    if( parent == null ) {
      _rootCoverables.remove( removed );
    }
    else {
      List<AbstractCoverable> children = parent.getChildren();
      if( children != null ) {
        children.remove( removed );
      }
      // Empty ancestors are pruned upward. Example: deleting the only location node under folder
      // a/b removes the node for a/b, then a if it is now empty, and finally the project root from
      // the root list.
      if( children == null || children.size() == 0 ) {
        deleteCoverable( parent );
      }
    }
  }

  /**
   * Get all the testable inputs registered for this handler.
   * @return created testable inputs
   */
  public List<ITestableInput> getTestables() {
    // Only locations reachable through visible roots and visible children are included.
    Collection<ILocationInfo> locations = getLocations();
    List<ITestableInput> inputs = new ArrayList<ITestableInput>();
    for( ILocationInfo loc : locations ) {
      try {
        // A location that cannot be turned into an input is logged and skipped, and the loop
        // continues with the rest.
        ITestableInput input = LocationUtil.createTestableInput( loc );
        if( loc instanceof LocationInfo ) {
          if( input instanceof IAttributedTestableInput ) {
            String sLocRef = ((LocationInfo)loc).getLocRefId();
            // The reference attribute is added only for LocationInfo instances whose reference is
            // non-empty and whose input accepts attributes.
            if( UString.isNonEmpty( sLocRef ) ) {
              ((IAttributedTestableInput)input).addAttribute( "cvgLocRef", sLocRef );
            }
          }
        }
        inputs.add( input );
      }
      catch( LocationsException le ) {
        Logger.getLogger().error( le );
      }
    }
    return inputs;
  }


  /**
   * Retrieve all the location informations for this handler.
   */
  public Collection<ILocationInfo> getLocations() {
    // The set drops duplicate locations according to ILocationInfo equality.
    Set<ILocationInfo> locations = new HashSet<ILocationInfo>();
    collectLocations( this, getRootCoverables(), locations );
    return locations;
  }


  private static void collectLocations( ICoverableStructureHandler handler,
                                        List<ICoverable> rootCoverables,
                                        Set<ILocationInfo> locations ) {
    // Null means a node has no visible children, which ends this branch.
    if( rootCoverables == null ) {
      return;
    }
    for( ICoverable cvg : rootCoverables ) {
      // Location nodes are collected without descending into their item children; only
      // project-member nodes are walked further.
      if( cvg instanceof ILocationCoverable ) {
        ILocationInfo loc = ((ILocationCoverable)cvg).getLocationInfo();
        locations.add( loc );
      }
      else {
        collectLocations( handler, handler.getCoverableChildren( cvg ), locations );
      }
    }
  }


  /**
   * Returns null, after logging, when the node has no location info.
   */
  String getLocationRefId( ILocationCoverable coverable ) {
    ILocationInfo locationInfo = coverable.getLocationInfo();
    if( locationInfo == null ) {
      Logger.getLogger().error( "Location info for ILocationCoverable not found." );
      return null;
    }
    return LocationUtil.getLocationReference( _locationReferences, locationInfo );
  }


  /**
   * A depth-first search over all descendants, hidden ones included, that returns the first match
   * in child order. The item id must be non-null because equals is called on it, and every child
   * is assumed to be a location node, as addCoverable builds them.
   */
  ILocationCoverable findChildCoverable( ILocationCoverable coverable, String sCoverableItemId ) {
    List<AbstractCoverable> coverableChildren = ((AbstractCoverable)coverable).getChildren();
    if( coverableChildren == null ) {
      return null;
    }
    for( AbstractCoverable coverableChild : coverableChildren ) {
      CoverableItem item = ((ILocationCoverable)coverableChild).getItem();
      if( item != null ) {
        if( sCoverableItemId.equals( item.getId() ) ) {
          return (ILocationCoverable)coverableChild;
        }
      }
      ILocationCoverable result = findChildCoverable( (ILocationCoverable)coverableChild,
                                                      sCoverableItemId );
      if( result != null ) {
        return result;
      }
    }
    return null;
  }


  /**
   * Chooses the project id, name and folder path for each input kind; inputs of any other kind all
   * go under a single root whose id and name are both "unknown".
   */
  private ICoverable addProjectMemberCoverables( ITestableInput input ) {
    ICoverable coverable = null;
    if( input instanceof IProjectTestableInput ) {
      IProjectTestableInput projectInput = (IProjectTestableInput)input;
      // The parent of the input's own relative path is used, so the input file itself is not made
      // a folder node; "src/a/B.java" gives folder "src/a".
      coverable = addProjectMemberCoverable( projectInput.getProjectId(),
                                             projectInput.getProjectName(),
                                             getParentPath( projectInput.getProjectRelativePath() ) );
    }
    else if( input instanceof IRuntimeBinaryTestableInput ){
      IRuntimeBinaryTestableInput runtimeBinaryInput = (IRuntimeBinaryTestableInput)input;
      final String symbolId = runtimeBinaryInput.getSymbolId();
      // For symbol-based inputs the container name serves as both project id and project name.
      String projectName = getProjectNameFromSymbolId( symbolId, "<runtime>" );
      coverable = addProjectMemberCoverable( projectName,
                                             projectName,
                                             getParentPathFromSymbolId( symbolId ) );
    }
    else if( input instanceof IBinaryTestableInput ){
      IBinaryTestableInput binaryInput = (IBinaryTestableInput)input;
      final String symbolId = binaryInput.getSymbolId();
      String projectName = getProjectNameFromSymbolId( symbolId, "<binaries>" );
      coverable = addProjectMemberCoverable( projectName,
                                             projectName,
                                             getParentPathFromSymbolId( symbolId ) );
    }
    else {
      coverable = addProjectMemberCoverable( "unknown", "unknown", null );
    }
    return coverable;
  }

  /**
   * Example: "lib/com.x.Y" gives "lib", while "/com.x" (separator at index 0), "com.x" (no
   * separator) and a blank prefix give the default name. The symbol id must be non-null here.
   */
  private String getProjectNameFromSymbolId( String symbolId,
                                             String defaultName ) {
    int containerSeparatorIdx = symbolId.indexOf( "/" );
    if( containerSeparatorIdx <= 0 ){
      return defaultName;
    }
    String containerName = symbolId.substring( 0, containerSeparatorIdx );
    if( UString.isEmpty( containerName.trim() ) ){
      return defaultName;
    }
    return containerName.trim();
  }

  /**
   * Example: "lib/com.x.Y" strips "lib/", turns "com.x.Y" into "com/x/Y" and returns "com/x". A
   * symbol path with no dot returns null, so the input hangs directly under the project root.
   */
  private static String getParentPathFromSymbolId( String symbolId ) {
    if( symbolId == null ){
      return null;
    }
    int containerSeparatorIdx = symbolId.indexOf( "/" );
    String symbolPath = containerSeparatorIdx < 0 ? symbolId : symbolId.substring( containerSeparatorIdx + 1 );
    if( symbolPath.indexOf( "." ) == -1 ){
      return null;
    }
    String path = symbolPath.replace( ".", "/" );
    return getParentPath( path );
  }


  /**
   * Creates missing ancestors first. For ("p", "a/b") it creates "a", whose parent path is null,
   * so the call for null creates the root; "a" then hangs under the root and "a/b" under "a".
   */
  private ICoverable addProjectMemberCoverable( String sProjectId,
                                                String sProjectName,
                                                String sRelativePath ) {
    CoverableKey key = new CoverableKey( sProjectId, sRelativePath, null, null );
    AbstractCoverable coverable = _coverablesMap.get( key );
    if( coverable != null ) {
      return coverable;
    }
    boolean bRoot = false;
    ICoverable parentCoverable = null;
    // A null or empty path marks a project root, which has no parent and goes into the root list.
    if( sRelativePath != null && sRelativePath.length() > 0 ) {
      parentCoverable = addProjectMemberCoverable( sProjectId, sProjectName, getParentPath( sRelativePath ) );
    }
    else {
      bRoot = true;
    }
    coverable = new ProjectMemberCoverable( parentCoverable, sProjectId, sProjectName, sRelativePath );

    if( parentCoverable != null ) {
      ((AbstractCoverable)parentCoverable).addChild( coverable );
    }
    if( bRoot ) {
      _rootCoverables.add( coverable );
    }
    _coverablesMap.put( key, coverable );
    return coverable;
  }


  /**
   * Returns null when there is no slash, including for null input; "a/b/c" gives "a/b".
   */
  private static String getParentPath( String sPath ) {
    String sParentPath = null;
    int idx = (sPath != null) ? sPath.lastIndexOf( "/" ) : -1;
    if( idx >= 0 ) {
      sParentPath = sPath.substring( 0, idx );
    }
    return sParentPath;
  }
  ///////////////////////////////////////////////////////////////////////////////////
  // INNER TYPES
  ///////////////////////////////////////////////////////////////////////////////////

  // key of the coverable - if project ID is given it uses the combination of
  // project ID and relative path, otherwise location id and coverable item id
  private static final class CoverableKey {

    /**
     * Equality and hashing rely only on this string.
     */
    private String _sIdentifier = null;


    /**
     * When a project id is present, only the project id and path are used and the location parts
     * are ignored. Example: (null, null, "L1", "7") gives "L1#7#" and ("p", "a/b", …) gives
     * "p#a/b#".
     */
    private CoverableKey( String sProjectId,
                          String sProjectRelativePath,
                          String sLocationRefId,
                          String sCoverableItemId ) {
      if( sProjectId == null ) {
        _sIdentifier = createKey( null, null, sLocationRefId, sCoverableItemId );
      }
      else {
        _sIdentifier = createKey( sProjectId, sProjectRelativePath, null, null );
      }
    }


    /**
     * Each non-null part is followed by '#' and null parts are skipped, so ("L1", null item) gives
     * "L1#".
     */
    private static String createKey( String sProjectId,
                                     String sProjectRelativePath,
                                     String sLocationRefId,
                                     String sCoverableItemId ) {
      StringBuilder sb = new StringBuilder();
      if( sProjectId != null ) {
        sb.append( sProjectId ).append( "#" );
      }
      if( sProjectRelativePath != null ) {
        sb.append( sProjectRelativePath ).append( "#" );
      }
      if( sLocationRefId != null ) {
        sb.append( sLocationRefId ).append( "#" );
      }
      if( sCoverableItemId != null ) {
        sb.append( sCoverableItemId ).append( "#" );
      }
      return sb.toString();
    }


    @Override
    public int hashCode() {
      return _sIdentifier.hashCode();
    }


    @Override
    public boolean equals( Object obj ) {
      if( !(obj instanceof CoverableKey) ) return false;
      return UObject.equals( _sIdentifier, ((CoverableKey)obj)._sIdentifier );
    }
  }


  public static class AbstractCoverable implements ICoverable {

    private ICoverable _parent = null;
    /**
     * Stays null until the first addChild. getChildren returns this live list, which
     * deleteCoverable changes directly.
     */
    private List<AbstractCoverable> _children = null;

    /**
     * Null means visibility is derived from the children rather than set explicitly.
     */
    private Boolean _visible = null;


    public AbstractCoverable( ICoverable parent ) {
      _parent = parent;
    }


    public ICoverable getParent() {
      return _parent;
    }


    public List<AbstractCoverable> getChildren() {
      return _children;
    }


    public synchronized void addChild( AbstractCoverable child ) {
      if( _children == null ) {
        _children = new ArrayList<AbstractCoverable>();
      }
      _children.add( child );
    }


    /**
     * An explicit value wins even when children are visible. Otherwise the call recurses: an unset
     * project node with one hidden and one visible child returns true, and a childless unset node
     * returns false.
     */
    public boolean isVisible() {
      if( _visible != null ) return _visible.booleanValue();
      if( _children != null ) {
        for( AbstractCoverable child : _children ) {
          if( child.isVisible() ) return true;
        }
      }
      return false;
    }


    void setVisible( boolean bVisible ) {
      _visible = bVisible;
    }
  }


  private static class ProjectMemberCoverable extends AbstractCoverable implements IProjectMemberCoverable {

    private final String _sProjectId;
    private final String _sProjectName;
    private final String _sRelativePath;


    public ProjectMemberCoverable( ICoverable parent,
                                   String sProjectId,
                                   String sProjectName,
                                   String sRelativePath ) {
      super( parent );
      _sProjectId = sProjectId;
      _sProjectName = sProjectName;
      _sRelativePath = sRelativePath;
    }


    public String getProjectId() {
      return _sProjectId;
    }


    @Override
    public String getProjectName() {
      return _sProjectName;
    }


    @Override
    public String getProjectRelativePath() {
      return _sRelativePath;
    }


    @Override
    public int hashCode() {
      // The hash mixes the same three fields that equals compares, weighted by 31 and 11.
      return 31 * ((_sProjectId != null) ? _sProjectId.hashCode() : 0)
           + 11 * (_sProjectName != null ? _sProjectName.hashCode() : 0)
           + ((_sRelativePath != null) ? _sRelativePath.hashCode() : 0);
    }


    @Override
    public boolean equals( Object obj ) {
      if( !(obj instanceof ProjectMemberCoverable) ) return false;
      ProjectMemberCoverable cvg = (ProjectMemberCoverable)obj;
      if( !UObject.equals( _sProjectId, cvg._sProjectId ) ) return false;
      if( !UObject.equals( _sProjectName, cvg._sProjectName ) ) return false;
      if( !UObject.equals( _sRelativePath, cvg._sRelativePath ) ) return false;
      return true;
    }
  }

  /**
   * It is an inner class so that getLocationInfo can reach the handler's location references.
   */
  class TestableInputCoverable extends AbstractCoverable implements ILocationCoverable {

    private final String _sLocRef;
    private final String _sLocationName;
    private final CoverableItem _item;


    public TestableInputCoverable( ICoverable parent,
                                   String sLocRef,
                                   String sLocationName,
                                   CoverableItem item ) {
      super( parent );
      _sLocRef = sLocRef;
      _sLocationName = sLocationName;
      _item = item;
    }


    @Override
    public ILocationInfo getLocationInfo() {
      // A new location info is built from the stored reference on each call.
      return LocationUtil.createLocationInfo( _locationReferences, _sLocRef );
    }


    @Override
    public String getLocationName() {
      return _sLocationName;
    }


    @Override
    public CoverableItem getItem() {
      return _item;
    }


    @Override
    public int hashCode() {
      // The hash mixes the same three fields that equals compares.
      return 31 * ((_sLocRef != null) ? _sLocRef.hashCode() : 0)
           + 11 * (_sLocationName != null ? _sLocationName.hashCode() : 0)
           + ((_item != null) ? _item.hashCode() : 0);
    }


    @Override
    public boolean equals( Object obj ) {
      if( !(obj instanceof TestableInputCoverable) ) return false;
      TestableInputCoverable cvg = (TestableInputCoverable)obj;
      if( !UObject.equals( _sLocationName, cvg._sLocationName ) ) return false;
      if( !UObject.equals( _sLocRef, cvg._sLocRef ) ) return false;
      if( !UObject.equals( _item, cvg._item ) ) return false;
      return true;
    }


    /**
     * deleteCoverable uses this to rebuild the node's map key.
     */
    String getLocationReference() {
      return _sLocRef;
    }
  }
}

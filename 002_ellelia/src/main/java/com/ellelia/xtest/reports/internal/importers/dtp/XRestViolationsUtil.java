/*
 * Turns violation and failure records from DTP REST JSON into ResultLocation objects that point at
 * local files. Each entry point first builds a ResourceInfo from the JSON: path, file hashes,
 * optional module (project) data, source range and branch. getViolLocation and getResultLocation
 * then choose between two paths. Records with a module id go through getLocationFromProjData,
 * which builds a project-file input and can filter by ViolationProjectsInfo. Loose files go
 * through matchLocation, but only when no project filter is given. Both paths hand the candidate
 * input, hashes and branch to the ITestableInputLocationMatcher, which decides whether a local
 * file matches.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.common.locations.ITestableInputLocationMatcher;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.locations.LocationsException;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.api.importer.IImportPreferences;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTP REST import utilities.
 */
public final class XRestViolationsUtil {
  
  /**
   * The class only holds static helpers, so the private constructor stops instances from being
   * created.
   */
  private XRestViolationsUtil() {
    super();
  }
  
  /**
   * Same as the three-argument form with bRequired true, so a missing attribute is logged as a
   * warning.
   */
  public static String getAttr( JSONObject object, String sAttrName ) {
    return getAttr(object,  sAttrName,  true);
  }
  
  /**
   * Returns null in three cases: the object is null, the attribute is absent, or getString throws.
   * A warning is logged when getString throws, and for absence or a null object only when
   * bRequired is set.
   */
  public static String getAttr( JSONObject object, String sAttrName,  boolean bRequired ) {
    if( object != null && object.has( sAttrName ) ) {
      try {
        return object.getString( sAttrName );
      }
      catch( JSONException ex ) {
        // The JSONException is logged and swallowed, so callers only see null and must handle it
        // themselves.
        Logger.getLogger().warn("Cannot get attribute from JSONObject: " + sAttrName);
      }
    } 
    else {
      // Optional attributes such as branch or scPath pass false here, so their normal absence
      // stays out of the log.
      if (bRequired) {
        Logger.getLogger().warn("Cannot get attribute from JSONObject: " + sAttrName);  
      }
    }
    return null;
  }
  
  /**
   * Reads the hash of the nested "resource" object. A missing resource makes getJSONObject throw,
   * which is rethrown as ReportException, so this never returns for a record without a resource.
   */
  public static Integer getResourceFileHash( JSONObject resourceOwnerObj ) throws ReportException {
    JSONObject resourceObj = null;
    try {
      resourceObj = resourceOwnerObj.getJSONObject( RESOURCE_ATTR );
    }
    catch( JSONException jsone ) {
      throw new ReportException( jsone );
    }
    if( resourceObj == null ) {
      throw new ReportException( "Resource attribute not found" );
    }
    // The hash itself may still be null if it is missing or not numeric.
    return getFileHash( resourceObj, HASH_ATTR );
  }
  
  /**
   * Duplicate-code path elements always pass true as the last flag, which ends up as the final
   * argument of the matcher call.
   */
  public static ResultLocation getDupCodePathElemLocation( JSONObject pathElemObj, 
                                                            ViolationProjectsInfo projects, 
                                                           ITestableInputLocationMatcher locationMatcher )
                                                                                        throws ReportException 
  {
    return getResultLocation( pathElemObj, projects, locationMatcher, true );
  }
  
  public static ResultLocation getFailureLocation( JSONObject failureLocObj, 
                                                    ViolationProjectsInfo projects, 
                                                   ITestableInputLocationMatcher locationMatcher,
                                                   boolean bPathElement )
                                                                                     throws ReportException 
  {
    return getResultLocation( failureLocObj, projects, locationMatcher, bPathElement);
  }
  
  /**
   * Handles objects that carry "resource" and an optional "region". A module id sends the record
   * down the project path. Without one, a non-null projects filter drops the record. Otherwise the
   * file comes from scPath, or failing that from uri.
   */
  public static ResultLocation getResultLocation( JSONObject locationObj, 
                                                   ViolationProjectsInfo projects, 
                                                   ITestableInputLocationMatcher locationMatcher,
                                                   boolean bPathElement )
                                                                                            throws ReportException 
  {
    JSONObject resourceObj = null;
    JSONObject srcRangeObj = null;
    try {
      resourceObj = locationObj.getJSONObject( RESOURCE_ATTR );
      if( locationObj.has( REGION_ATTR ) ) {
        srcRangeObj = locationObj.getJSONObject( REGION_ATTR );
      }
    }
    catch( JSONException jsone ) {
      throw new ReportException( jsone );
    }
    if( resourceObj == null ) {
      throw new ReportException( "Resource attribute not found" );
    }
    ResourceInfo resInfo = createResourceInfo(resourceObj, srcRangeObj, HASH_ATTR);
    List<Integer> fileHashes = resInfo._hashes;
    if (!UString.isEmptyTrimmed(resInfo._moduleId)) {
      return getLocationFromProjData(resInfo, fileHashes, projects, locationMatcher, bPathElement);
    } else if (projects != null) {
      return null; // do not import loose files when filtering by project
    }
    //get SCC path of this path element
    String sSCPath = getAttr(resourceObj, SC_PATH_ATTR, false);
    File inputFile = null;
    if (!UString.isEmptyTrimmed(sSCPath)) {
      inputFile = new File(sSCPath);
    } else {
      // The uri is required here, so a missing one is both logged by getAttr and turned into a
      // ReportException just below.
      String sUri = getAttr( resourceObj, "uri");
      try {
        if (sUri == null) {
          throw new ReportException("Uri attribute not found");
        }
        // The host part is removed before File(URI) is called, because that constructor only
        // accepts a file URI with no authority.
        URI uri = LocationUtil.removeHost(new URI(sUri));
        inputFile = new File( uri );
      } catch (URISyntaxException e) {
        throw new ReportException(e);
      }
    }

    return matchLocation(resInfo, inputFile, fileHashes, locationMatcher, bPathElement);
  }
  
  public static ResultLocation getStaticViolLocation(JSONObject violObj, ViolationProjectsInfo projects, 
                                                     ITestableInputLocationMatcher locationMatcher,
                                                     boolean bAcceptModified) throws ReportException{
    // Static violations keep the location, hash (under "fileHash"), project data and range all on
    // the violation object itself, so the same object serves as both resource and range source.
    ResourceInfo resInfo = createResourceInfo(violObj, violObj, FILE_HASH_ATTR);
    return getViolLocation(resInfo, projects, locationMatcher, bAcceptModified);
  }
  
  /**
   * A non-null hashes list overrides the hash stored in the JSON. This allows several candidate
   * hashes to be tried for one file.
   */
  public static ResultLocation getReviewViolLocation(JSONObject violObj, List<Integer> hashes, ViolationProjectsInfo projects, 
                                                      ITestableInputLocationMatcher locationMatcher,
                                                      boolean bAcceptModified)
                                                                                            throws ReportException {
    ResourceInfo resInfo = createReviewResourceInfo(violObj, hashes);
    return getViolLocation(resInfo, projects, locationMatcher, bAcceptModified);
  }
  
  /**
   * Flattened view of one JSON resource shared by every location path. When _moduleId is empty,
   * the three other module fields stay null, which marks a loose file. _hashes may hold null
   * entries when no hash could be read.
   */
  public static class ResourceInfo {
    String _path;
    List<Integer> _hashes;
    String _moduleId; 
    String _moduleName;
    String _modulePath;
    String _moduleResPath;
    ISourceRange _sourceRange;
    String _branch;
    
    ResourceInfo(String path, List<Integer> hashes, String moduleId, String moduleName, String modulePath, String moduleResPath, ISourceRange sourceRange, String branch) {
      _path = path;
      _hashes = hashes;
      _moduleId = moduleId;
      _moduleName = moduleName;
      _modulePath = modulePath;
      _moduleResPath = moduleResPath;
      _sourceRange = sourceRange;
      _branch = branch;
    }
  } 
  
  /**
   * A missing or unparsable hash still yields a one-element list containing null, never an empty
   * list. Module name, path and resource path are required only once a projectId is present.
   */
  public static ResourceInfo createResourceInfo(JSONObject resourceObj, JSONObject srcRangeObj, String sHashAttrName) {
    String path = getAttr(resourceObj, LOCATION_ATTR, false);
    Integer hash = getFileHash(resourceObj, sHashAttrName);

    //get common project properties
    String moduleId = getAttr( resourceObj, PROJECT_ID_ATTR, false);
    String moduleName = null;
    String modulePath = null;
    String moduleResourcePath = null;
    // The three module attributes are read with required true, so a record with a projectId but
    // incomplete module data logs warnings here. getLocationFromProjData later rejects it.
    if (!UString.isEmptyTrimmed(moduleId)) {
      moduleName = getAttr( resourceObj, PROJECT_NAME_ATTR);
      modulePath = getAttr( resourceObj, PROJECT_PATH_ATTR);
      moduleResourcePath = getAttr( resourceObj, PROJECT_RESOURCE_PATH_ATTR);
    } //null values for all project properties indicate: loose file
    
    //get the branch attribute
    String branch = getBranch(resourceObj);
    
    //get source range
    ISourceRange sourceRange = 
      srcRangeObj != null ? getSourceRange( srcRangeObj ) : UNKNOWN_SOURCE_RANGE;
    // Collections.singletonList gives an immutable list, so _hashes must not be modified later.
    return new ResourceInfo(path, Collections.singletonList(hash), moduleId, moduleName, modulePath, moduleResourcePath, sourceRange, branch);
  }
  
  /**
   * Review records nest their data as context.resource, context.resource.module and
   * context.resourceRegion. The module and the region are optional because they are read with
   * optJSONObject.
   */
  private static ResourceInfo createReviewResourceInfo( JSONObject violObj, List<Integer> hashes )
                                                                                              throws ReportException {
    JSONObject resourceObj = null;
    JSONObject moduleObj = null;
    JSONObject srcRangeObj = null;
    try {
      JSONObject contextObj = violObj.getJSONObject( CONTEXT_ATTR );
      if( contextObj == null ) {
        throw new ReportException( "Context attribute not found" );
      }
      resourceObj = contextObj.getJSONObject( RESOURCE_ATTR );
      if( resourceObj == null ) {
        throw new ReportException( "Resource attribute not found" );
      }
      moduleObj = resourceObj.optJSONObject( MODULE_ATTR );
      srcRangeObj = contextObj.optJSONObject( RESOURCE_REGION_ATTR );
    }
    catch( JSONException jsone ) {
      throw new ReportException( jsone );
    }
    
    // "path" is read as required, so its absence is only logged and the path stays null.
    String path = getAttr( resourceObj, PATH_ATTR);
    if (hashes == null ) {
      Integer hash = getFileHash(resourceObj, HASH_ATTR);
      hashes = Collections.singletonList(hash);
    }

    String moduleId = null;
    if (moduleObj != null) {
      // The module's originalId, not another id field, is what decides whether the project path is
      // taken.
      moduleId = getAttr( moduleObj, ORIGINAL_ID_ATTR, false);
    }
    String moduleName = null;
    String modulePath = null;
    String moduleResourcePath = null;
    if (!UString.isEmptyTrimmed(moduleId)) {
      moduleName = getAttr( moduleObj, NAME_ATTR);
      modulePath = getAttr( moduleObj, PATH_ATTR);
      // Name and path come from the module object, but the module-relative path is read from the
      // resource object.
      moduleResourcePath = getAttr( resourceObj, MODULE_RELATIVE_PATH_ATTR);
    }
    
    // Unlike createResourceInfo, a missing region leaves the range null instead of
    // UNKNOWN_SOURCE_RANGE.
    ISourceRange range = srcRangeObj == null ? null : getSourceRange( srcRangeObj );
    
    String branch = getBranch(resourceObj);
    return new ResourceInfo(path, hashes, moduleId, moduleName, modulePath, moduleResourcePath, range, branch);
  }
  
  /**
   * Shared by static and review violations. The loose-file branch needs a non-empty _path,
   * otherwise it throws ReportException.
   */
  public static ResultLocation getViolLocation(ResourceInfo resourceInfo,
                                         ViolationProjectsInfo projects,
                                        ITestableInputLocationMatcher locationMatcher,
                                        boolean bPathElement) throws ReportException {
    List<Integer> fileHashes = resourceInfo._hashes;
    if (!UString.isEmptyTrimmed(resourceInfo._moduleId)) {
      return getLocationFromProjData(resourceInfo, fileHashes, projects, locationMatcher, bPathElement);
    } else if (projects != null) {
      return null; // do not import loose files when filtering by project
    }
    String sLocation = resourceInfo._path;
    if (UString.isEmptyTrimmed(sLocation)) {
      throw new ReportException("Attribute " + LOCATION_ATTR + " not found.");
    }
    File inputFile = null;
    try {
      // A path that is not a usable absolute URI falls back to a plain file path. For example,
      // "C:\\src\\A.java" fails URI parsing on the backslash, and "src/A.java" parses but makes
      // File(URI) throw because it is not absolute.
      URI uri = LocationUtil.removeHost(new URI(sLocation));
      inputFile = new File( uri );
    } catch (URISyntaxException | IllegalArgumentException e) {
      inputFile = new File (sLocation);
    }

    return matchLocation(resourceInfo, inputFile, fileHashes, locationMatcher, bPathElement);
  }

  public static String getStaticViolLocationAttr(JSONObject violObj) {
    return getAttr(violObj, LOCATION_ATTR);
  }
  
  /**
   * A null object gives null. A missing "resource" makes getJSONObject throw, which is logged as
   * an error and also gives null.
   */
  public static String getFailureUriAttr(JSONObject failureObj) {
    if (failureObj == null) {
      return null;
    }
    try { 
      JSONObject resourceObj = failureObj.getJSONObject( RESOURCE_ATTR );
      return getAttr(resourceObj, "uri" );
    } catch (JSONException e) {
      Logger.getLogger().error(e);
    }
    
    return null;
  }
  
  /**
   * The location matchers take the hashes as longs.
   */
  private static List<Long> toLongHashes(List<Integer> hashes) {
    // Null passes through as null, and null entries keep their positions. The int-to-long widening
    // is exact, so -7 becomes -7L.
    if (hashes == null) {
      return null;
    }
    List<Long> result = new ArrayList<Long>(hashes.size());
    for (Integer hash : hashes) {
      result.add(hash == null ? null : Long.valueOf(hash.longValue()));
    }
    return result;
  }

  /**
   * Wraps the file in a FileTestableInput and lets the matcher map it to a local input. A null
   * from the matcher means no local match and yields a null location, not an error.
   */
  private static ResultLocation matchLocation(ResourceInfo resourceInfo, File inputFile, List<Integer> fileHashes, ITestableInputLocationMatcher locationMatcher, boolean bAcceptModified) throws ReportException {
    try {
      ITestableInput input = new FileTestableInput(inputFile);
      // The third argument is always null here, and the branch may also be null.
      input = locationMatcher.matchLocation(input, toLongHashes(fileHashes), null, resourceInfo._branch, bAcceptModified);
      if (input == null) {
        return null;
      }
      return new ResultLocation(input, resourceInfo._sourceRange);
    }
    catch( LocationsException le ) {
      throw new ReportException( le );
    }
    catch( JSONException jsone ) {
      throw new ReportException( jsone );
    }
  }
  
  /**
   * Extract and add to the location matcher the project location. The matcher will then be able to 
   * find the local location for this project resource.
   */
  public static ResultLocation getLocationFromProjData( ResourceInfo resourceInfo, List<Integer> fileHashes, ViolationProjectsInfo projects, ITestableInputLocationMatcher locationMatcher, boolean bPathElement ) 
                                                                                                                                                  throws ReportException {
    // An empty id gives null. Callers only come here after checking that the id is non-empty.
    String sProjectId = resourceInfo._moduleId;
    if( UString.isEmptyTrimmed( sProjectId ) ) {
      return null;
    }
    String sProjectName = resourceInfo._moduleName;
    String sProjectPath = resourceInfo._modulePath;
    String sProjectResourcePath = resourceInfo._moduleResPath;
    // All three module fields are needed to rebuild the file path, so partial project data is an
    // error rather than a skipped record.
    if( sProjectName == null || sProjectPath == null || sProjectResourcePath == null ) {
      throw new ReportException( "Incomplete project info from JSONObject." );
    }
    // Joins the module path and module-relative path with forward slashes. For example,
    // "C:\\ws\\proj" and "src\\A.java" become "C:/ws/proj/src/A.java".
    String sFilePath = sProjectPath + '/' + sProjectResourcePath;
    sFilePath = sFilePath.replace('\\', '/');
    File file = new File(sFilePath);
    try {
      ITestableInput genericInput = new LocationUtil.ProjectFileTestableInput( file, sProjectId, sProjectName, sProjectPath, sProjectResourcePath );
      ITestableInput input = locationMatcher.matchLocation(genericInput, toLongHashes(fileHashes), null, resourceInfo._branch, bPathElement);
      if (input == null) {
        return null;
      }
      // Project filtering is applied after matching, to the matched input's own id, name and path.
      // It can only run when the matcher returns a project-file input.
      if (projects != null) {
        if (input instanceof IProjectFileTestableInput) {
          IProjectFileTestableInput projectInput = (IProjectFileTestableInput) input;
          if (!projects.projectMatching(projectInput.getProjectId(), projectInput.getProjectName(), projectInput.getProjectPath())) {
            if (locationMatcher instanceof IImportLocationMatcher) {
              IImportLocationMatcher matcherWithStats = (IImportLocationMatcher) locationMatcher;
              // A rejected record is removed from the matcher's statistics using the unmatched
              // input and branch, so the counts only reflect imported records.
              matcherWithStats.removeFromStatistics(genericInput, resourceInfo._branch);
            }
            return null; // Do not import if project does not match
          }
        } else {
          // A non-project input that comes back while a filter is active is not filtered. It is
          // logged and still imported.
          Logger.getLogger().debug("Not a project input, cannot match by project: " + input);
        }
      }
      return new ResultLocation( input, resourceInfo._sourceRange );
    }
    catch( LocationsException le ) {
      throw new ReportException( le );
    }
    catch( JSONException jsone ) {
      throw new ReportException( jsone );
    }
  }

  /**
   * Extract ISourceRange.
   * 
   * @param object a JSON object containing source range data.
   * @return a source range object.
   */
  public static ISourceRange getSourceRange( JSONObject object ) throws JSONException {
    // A missing, zero or negative startLine, or a null object, gives UNKNOWN_SOURCE_RANGE. The
    // later has() calls are only reached with a non-null object.
    int startLine = 0;
    if( object != null && object.has( START_LINE_ATTR ) ) {
      startLine = object.getInt( START_LINE_ATTR );
    } 
    if( startLine <= 0 ) {
      Logger.getLogger().warn( "Missing source range info: " + object );
      return UNKNOWN_SOURCE_RANGE;
    }
    int startLineOffset = 0;
    if( object.has( START_POS_ATTR ) ) {
      startLineOffset = object.getInt( START_POS_ATTR );
    } 
    int endLineOffset = 0;
    if( object.has( END_POS_ATTR ) ) {
      endLineOffset = object.getInt( END_POS_ATTR );
    } 
    // endLine defaults to startLine, and the offsets default to 0.
    int endLine = startLine;
    if( object.has( END_LINE_ATTR ) ) {
      endLine = object.getInt( END_LINE_ATTR );
    } 
    if( endLine == startLine && endLineOffset == 0 ) {
      endLine++;
    }
    return new SourceRange( startLine, startLineOffset, endLine, endLineOffset );
  }
  
  /**
   * The hash is read as a string and parsed as a signed int. "123" gives 123, while "abc" logs a
   * warning and gives null, as does a missing attribute.
   */
  public static Integer getFileHash(JSONObject object, String sHashAttrName) {
    String sHash = getAttr( object, sHashAttrName);
    if (UString.isNonEmpty(sHash)) {
      try {
        return Integer.parseInt(sHash);
      } catch (NumberFormatException e) {
        Logger.getLogger().warn("Failed to parse file hash.");
      }
    }
    return null;
  }
  
  /**
   * Branch is optional, so null means none is given.
   */
  public static String getBranch(JSONObject object) {
    return getAttr(object, BRANCH_ATTR, false);
  }

  static final ISourceRange UNKNOWN_SOURCE_RANGE = new SourceRange( 1, 0, 2, 0 );
  
  static final String FILE_HASH_ATTR = "fileHash";
  static final String HASH_ATTR = "hash";
  static final String MESSAGE_ATTR = "message";
  private static final String PROJECT_ID_ATTR = "projectId";
  private static final String PROJECT_NAME_ATTR = "projectName";
  private static final String PROJECT_PATH_ATTR = "projectPath";
  private static final String PROJECT_RESOURCE_PATH_ATTR = "projectResourcePath";
  
  private static final String START_LINE_ATTR = "startLine";
  private static final String START_POS_ATTR = "startPos";
  private static final String END_LINE_ATTR = "endLine";
  private static final String END_POS_ATTR = "endPos";
  static final String SCONTROL_PATH_ATTR = "sourceControlPath";
  private static final String SC_PATH_ATTR = "scPath";
  private static final String BRANCH_ATTR = "branch";
  
  private static final String LOCATION_ATTR = "location";
  private static final String URI_ATTR = "uri";
  private static final String PATH_ATTR = "path";
  private static final String ORIGINAL_ID_ATTR = "originalId";
  private static final String MODULE_RELATIVE_PATH_ATTR = "moduleRelativePath";
  private static final String NAME_ATTR = "name";
  private static final String RESOURCE_ATTR = "resource";
  private static final String CONTEXT_ATTR = "context";
  private static final String MODULE_ATTR = "module";
  private static final String REGION_ATTR = "region";
  private static final String RESOURCE_REGION_ATTR = "resourceRegion";
  
  /**
   * Helper class for filtering violations by project.
   */
  public static final class ViolationProjectsInfo {

    /**
     * Either set may be null or empty. Both being empty disables filtering, and a null set never
     * matches.
     */
    private final Set<String> _projectIds;
    private final Set<String> _projectDirNames;

    /**
     * The sets are taken straight from the preferences each time a new filter is built.
     */
    public ViolationProjectsInfo(IImportPreferences prefs) {
      _projectIds = prefs.getProjectIds();
      _projectDirNames = prefs.getProjectDirNames();
    }

    /**
     * Returns true when no filter is set. Otherwise the project matches if its id, its name or its
     * path with one leading slash removed is in either the id set or the dir-name set.
     */
    boolean projectMatching(String sProjectId, String sProjectName, String sProjectPath) {
      if (UCollection.isEmpty(_projectIds) && UCollection.isEmpty(_projectDirNames)) {
        return true;
      }
      if (matchingById(sProjectId, sProjectName, sProjectPath)) {
        return true;
      }
      if (matchingByDirName(sProjectId, sProjectName, sProjectPath)) {
        return true;
      }
      return false;
    }

    private boolean matchingById(String sProjectId, String sProjectName, String sProjectPath) {
      return matchingAny(sProjectId, sProjectName, sProjectPath, _projectIds);
    }

    private boolean matchingByDirName(String sProjectId, String sProjectName, String sProjectPath) {
      return matchingAny(sProjectId, sProjectName, sProjectPath, _projectDirNames);
    }

    /**
     * Compares three values against one allowed set. For example, allowed {"core"} matches id
     * "core", name "core" or path "/core".
     */
    private static boolean matchingAny(String sProjectId, String sProjectName, String sProjectPath, Set<String> allowed) {
      if (allowed == null) {
        return false;
      }
      if (allowed.contains(sProjectId) || allowed.contains(sProjectName)) {
        return true;
      }
      // Stripping one leading separator turns a workspace-style path such as "\\core" into "core".
      // "//core" would become "/core", which only matches an entry that keeps the slash.
      if (allowed.contains(asProjectName(sProjectPath))) {
        return true;
      }
      return false;
    }
    
    /**
     * Null maps to "", so a null path can only match an allowed entry equal to "".
     */
    private static String asProjectName(String projectPath) {
      if (projectPath == null) {
        return "";
      }
      String name = projectPath;
      if (name.startsWith("/") || name.startsWith("\\")) {
        name = name.substring(1);
      }
      return name;
    }
  }


}

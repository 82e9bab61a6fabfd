/*
 * Converts the location data in JSON violation records (static, duplicate-code and review) into a
 * ResultLocation by running it through a location matcher. Each record is first reduced to a
 * ResourceInfo holding a path, file hashes, optional module data, a branch and a source range. If
 * a module id is present, getLocationFromProjData builds a project file input and can filter it by
 * the projects in the import preferences. Otherwise a plain file input is built from a path or URI
 * and passed to matchLocation. When a ViolationProjectsInfo is supplied, records without a module
 * id yield null instead of a file-based match.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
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
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Set of common utilities for Violations objects (dupccode, static and review)
 */
public final class XRestViolationsUtil {

    /**
     * Private constructor so the class is never instantiated; every member is reached statically.
     */
    private XRestViolationsUtil() {
    }

    /**
     * Required lookup: a missing attribute is logged as a warning and null is returned.
     */
    public static String getAttr(JSONObject object, String sAttrName) {
        return getAttr(object, sAttrName, true);
    }

    /**
     * Returns null, without throwing, for a null object, an absent attribute or a read failure. A
     * warning is logged for an absent attribute only when bRequired is set, and for a
     * JSONException from getString in every case.
     */
    public static String getAttr(JSONObject object, String sAttrName, boolean bRequired) {
        if (object != null && object.has(sAttrName)) {
            try {
                return object.getString(sAttrName);
            }
            catch (JSONException e) {
                Logger.getLogger().warn("Cannot get attribute from JSONObject: " + sAttrName); //$NON-NLS-1$
                return null;
            }
        }
        if (bRequired) {
            Logger.getLogger().warn("Cannot get attribute from JSONObject: " + sAttrName); //$NON-NLS-1$
        }
        return null;
    }

    /**
     * Reads the nested "resource" object and parses its "hash" value. The result is null when the
     * hash is missing or not numeric; only a missing resource object raises ReportException.
     */
    public static Long getResourceFileHash(JSONObject resourceOwnerObj) throws ReportException {
        JSONObject resourceObj = null;
        try {
            resourceObj = resourceOwnerObj.getJSONObject(RESOURCE_ATTR);
        }
        catch (JSONException jsone) {
            throw new ReportException(jsone);
        }
        // Covers a null return from getJSONObject as well as the exception path handled above.
        if (resourceObj == null) {
            throw new ReportException("Resource attribute not found");
        }
        return getFileHash(resourceObj, HASH_ATTR);
    }

    public static ResultLocation getDupCodePathElemLocation(JSONObject pathElemObj,
                                                            ViolationProjectsInfo projects,
                                                            ITestableInputLocationMatcher locationMatcher) throws ReportException {
        // Duplicate-code path elements always match with the last matcher flag set to true.
        return getResultLocation(pathElemObj, projects, locationMatcher, true);
    }

    public static ResultLocation getFailureLocation(JSONObject failureLocObj,
                                                    ViolationProjectsInfo projects,
                                                    ITestableInputLocationMatcher locationMatcher,
                                                    boolean bPathElement) throws ReportException {
        return getResultLocation(failureLocObj, projects, locationMatcher, bPathElement);
    }

    /**
     * Expects "resource" to be present and "region" to be optional. The boolean goes unchanged to
     * the matcher's last argument, the same slot that getViolLocation fills from bAcceptModified.
     */
    public static ResultLocation getResultLocation(JSONObject locationObj,
                                                   ViolationProjectsInfo projects,
                                                   ITestableInputLocationMatcher locationMatcher,
                                                   boolean bPathElement) throws ReportException {

        // Get JSON objects from the input JSON object
        JSONObject resourceObj = null;
        JSONObject srcRangeObj = null;
        try {
            resourceObj = locationObj.getJSONObject(RESOURCE_ATTR);
            if (locationObj.has(REGION_ATTR)) {
                srcRangeObj = locationObj.getJSONObject(REGION_ATTR);
            }
        }
        catch (JSONException jsone) {
            throw new ReportException(jsone);
        }
        if (resourceObj == null) {
            throw new ReportException("Resource attribute not found");
        }

        // The hash is read from "hash", so _hashes is a one-element list whose element may be
        // null.
        ResourceInfo resInfo = createResourceInfo(resourceObj, srcRangeObj, HASH_ATTR);

        List<Long> fileHashes = resInfo._hashes;

        // A non-blank module id sends the record down the project path, which ignores scPath and
        // uri entirely.
        if (!UString.isEmptyTrimmed(resInfo._moduleId)) {
            return getLocationFromProjData(resInfo, fileHashes, projects, locationMatcher, bPathElement);
        }
        else if (projects != null) {
            // in case if projects are specified but location is not part of the project
            // do not process
            return null;
        }

        // Prefer the source control path, otherwise fall back to the uri
        String sSCPath = getAttr(resourceObj, SC_PATH_ATTR, false);
        File inputFile = null;
        if (!UString.isEmptyTrimmed(sSCPath)) {
            inputFile = new File(sSCPath);
        }
        else {
            // The uri is required: a missing value logs a warning and then throws below. That
            // ReportException is not a URISyntaxException, so it passes straight out of this try
            // block.
            String sUri = getAttr(resourceObj, URI_ATTR);
            try {
                if (sUri == null) {
                    throw new ReportException("Uri attribute not found");
                }
                // File(URI) accepts only an absolute hierarchical file URI. Unlike
                // getViolLocation, this branch has no plain-path fallback for an
                // IllegalArgumentException from it.
                URI uri = LocationUtil.removeHost(new URI(sUri));
                inputFile = new File(uri);
            }
            catch (URISyntaxException e) {
                throw new ReportException(e);
            }
        }

        return matchLocation(resInfo, inputFile, fileHashes, locationMatcher, bPathElement);
    }

    /**
     * Static violations are flat: the violation object itself supplies the resource fields and the
     * range fields, and the hash comes from "fileHash" rather than "hash".
     */
    public static ResultLocation getStaticViolLocation(JSONObject violObj,
                                                       ViolationProjectsInfo projects,
                                                       ITestableInputLocationMatcher locationMatcher,
                                                       boolean bAcceptModified) throws ReportException {
        ResourceInfo resInfo = createResourceInfo(violObj, violObj, FILE_HASH_ATTR);
        return getViolLocation(resInfo, projects, locationMatcher, bAcceptModified);
    }

    /**
     * Get resource location for review violation.
     * 
     * @param violObj
     *            is review violation json object
     * @param hashes
     *            is list of file hashes that relates to the location
     * @param projects
     *            is specification of list projects that the test runs on
     * @param locationMatcher
     *            is the matcher used in the matching test locations process
     * @return the matched location or null
     * @throws ReportException
     *            if the violation object cannot be read or matched
     */
    public static ResultLocation getReviewViolLocation(JSONObject violObj,
                                                       List<Long> hashes,
                                                       ViolationProjectsInfo projects,
                                                       ITestableInputLocationMatcher locationMatcher,
                                                       boolean bAcceptModified) throws ReportException {
        // Passing null for hashes makes the resource's own "hash" value the only hash used.
        ResourceInfo resInfo = createReviewResourceInfo(violObj, hashes);
        return getViolLocation(resInfo, projects, locationMatcher, bAcceptModified);
    }

    /**
     * Carrier passed between the parsing and matching methods, which read its package-private
     * fields directly. The module fields are filled only when the module id is non-blank.
     */
    public static class ResourceInfo {

        String _path;
        List<Long> _hashes;
        String _moduleId;
        String _moduleName;
        String _modulePath;
        String _moduleResPath;
        /**
         * Null when a review record has no resourceRegion; the other parsing path substitutes
         * UNKNOWN_SOURCE_RANGE instead.
         */
        ISourceRange _sourceRange;
        String _branch;

        ResourceInfo(String path,
                     List<Long> hashes,
                     String moduleId,
                     String moduleName,
                     String modulePath,
                     String moduleResPath,
                     ISourceRange sourceRange,
                     String branch) {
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
     * Reads the flat resource format. projectName, projectPath and projectResourcePath are looked
     * up, as required attributes, only when projectId is non-blank. getSourceRange may throw
     * JSONException here without a throws clause, so that exception type must be unchecked.
     */
    public static ResourceInfo createResourceInfo(JSONObject resourceObj,
                                                  JSONObject srcRangeObj,
                                                  String sHashAttrName) {
        String path = getAttr(resourceObj, LOCATION_ATTR, false);
        Long hash = getFileHash(resourceObj, sHashAttrName);
        String moduleId = getAttr(resourceObj, PROJECT_ID_ATTR, false);
        String moduleName = null;
        String modulePath = null;
        String moduleResourcePath = null;
        if (!UString.isEmptyTrimmed(moduleId)) {
            moduleName = getAttr(resourceObj, PROJECT_NAME_ATTR);
            modulePath = getAttr(resourceObj, PROJECT_PATH_ATTR);
            moduleResourcePath = getAttr(resourceObj, PROJECT_RESOURCE_PATH_ATTR);
        }
        String branch = getBranch(resourceObj);
        // With no range object the placeholder range is used, so a record with no region still
        // gets a non-null range.
        ISourceRange sourceRange = srcRangeObj != null ? getSourceRange(srcRangeObj) : UNKNOWN_SOURCE_RANGE;

        return new ResourceInfo(path,
                                Collections.singletonList(hash),
                                moduleId,
                                moduleName,
                                modulePath,
                                moduleResourcePath,
                                sourceRange,
                                branch);
    }

    /**
     * Reads the nested review format, context.resource, where the module object and
     * context.resourceRegion are both optional. Missing context or resource objects raise
     * ReportException.
     */
    private static ResourceInfo createReviewResourceInfo(JSONObject violObj,
                                                         List<Long> hashes) throws ReportException {
        // Extract nodes from the violation JSON object
        JSONObject resourceObj = null;
        JSONObject moduleObj = null;
        JSONObject srcRangeObj = null;
        try {
            JSONObject contextObj = violObj.getJSONObject(CONTEXT_ATTR);
            // These null checks cover getJSONObject returning null; a thrown JSONException is
            // wrapped in the catch below.
            if (contextObj == null) {
                throw new ReportException("Context attribute not found");
            }
            resourceObj = contextObj.getJSONObject(RESOURCE_ATTR);
            if (resourceObj == null) {
                throw new ReportException("Resource attribute not found");
            }
            moduleObj = resourceObj.optJSONObject(MODULE_ATTR); // optional
            srcRangeObj = contextObj.optJSONObject(RESOURCE_REGION_ATTR);
        }
        catch (JSONException jsone) {
            throw new ReportException(jsone);
        }
        // The path is required, so a record without one logs a warning, and getViolLocation then
        // rejects the blank path.
        String path = getAttr(resourceObj, PATH_ATTR);
        // Caller-supplied hashes take precedence. Only when none are given is the resource's
        // single hash read, and that hash may be null.
        if (hashes == null) {
            Long hash = getFileHash(resourceObj, HASH_ATTR);
            hashes = Collections.singletonList(hash);
        }
        String moduleId = null;
        if (moduleObj != null) {
            moduleId = getAttr(moduleObj, ORIGINAL_ID_ATTR, false);
        }
        String moduleName = null;
        String modulePath = null;
        String moduleResourcePath = null;
        // Name and path come from the module object, but the relative path comes from the resource
        // object.
        if (!UString.isEmptyTrimmed(moduleId)) {
            moduleName = getAttr(moduleObj, NAME_ATTR);
            modulePath = getAttr(moduleObj, PATH_ATTR);
            moduleResourcePath = getAttr(resourceObj, MODULE_RELATIVE_PATH_ATTR);
        }
        // A missing region yields a null range here, not UNKNOWN_SOURCE_RANGE.
        ISourceRange range = srcRangeObj == null ? null : getSourceRange(srcRangeObj);

        String branch = getBranch(resourceObj);
        return new ResourceInfo(path, hashes, moduleId, moduleName, modulePath, moduleResourcePath, range, branch);
    }

    /**
     * Shared by static and review violations. A module id selects project matching. When projects
     * are given, a record with no module id is dropped. Otherwise the path is matched as a file
     * location.
     */
    public static ResultLocation getViolLocation(ResourceInfo resourceInfo,
                                                 ViolationProjectsInfo projects,
                                                 ITestableInputLocationMatcher locationMatcher,
                                                 boolean bPathElement) throws ReportException {
        List<Long> fileHashes = resourceInfo._hashes;

        if (!UString.isEmptyTrimmed(resourceInfo._moduleId)) {
            return getLocationFromProjData(resourceInfo, fileHashes, projects, locationMatcher, bPathElement);
        }
        else if (projects != null) {
            // in case if projects are specified but location is not part of the project
            // do not process
            return null;
        }

        String sLocation = resourceInfo._path;
        // Without a module id the path is the only way to locate the file, so a blank path is an
        // error rather than a null result.
        if (UString.isEmptyTrimmed(sLocation)) {
            throw new ReportException("Attribute location not found.");
        }
        // Make the File object
        // For URI, scheme must be file: or has to be fully absolute path otherwise constructor will throw IllegalArgumentException
        File inputFile = null;
        // The path is tried as a URI first. A Windows path such as C:\src\A.java contains
        // backslashes, which are illegal in a URI, so parsing fails and the string is used as a
        // plain file path instead.
        try {
            URI uri = LocationUtil.removeHost(new URI(sLocation));
            inputFile = new File(uri);
        }
        catch (URISyntaxException use) {
            inputFile = new File(sLocation);
        }
        catch (IllegalArgumentException iae) {
            inputFile = new File(sLocation);
        }

        return matchLocation(resourceInfo, inputFile, fileHashes, locationMatcher, bPathElement);
    }

    public static String getStaticViolLocationAttr(JSONObject violObj) {
        // Returns the raw "location" value, logging a warning when it is absent.
        return getAttr(violObj, LOCATION_ATTR);

    }

    /**
     * Returns null for a null object, and logs an error and returns null if the nested resource
     * cannot be read. A missing uri inside the resource is only warned about.
     */
    public static String getFailureUriAttr(JSONObject failureObj) {
        if (failureObj == null) {
            return null;
        }
        try {
            JSONObject resourceObj = failureObj.getJSONObject(RESOURCE_ATTR);
            return getAttr(resourceObj, URI_ATTR);
        }
        catch (JSONException e) {
            Logger.getLogger().error(e);
        }
        return null;
    }

    /**
     * Wraps the file as a testable input and lets the matcher resolve it against the hashes and
     * branch; the third matcher argument is always null here. A null from the matcher means no
     * match and is returned as null.
     */
    private static ResultLocation matchLocation(ResourceInfo resourceInfo,
                                                File inputFile,
                                                List<Long> fileHashes,
                                                ITestableInputLocationMatcher locationMatcher,
                                                boolean bAcceptModified) throws ReportException {
        try {
            ITestableInput input = new FileTestableInput(inputFile);
            input = locationMatcher.matchLocation(input, fileHashes, null, resourceInfo._branch, bAcceptModified);

            if (input == null) {
                return null;
            }

            // The location is built from the input the matcher returned, which need not be the
            // input that was passed in.
            return new ResultLocation(input, resourceInfo._sourceRange);
        }
        catch (LocationsException le) {
            throw new ReportException(le);
        }
        catch (JSONException jsone) {
            throw new ReportException(jsone);
        }
    }

    /**
     * Builds the file path as module path plus '/' plus the module-relative path, with backslashes
     * turned into slashes. For example, C:\ws\app and src\Main.java give C:/ws/app/src/Main.java.
     * A blank module id returns null, and a missing name, path or relative path throws.
     */
    public static ResultLocation getLocationFromProjData(ResourceInfo resourceInfo,
                                                         List<Long> fileHashes,
                                                         ViolationProjectsInfo projects,
                                                         ITestableInputLocationMatcher locationMatcher,
                                                         boolean bPathElement) throws ReportException {
        String sProjectId = resourceInfo._moduleId;
        if (UString.isEmptyTrimmed(sProjectId)) {
            return null;
        }
        String sProjectName = resourceInfo._moduleName;
        String sProjectPath = resourceInfo._modulePath;
        String sProjectResourcePath = resourceInfo._moduleResPath;
        // All three project fields must be present before an input can be built. They are missing
        // when the required lookups in the create methods logged warnings.
        if (sProjectName == null || sProjectPath == null || sProjectResourcePath == null) {
            throw new ReportException("Incomplete project info from JSONObject.");
        }

        String sFilePath = sProjectPath + '/' + sProjectResourcePath;
        sFilePath = sFilePath.replace('\\', '/'); // ensure it is '/'
        File file = new File(sFilePath);

        try {
            ITestableInput genericInput = new LocationUtil.ProjectFileTestableInput(file,
                                                                                    sProjectId,
                                                                                    sProjectName,
                                                                                    sProjectPath,
                                                                                    sProjectResourcePath);
            ITestableInput input = locationMatcher.matchLocation(genericInput,
                                                                 fileHashes,
                                                                 null,
                                                                 resourceInfo._branch,
                                                                 bPathElement);

            if (input == null) {
                return null;
            }

            // Project filtering runs only after a successful match, so a rejected file has already
            // been counted by the matcher and must be taken out of its statistics again.
            if (projects != null) {
                if (input instanceof IProjectFileTestableInput) {
                    IProjectFileTestableInput projectInput = (IProjectFileTestableInput)input;
                    if (!projects.projectMatching(projectInput.getProjectId(),
                                                  projectInput.getProjectName(),
                                                  projectInput.getProjectPath())) {
                        // as project is not matching by import preferences
                        // it must be removed from any statistics
                        if (locationMatcher instanceof IImportLocationMatcher) {
                            IImportLocationMatcher matcherWithStats = (IImportLocationMatcher)locationMatcher;
                            // Statistics are removed for the pre-match input and branch, not for
                            // the input the matcher returned.
                            matcherWithStats.removeFromStatistics(genericInput, resourceInfo._branch);
                        }
                        return null;
                    }
                }
                else {
                    // A matched input that is not a project input is not filtered; after this
                    // debug message it is still returned as a location.
                    Logger.getLogger().debug("Not a project input, cannot match by project: " + input);
                }
            }

            return new ResultLocation(input, resourceInfo._sourceRange);
        }
        catch (LocationsException le) {
            throw new ReportException(le);
        }
        catch (JSONException jsone) {
            throw new ReportException(jsone);
        }
    }

    /**
     * Parse source range location from JSONObject
     * 
     * @param object
     *            is an instance of JSONObject
     * @return an instance of source range
     */
    public static ISourceRange getSourceRange(JSONObject object) throws JSONException {
        // A missing, zero or negative startLine gives the placeholder range after a warning.
        // Because of that early return, the later has() calls never see a null object.
        int startLine = 0;
        if (object != null && object.has(START_LINE_ATTR)) {
            startLine = object.getInt(START_LINE_ATTR);
        }
        if (startLine <= 0) {
            Logger.getLogger().warn("Missing source range info: " + object);
            return UNKNOWN_SOURCE_RANGE;
        }

        int startLineOffset = 0;
        if (object.has(START_POS_ATTR)) {
            startLineOffset = object.getInt(START_POS_ATTR);
        }

        int endLineOffset = 0;
        if (object.has(END_POS_ATTR)) {
            endLineOffset = object.getInt(END_POS_ATTR);
        }

        // A missing endLine defaults to startLine, and missing offsets default to 0.
        int endLine = startLine;
        if (object.has(END_LINE_ATTR)) {
            endLine = object.getInt(END_LINE_ATTR);
        }

        // A single-line range with end offset 0 is stretched to the start of the next line. For
        // example, startLine 5 alone becomes (5,0)-(6,0), while startLine 5 with endPos 12 stays
        // (5,0)-(5,12).
        if (endLine == startLine && endLineOffset == 0) {
            endLine++;
        }

        return new SourceRange(startLine, startLineOffset, endLine, endLineOffset);
    }

    /**
     * @param object
     *            is the JSON object holding the hash attribute
     * @param sHashAttrName
     *            is resource property of source control file hash value object
     * @return the parsed hash, or null if missing or not a number
     */
    public static Long getFileHash(JSONObject object,
                                   String sHashAttrName) {
        // The hash is a required attribute, so a missing value logs a warning. It is parsed as a
        // decimal long: "123" gives 123, while an empty value gives null and a non-numeric value
        // such as "abc" gives null after a further warning.
        String sHash = getAttr(object, sHashAttrName);
        if (UString.isNonEmpty(sHash)) {
            try {
                return Long.parseLong(sHash);
            }
            catch (NumberFormatException nfe) {
                Logger.getLogger().warn("Failed to parse file hash.");
            }
        }
        return null;
    }

    public static String getBranch(JSONObject object) {
        // The branch is optional: absence gives null with no warning, and null is passed on to the
        // matcher.
        return getAttr(object, BRANCH_ATTR, false);
    }

    /**
     * Holds project specification. If any project parameter is not null then there is need to
     * filtered out projects accordingly
     */
    public static final class ViolationProjectsInfo {

        /**
         * Either set may be null or empty. An empty set never matches anything, and when both are
         * empty every project is accepted.
         */
        private final Set<String> _projectIds;
        private final Set<String> _projectDirNames;

        public ViolationProjectsInfo(IImportPreferences prefs) {
            _projectIds = prefs.getProjectIds();
            _projectDirNames = prefs.getProjectDirNames();
        }

        /**
         * Accepts a project when neither filter set has entries. Otherwise the project id, name or
         * path must appear in the id set or the directory-name set. Both sets are checked against
         * all three values, so an id can also match a directory name.
         */
        boolean projectMatching(String sProjectId,
                                String sProjectName,
                                String sProjectPath) {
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

        private boolean matchingById(String sProjectId,
                                     String sProjectName,
                                     String sProjectPath) {
            return matchingAny(sProjectId, sProjectName, sProjectPath, _projectIds);
        }

        private boolean matchingByDirName(String sProjectId,
                                          String sProjectName,
                                          String sProjectPath) {
            return matchingAny(sProjectId, sProjectName, sProjectPath, _projectDirNames);
        }

        private static boolean matchingAny(String sProjectId,
                                           String sProjectName,
                                           String sProjectPath,
                                           Set<String> allowed) {
            // A null set contributes no match, so filtering then relies on the other set alone.
            if (allowed == null) {
                return false;
            }
            if (allowed.contains(sProjectId) || allowed.contains(sProjectName)) {
                return true;
            }
            // The path is compared with one leading separator removed, so the path "/core" matches
            // an allowed entry "core".
            if (allowed.contains(asProjectName(sProjectPath))) {
                return true;
            }
            return false;
        }

        /**
         * Strips at most one leading slash or backslash, so "//x" becomes "/x". A null path
         * becomes the empty string, which matches only if an empty entry is allowed.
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

    static final ISourceRange UNKNOWN_SOURCE_RANGE = new SourceRange(1, 0, 1, 0);

    /**
     * FILE_HASH_ATTR is the hash key of flat static violations; HASH_ATTR is the hash key inside
     * resource objects.
     */
    static final String FILE_HASH_ATTR = "fileHash"; //$NON-NLS-1$
    static final String HASH_ATTR = "hash"; //$NON-NLS-1$
    static final String MESSAGE_ATTR = "message"; //$NON-NLS-1$

    /**
     * Keys of the flat resource format, read only when projectId is non-blank.
     */
    private static final String PROJECT_ID_ATTR = "projectId"; //$NON-NLS-1$
    private static final String PROJECT_NAME_ATTR = "projectName"; //$NON-NLS-1$
    private static final String PROJECT_PATH_ATTR = "projectPath"; //$NON-NLS-1$
    private static final String PROJECT_RESOURCE_PATH_ATTR = "projectResourcePath"; //$NON-NLS-1$

    /**
     * Keys read by getSourceRange; startLine is the only one it cannot do without.
     */
    private static final String START_LINE_ATTR = "startLine"; //$NON-NLS-1$
    private static final String START_POS_ATTR = "startPos"; //$NON-NLS-1$
    private static final String END_LINE_ATTR = "endLine"; //$NON-NLS-1$
    private static final String END_POS_ATTR = "endPos"; //$NON-NLS-1$

    static final String SCONTROL_PATH_ATTR = "sourceControlPath"; //$NON-NLS-1$
    /**
     * Source control path key, preferred over uri when locating a failure or duplicate-code
     * resource.
     */
    private static final String SC_PATH_ATTR = "scPath"; //$NON-NLS-1$
    private static final String BRANCH_ATTR = "branch"; //$NON-NLS-1$

    /**
     * LOCATION_ATTR is the path in the flat format; PATH_ATTR, ORIGINAL_ID_ATTR, NAME_ATTR and
     * MODULE_RELATIVE_PATH_ATTR belong to the nested review format.
     */
    private static final String LOCATION_ATTR = "location"; //$NON-NLS-1$
    private static final String URI_ATTR = "uri"; //$NON-NLS-1$
    private static final String PATH_ATTR = "path"; //$NON-NLS-1$
    private static final String ORIGINAL_ID_ATTR = "originalId"; //$NON-NLS-1$
    private static final String MODULE_RELATIVE_PATH_ATTR = "moduleRelativePath"; //$NON-NLS-1$
    private static final String NAME_ATTR = "name"; //$NON-NLS-1$

    /**
     * Keys of the nested objects that the parsers descend into before reading attributes.
     */
    private static final String RESOURCE_ATTR = "resource"; //$NON-NLS-1$
    private static final String CONTEXT_ATTR = "context"; //$NON-NLS-1$
    private static final String MODULE_ATTR = "module"; //$NON-NLS-1$
    private static final String REGION_ATTR = "region"; //$NON-NLS-1$
    private static final String RESOURCE_REGION_ATTR = "resourceRegion"; //$NON-NLS-1$
}

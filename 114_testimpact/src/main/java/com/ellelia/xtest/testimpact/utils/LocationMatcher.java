/*
 * Resolves a stored source location to a workspace file. Remote inputs pass through unchanged.
 * Otherwise findResource first gathers every workspace file with the location's file name and
 * keeps those whose content hash is among the stored hashes. If none matches, it ranks the same
 * candidates with ResourceComparator and accepts the best one only when enough trailing path
 * segments agree. File hashes are cached by path in a map shared by getFileHash and findResource,
 * and the comparator cache persists across calls, so work done once is reused for the life of the
 * instance.
 */
package com.ellelia.xtest.testimpact.utils;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.IRemoteTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.HashContainer;
import com.ellelia.xtest.common.io.LocalFileInfoProvider;
import com.ellelia.xtest.common.locations.ITestableInputLocationMatcher;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.locations.LocationsException;
import com.ellelia.xtest.common.path.PathInput;
import com.ellelia.xtest.common.resource.ResourceComparator;
import com.ellelia.xtest.common.resource.ResourceFinder;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.resource.api.IPath;
import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.resource.api.IWorkspace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LocationMatcher implements ITestableInputLocationMatcher {

  private final ResourceFinder          _resFinder;
  /**
   * Hash per external file path. Entries are never removed, so a file edited after its first
   * lookup keeps its old hash for this instance's lifetime.
   */
  private final Map<String, Long>       _fileHashes = new HashMap<>();
  /**
   * Passed to every ResourceComparator built here, so comparisons share it across calls.
   */
  private final Map<String, String[]>   _cache      = new HashMap<>();
  private final IWorkspace              _workspace;


  public LocationMatcher(IWorkspace workspace) {
    _workspace = workspace;
    _resFinder = new ResourceFinder(_workspace);
  }

  public ITestableInput matchLocation(Properties storedLocation, boolean bAcceptModified)
      throws LocationsException
  {
    // Only one stored hash is available on this path, and no repository path is passed on.
    ITestableInput originalInput = LocationUtil.createTestableInput(storedLocation);
    long fileHash = LocationUtil.getFileHash(storedLocation);
    String sBranch = storedLocation.getProperty("branch");

    return matchLocation(originalInput, Collections.singletonList( Long.valueOf( fileHash ) ), null, sBranch,
        bAcceptModified);
  }

  public ITestableInput matchLocation(ITestableInput originalInput, List<Long> hashes, String sRepositoryPath, String sBranch, boolean bAcceptModified) throws LocationsException {
    // Remote inputs are returned as they are, with no workspace lookup.
    if (originalInput instanceof IRemoteTestableInput) {
      return originalInput;
    }

    return findResource(originalInput, hashes, _resFinder);
  }

  public long getFileHash( IFile file )
  {
    // Computed once per path through FileUtil, then served from _fileHashes; findResource fills
    // the same map.
    String sPath = file.getPath().toExternalForm();
    Long fileHash = _fileHashes.get( sPath );
    if( fileHash == null ) {
      HashContainer hashContainer = FileUtil.calculateFileAndLineHash(
          new LocalFileInfoProvider( file.getFile() ), null, false, null );
      fileHash = Long.valueOf( hashContainer.getFileHash() );
      _fileHashes.put( UString.weakIntern( sPath ), fileHash );
    }
    return fileHash.longValue();
  }

  private IFile findResource( ITestableInput originalInput, List<Long> locationHashes,
      ResourceFinder finder )
  {
    String sOrigPath = null;
    if( originalInput instanceof IFileTestableInput ) {
      sOrigPath = ( (IFileTestableInput)originalInput ).getFileLocation().getPath();
    }
    else if( originalInput instanceof PathInput ) {
      // support for relative path in locations
      sOrigPath = ( (PathInput)originalInput ).getPath();
    }
    String sOrigProjRelPath = null;
    // The depth defaults to 1, so only the file name must match; a project input sets it to the
    // segment count of its project-relative path.
    int reqMatchDepth = 1;
    if( originalInput instanceof IProjectFileTestableInput ) {
      String sProjPath = ( (IProjectFileTestableInput)originalInput ).getProjectPath();
      String sProjRelPath = ( (IProjectFileTestableInput)originalInput ).getProjectRelativePath();
      // For example, project /proj with relative path src/A.java gives /proj/src/A.java, and the
      // depth comes from src/A.java.
      sOrigProjRelPath = sProjPath + '/' + sProjRelPath;
      reqMatchDepth = getSegmentsCount( sProjRelPath );
    }
    // sOrigPath may be null while sOrigProjRelPath is not; then the project path is used instead
    if( sOrigPath == null ) {
      if( sOrigProjRelPath == null ) {
        return null;
      }
      sOrigPath = sOrigProjRelPath;
      // Clearing this stops the fallback from retrying the same string a second time.
      sOrigProjRelPath = null;
    }

    // Stays null when no hashes are given, which also skips the path fallback, so such calls
    // return null.
    IFile[] aFilesToMatch = null;

    // match files with the same name by hash
    if( !UCollection.isEmpty( locationHashes ) ) {
      String[] asPathSegments = PathUtil.splitPath( sOrigPath );
      if( (asPathSegments != null) && (asPathSegments.length > 0) ) {
        String sFileName = asPathSegments[ asPathSegments.length - 1 ];
        // The candidates are all workspace files named like the last segment of the original path;
        // the fallback reuses this array.
        aFilesToMatch = finder.findAllFilesWithName( sFileName );
        List<IFile> matchedFiles = new ArrayList<>();

        // same hash lookup as in getFileHash, applied to every file with the matching name
        for (IFile file : aFilesToMatch) {
          String sPath = file.getPath().toExternalForm();
          Long fileHash = _fileHashes.get( sPath );
          if( fileHash == null ) {
            HashContainer hashContainer = FileUtil.calculateFileAndLineHash(
                    new LocalFileInfoProvider( file.getFile() ), null, false, null );
            fileHash = Long.valueOf( hashContainer.getFileHash() );
            _fileHashes.put( UString.weakIntern( sPath ), fileHash );
          }
          // A file is kept when its current hash equals any stored hash, so an unchanged file is
          // found even if it moved.
          if (locationHashes.contains(fileHash)) {
            matchedFiles.add(file);
            Logger.getLogger().debug("File:  " + file + " found by current hash code and added to matched files");
          }
        }

        int matchedSize = matchedFiles.size();
        // Exactly one hash match wins outright. Several hash matches are ranked against the
        // original path and the first after sorting is taken. With none, control falls through to
        // path matching.
        if (matchedSize == 1) {
          return matchedFiles.get(0);
        } else if (matchedSize > 1) {
          IFile[] aFiles = matchedFiles.toArray(new IFile[matchedFiles.size()]);

          Arrays.sort( aFiles, new ResourceComparator( sOrigPath, aFiles, _cache ));
          Logger.getLogger().debug("File:  " + aFiles[0] + " chosen from few matched files by comparing resources");

          return aFiles[ 0 ];
        }
      }
    }

    // fall back to simple comparison of location and workspace paths
    if( !UArrays.isEmpty( aFilesToMatch ) ) {
      // ResourceComparator against the original path decides which candidate comes first, and that
      // candidate is returned only if acceptsFile confirms enough trailing segments.
      Arrays.sort( aFilesToMatch, new ResourceComparator( sOrigPath, aFilesToMatch, _cache ) );
      if( acceptsFile( aFilesToMatch[ 0 ], sOrigPath, reqMatchDepth ) ) {
        Logger.getLogger().debug("File:  " + aFilesToMatch[0] + " found by comparing paths and added to matched files");

        return aFilesToMatch[ 0 ];
      }
      // the full path may not match while the project relative path does
      if( sOrigProjRelPath != null ) {
        // The same candidates are re-sorted against the project path string and checked with the
        // same depth.
        Arrays.sort( aFilesToMatch, new ResourceComparator( sOrigProjRelPath,
            aFilesToMatch, _cache ) );
        if( acceptsFile( aFilesToMatch[ 0 ], sOrigProjRelPath, reqMatchDepth ) ) {
          return aFilesToMatch[ 0 ];
        }
      }
    }

    // no match
    return null;
  }

  /**
   * Helper method that accepts a found resource if a location path segments
   * match with the resource.
   *
   * @param resource The compared resource.
   * @param sOrigPath Original input path.
   * @param reqMatchDepth The requested depth of matching segments
   *
   * @return <code>true</code> if the file path matches that additionally
   * considers majority of segments of given origin path or
   * <code>false</code> otherwise.
   */
  private static boolean acceptsFile(IFile resource, String sOrigPath,
      int reqMatchDepth)
  {
    String[] asOrigPathSegments = PathUtil.splitPath(sOrigPath);
    // An unsplittable or empty original path rejects every resource.
    if( ( asOrigPathSegments == null ) || ( asOrigPathSegments.length == 0) ) {
      return false;
    }

    if (resource == null) {
      return false;
    }

    IPath path = resource.getPath();
    if (path == null) {
      return false;
    }

    String[] asPathSegments = path.segments();

    // The required trailing matches grow by 60% of the depth beyond the file name, rounded up:
    // depth 1 needs 1, depth 4 needs ceil(1.8)+1 = 3, and depth 5 needs ceil(2.4)+1 = 4.
    double accepatbleLength = Math.ceil( ( reqMatchDepth - 1 ) * 0.6 ) + 1;
    // A resource path with fewer segments than the required count cannot match.
    if (accepatbleLength > asPathSegments.length) {
      return false;
    }

    // Segments are compared from the end, file name first, with UString.equals, and any mismatch
    // rejects the resource.
    for (int i = 0; i < accepatbleLength; i++) {
      String sOriginalToken = asOrigPathSegments[asOrigPathSegments.length - i
          - 1];
      String sResourceToken = asPathSegments[asPathSegments.length - i - 1];
      if (!UString.equals(sOriginalToken, sResourceToken)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns the number of path segments, or 1 if the path cannot be split.
   */
  private static int getSegmentsCount(String sOrigPath) {
    String[] asSegments = PathUtil.splitPath(sOrigPath);
    return asSegments == null ? 1 : asSegments.length;
  }

}

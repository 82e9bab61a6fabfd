/*
 * Locates rule and category documentation, which may be a plain folder or a .zip archive, and
 * turns rule IDs into file paths or URLs. The public lookups all follow the same chain. First,
 * resolveRoot uses getDocLocation to pick whichever folder or archive exists. Next,
 * resolveTargetLocationConfig picks the target directory: the root itself, or a working directory
 * from the configuration state when the root is an archive. Finally, a DocLocationHelper built
 * from those values performs the lookup. Doc cleanup is allowed only in the archive case, where
 * the target differs from the root.
 */
package com.ellelia.xtest.configuration.rules.doc;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.configuration.ConfigurationUtil;
import com.ellelia.xtest.configuration.api.rules.ICategoryDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class DocLocationUtils
{
  /**
   * Used both to recognise archive roots by name and to build candidate archive paths by appending
   * it to a folder path.
   */
  public static final  String ARCHIVE_EXT                   = ".zip";

  private DocLocationUtils()
  {
    // can't be instanced
  }

  /**
   * Only builds the path "<root>/<categoryId>.html"; unlike getCategoryFile, it neither checks
   * existence nor handles archive roots.
   */
  public static File resolveCategoryLocation( File root, ICategoryDescription category )
  {
    return new File( root, category.getCategoryId() + ".html" );
  }

  public static File resolveRuleLocation( File root, IRuleDescription rule )
  {
    return new File( root, rule.getRuleId() + ".html" );
  }

  public static File getCategoryFile( File root, ICategoryDescription category, IParasoftServiceContext context )
  {
    // The root must be resolved first, because whether it names an archive decides the target
    // directory and the cleanup flag.
    root = resolveRoot( root );
    Pair<Path, Boolean> targetLocationConfig = resolveTargetLocationConfig( root, context );
    Path targetDir = targetLocationConfig.getFirst();
    boolean allowDocsCleanup = targetLocationConfig.getSecond();
    DocLocationHelper docHelper = new DocLocationHelper( root, targetDir, allowDocsCleanup );
    return docHelper.getCategoryFile( category.getCategoryId() );
  }

  public static File getRuleFile( File root, IRuleDescription rule, IParasoftServiceContext context )
  {
    return getRuleFile( root, rule.getRuleId(), context );
  }

  public static File getRuleFile( File root, String sRuleId, IParasoftServiceContext context )
  {
    root = resolveRoot( root );
    Pair<Path, Boolean> targetLocationConfig = resolveTargetLocationConfig( root, context );
    Path targetDir = targetLocationConfig.getFirst();
    boolean allowDocsCleanup = targetLocationConfig.getSecond();
    DocLocationHelper docHelper = new DocLocationHelper( root, targetDir, allowDocsCleanup );
    return docHelper.getRuleFile( sRuleId );
  }

  /**
   * Same setup as getRuleFile, but the helper returns a path string instead of a File.
   */
  public static String guessRuleFile( File root, String sRuleId, IParasoftServiceContext context )
  {
    root = resolveRoot( root );
    Pair<Path, Boolean> targetLocationConfig = resolveTargetLocationConfig( root, context );
    Path targetDir = targetLocationConfig.getFirst();
    boolean allowDocsCleanup = targetLocationConfig.getSecond();
    DocLocationHelper docHelper = new DocLocationHelper( root, targetDir, allowDocsCleanup );
    return docHelper.guessRuleFile( sRuleId );
  }

  public static String resolveRulesDocsDir( File root, String sDocsLoc, IParasoftServiceContext context )
  {
    File resolvedRoot = resolveRoot( root );
    // A root named like an archive that cannot be found yields null rather than falling back to
    // the caller's docs location.
    if( root.toString().endsWith( ARCHIVE_EXT ) && !resolvedRoot.exists() ) {
      Logger.getLogger().warn( "Zip file doesn't exist. Cannot use: " + root.getAbsolutePath() );
      return null;
    }
    // Folders and missing non-archive locations need no preparation, so the caller's sDocsLoc is
    // returned unchanged.
    if( resolvedRoot.isDirectory() || !resolvedRoot.exists() ) {
      return sDocsLoc;
    }else {
      try {
        Pair<Path, Boolean> targetLocationConfig = resolveTargetLocationConfig( resolvedRoot, context );
        Path targetDocLocation = targetLocationConfig.getFirst();
        boolean allowDocsCleanup = targetLocationConfig.getSecond();
        DocLocationHelper docLocHelper = new DocLocationHelper( root, targetDocLocation, allowDocsCleanup );
        // For an archive root, the helper prepares the documentation from the archive's "/" into
        // the target directory; null or an IOException makes the method return null.
        File targetDocDir = docLocHelper.getDocumentation( resolvedRoot.toPath(), targetDocLocation, "/", true );
        return targetDocDir == null ? null : targetDocDir.getAbsolutePath();
      }catch( IOException ioe ) {
        Logger.getLogger().warn( "Cannot prepare documentations from zip file: " + resolvedRoot, ioe );
      }
    }
    return null;
  }

  /**
   * If no zipped file provided for documentation or the zipped file is not same folder as 'doc'
   * (exact path changes) the root is identified as 'doc' dir.
   */
  static Path getDocLocation( File root )
  {
    if( (root.isFile() && root.getName().endsWith( ARCHIVE_EXT )) ||
        root.isDirectory() ) {
      /*
       * root points at:
       * - C:/Path/doc or
       * - C:/Path/doc.zip
       */
      return root.toPath();
    }else if( !root.exists() ) {
      /*
       * we don't know at this point what stands here:
       * - C:/Path/doc
       * - C:/Path/doc.zip
       * - root.zip
       * we're choosing .zip way if no doc folder and the file exists
       */
      Path zip = Paths.get( root.toPath() + ARCHIVE_EXT );
      // Example: for a missing root "/a/doc", "/a/doc.zip" is tried first, then "/a.zip" built
      // from the parent folder.
      if( !Files.exists( zip ) ) {
        zip = Paths.get( root.toPath().getParent() + ARCHIVE_EXT );
      }
      if( Files.exists( zip ) ) {
        return zip;
      }
      // use just main folder
      return root.toPath();
    }else {
      // path points to some other file
      Logger.getLogger().warn( "Location with documentation is not available" );
      return null;
    }
  }

  static Pair<Path, Boolean> resolveTargetLocationConfig( File root, IParasoftServiceContext context )
  {
    // Only an existing file with the archive extension counts as an archive; folders and missing
    // paths are used in place.
    if( root.isFile() && root.getName().endsWith( ARCHIVE_EXT ) ) {
      Path tempDir = getWorkingDirForDocs( context );
      // tempDir is null when the configuration state dir is unavailable; a failed directory
      // creation is only logged and the pair is still returned.
      if( tempDir != null && !Files.exists( tempDir ) ) {
        try {
          Files.createDirectories( tempDir );
        }catch( IOException e ) {
          Logger.getLogger().warn( "Cannot create parasoft temp dir for documentation files", e );
        }
      }
      return new Pair<Path, Boolean>( tempDir, true );
    }else {
      return new Pair<Path, Boolean>( root.toPath(), false );
    }
  }

  public static URL getRuleURL( URL root, String sRuleId )
  {
    if( root == null ) {
      return null;
    }

    try {
      URL ruleDir = root;
      if( !ruleDir.getPath().endsWith( "/" ) ) {
        ruleDir = new URL( ruleDir, ruleDir.getPath() + "/" );
      }

      return new URL( ruleDir, sRuleId + ".html" );
    }catch( MalformedURLException e ) {
      Logger.getLogger().error( e );
      return null;
    }
  }

  public static Path getWorkingDirForDocs( IParasoftServiceContext context )
  {
    try {
      return ConfigurationUtil.getConfigurationStateDir( context ).toPath();
    }catch( NullPointerException npe ) {
      Logger.getLogger().warn( "Cannot get working directory for documentation files", npe );
      return null;
    }
  }

  public static URL getParasoftComRuleURL( String sRuleId )
  {
    return null;
  }

  private static File resolveRoot( File root )
  {
    // Falls back to the given root when no existing folder or archive was found, or when
    // getDocLocation returned null for an unusable file.
    Path zippedDocs = getDocLocation( root );
    if( zippedDocs != null && Files.exists( zippedDocs ) ) {
      return zippedDocs.toFile();
    }
    return root;
  }
}

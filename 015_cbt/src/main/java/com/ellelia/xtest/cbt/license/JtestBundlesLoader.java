/*
 * Finds the Jtest bundle jars under an installation directory and installs them into a running
 * OSGi framework until a fixed list of required bundles is resolved. createLoader scans three
 * subdirectories of plugins/builtin, descending into nested folders, and keeps the jar paths in
 * the order they are found. loadBundles then installs those jars one by one and hands each to a
 * BundleResolver, stopping as soon as all required bundles are resolved.
 */
package com.ellelia.xtest.cbt.license;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.wiring.FrameworkWiring;

public class JtestBundlesLoader {

  /**
   * The glob is matched against the file name alone, so any file ending in .jar counts, whatever
   * folder it is in.
   */
  private static final PathMatcher _JAR_MATCHER =
      FileSystems.getDefault().getPathMatcher( "glob:*.jar" );

  private static final Path _BASE_BUNDLES_DIR = Paths.get( "plugins", "builtin" );

  private static final Path[] _BUNDLE_DIRS = {
      _BASE_BUNDLES_DIR.resolve( "framework" ),
      _BASE_BUNDLES_DIR.resolve( "init" ),
      _BASE_BUNDLES_DIR.resolve( "plugins" )
  };

  /**
   * Loading stops once every one of these symbolic names is resolved, and jars later in the scan
   * order are then not installed.
   */
  private static final String[] _REQUIRED_BUNDLES = {
      "org.apache.felix.scr",
      "com.ellelia.xtest.logging.api",
      "com.ellelia.xtest.services.api",
      "com.ellelia.xtest.common",
      "com.ellelia.xtest.lic.client",
      "com.ellelia.jtest.common"
  };

  private final Set<Path> _bundlePaths;

  private JtestBundlesLoader( Set<Path> bundlePaths ) {
    _bundlePaths = bundlePaths;
  }

  public static JtestBundlesLoader createLoader( Path installDir ) throws EngineException {
    if( installDir == null ) {
      throw new NullPointerException( "Provided installation directory cannot be null!" );
    }
    installDir = installDir.toAbsolutePath();

    // The deque acts as a stack: the three base directories are added in order, and pop takes from
    // the front. Subfolders are pushed onto the front, so each folder's whole subtree is scanned
    // before the next base directory.
    Deque<Path> bundleDirs = new ArrayDeque<>( _BUNDLE_DIRS.length );
    for( Path bundleDir : _BUNDLE_DIRS ) {
      bundleDirs.add( installDir.resolve( bundleDir ) );
    }

    // A LinkedHashSet keeps discovery order, which becomes install order, and holds each path
    // once.
    LinkedHashSet<Path> bundlePaths = new LinkedHashSet<>();
    findBundles( bundleDirs, bundlePaths );

    return new JtestBundlesLoader( bundlePaths );
  }

  private static void findBundles(
      Deque<Path> bundleDirs, Collection<Path> bundlePaths ) throws EngineException
  {
    if( bundleDirs.isEmpty() ) {
      return;
    }

    Path bundleDir = bundleDirs.pop();

    // A missing base directory is skipped rather than treated as an error.
    if( Files.isDirectory( bundleDir ) ) {
      try( DirectoryStream<Path> directoryStream = Files.newDirectoryStream( bundleDir ) ) {
        for( Path subPath : directoryStream ) {
          if( Files.isDirectory( subPath ) ) {
            bundleDirs.push( subPath );
          } else if( _JAR_MATCHER.matches( subPath.getFileName() ) ) {
            bundlePaths.add( subPath );
          }
        }
      } catch( IOException e ) {
        // A failure listing any directory aborts the whole scan.
        throw new EngineException( e );
      }
    }

    // Recurses once per directory visited, so call depth grows with the total number of folders.
    findBundles( bundleDirs, bundlePaths );
  }

  public void loadBundles( BundleContext context, FrameworkWiring wiring )
    throws EngineException
  {
    if( context == null ) {
      throw new NullPointerException( "Provided bundle context cannot be null!" );
    }
    if( wiring == null ) {
      throw new NullPointerException( "Provided framework wiring cannot be null!" );
    }

    BundleResolver resolver = new BundleResolver( wiring, _REQUIRED_BUNDLES );

    for( Path bundlePath : _bundlePaths  ) {
      Bundle bundle;
      try ( InputStream input = Files.newInputStream( bundlePath ) ) {
        bundle = context.installBundle( bundlePath.toUri().toString(), input );
      } catch( BundleException | IOException e ) {
        throw new EngineException( e );
      }

      // Resolution is tried after every install, so loading ends at the first jar that completes
      // the required set; if the jars run out first, the exception below is thrown, and bundles
      // already installed stay installed.
      resolver.resolveBundle( bundle );
      if( resolver.areAllResolved() ) {
        return;
      }
    }

    throw new EngineException(
        "Unable to load all of the necessary Jtest libraries." );
  }

}

package com.ellelia.jtest.controller.internal.osgi;

import com.ellelia.jtest.common.basic.constants.EArgToProperty;
import com.ellelia.jtest.controller.internal.ControllerExitCodeHolder;
import com.ellelia.jtest.controller.internal.configuration.JtestApplicationContext;
import com.ellelia.xtest.common.BundleUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.nativecode.NativeLibsUtil;
import com.ellelia.xtest.common.services.simulator.OSGiServicesProviderSimulator;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Command line start of the Java analysis: does the part of the host program. It turns the command
 * line arguments into the framework properties named by {@link EArgToProperty}, installs the
 * services declared by the OSGI-INF component descriptors found on the class path, starts an OSGi
 * framework with the controller bundle ({@link ControllerActivator}) and ends with the exit code of
 * the controller.
 */
public final class JtestLauncher {

  private static final String CONTROLLER_BUNDLE = "com.ellelia.jtest.controller"; //$NON-NLS-1$

  private JtestLauncher() {}

  public static void main( String[] args ) throws Exception {
    int exitCode;
    try {
      exitCode = run( args );
    } catch( IllegalArgumentException exc ) {
      System.err.println( exc.getMessage() );
      exitCode = 1;
    }
    System.exit( exitCode );
  }

  /**
   * @return exit code of the run
   */
  public static int run( String[] args ) throws Exception {
    Map<String, String> properties = toProperties( args );
    NativeLibsUtil.configure( CONTROLLER_BUNDLE, null );
    // Holds the framework storage and the generated controller bundle; it is deleted in the
    // finally block below.
    Path workDir = Files.createTempDirectory( "jtest-launcher" ); //$NON-NLS-1$

    // Only the bundles found on the class path are read, not other folders or jars next to them
    // (such as the classes folder next to the jar built from it).
    Set<String> bundleNames = new HashSet<String>();
    OSGiServicesProviderSimulator services = new OSGiServicesProviderSimulator( findPluginDirs( bundleNames ), workDir.toFile(),
      bundleNames::contains );
    // Set before the framework starts, so lookups made from the controller bundle find these
    // services.
    ServiceUtil.setServicesProvider( services );
    services.install();

    Map<String, String> config = new HashMap<String, String>( properties );
    config.put( Constants.FRAMEWORK_STORAGE, workDir.resolve( "framework" ).toString() ); //$NON-NLS-1$
    config.put( Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT );
    // With boot delegation of every package to the application class loader, bundles load classes
    // from the launcher class path. The generated controller jar holds no classes, so its
    // activator is found this way.
    config.put( Constants.FRAMEWORK_BOOTDELEGATION, "*" ); //$NON-NLS-1$
    config.put( Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP );
    config.put( "felix.service.urlhandlers", Boolean.FALSE.toString() ); //$NON-NLS-1$

    // next() throws NoSuchElementException when no FrameworkFactory implementation is on the class
    // path.
    FrameworkFactory factory = ServiceLoader.load( FrameworkFactory.class ).iterator().next();
    Framework framework = factory.newFramework( config );
    try {
      framework.start();
      File bundleJar = createControllerBundle( workDir );
      Bundle bundle = framework.getBundleContext().installBundle( bundleJar.toURI().toString() );
      bundle.start();
      // Blocks with no timeout until the framework stops. The exit code is read only after that.
      framework.waitForStop( 0 );
    } finally {
      // Runs even when startup fails, so the services are uninstalled and the temporary folder is
      // removed.
      services.uninstall();
      FileUtil.recursiveDelete( workDir.toFile() );
    }
    return ControllerExitCodeHolder.getExitCode();
  }

  /**
   * Turns <code>-name value</code> arguments into the properties of {@link EArgToProperty}; values of
   * a repeated argument are joined, flags without a value are <code>true</code>.
   */
  static Map<String, String> toProperties( String[] args ) {
    Map<String, String> properties = new HashMap<String, String>();
    StringBuilder commandLine = new StringBuilder();
    for( int i = 0; i < args.length; i++ ) {
      // Records the arguments as typed, before file values are made absolute.
      commandLine.append( i > 0 ? " " : "" ).append( args[i] ); //$NON-NLS-1$ //$NON-NLS-2$
      EArgToProperty arg = find( args[i] );
      if( arg == null ) {
        throw new IllegalArgumentException( "Unknown option: " + args[i] ); //$NON-NLS-1$
      }
      String sValue = Boolean.TRUE.toString();
      // The next argument is a value unless it starts with ARG_CHAR, so a value starting with
      // ARG_CHAR is read as the next option instead.
      if( i + 1 < args.length && !args[i + 1].startsWith( EArgToProperty.ARG_CHAR ) ) {
        sValue = args[++i];
        commandLine.append( ' ' ).append( sValue );
      } else if( !arg.isBooleanFlag() && !arg.isFlag() && !arg.isOptional() ) {
        throw new IllegalArgumentException( "Missing value of option: " + args[i] ); //$NON-NLS-1$
      }
      if( arg.isFile() ) {
        sValue = new File( sValue ).getAbsolutePath();
      }
      String sKey = arg.getPropertyKey();
      // A repeated multiple option appends its encoded value, e.g. "-data a -data b" gives encoded
      // "a", the separator, then encoded "b". For any other option the last value wins.
      if( arg.isMultiple() ) {
        String sEncoded = EArgToProperty.encodeMultiplePart( sValue, JtestApplicationContext.MULTIPLE_SEPARATOR );
        String sPrevious = properties.get( sKey );
        sValue = sPrevious == null ? sEncoded : sPrevious + JtestApplicationContext.MULTIPLE_SEPARATOR + sEncoded;
      }
      properties.put( sKey, sValue );
    }
    properties.put( EArgToProperty.RUNTIME_CMDLINE.getPropertyKey(), commandLine.toString() );
    // When no install folder is given, the system property of the same key is used, else the
    // current folder, made absolute.
    if( !properties.containsKey( EArgToProperty.INSTALLDIR.getPropertyKey() ) ) {
      String sInstallDir = System.getProperty( EArgToProperty.INSTALLDIR.getPropertyKey(), "." ); //$NON-NLS-1$
      properties.put( EArgToProperty.INSTALLDIR.getPropertyKey(), new File( sInstallDir ).getAbsolutePath() );
    }
    return properties;
  }

  private static EArgToProperty find( String sArg ) {
    String sClean = EArgToProperty.cleanCmdLineArg( sArg );
    for( EArgToProperty arg : EArgToProperty.values() ) {
      // Entries whose argument is only ARG_CHAR never match.
      if( !EArgToProperty.ARG_CHAR.equals( arg.getCmdlineArg() )
        && EArgToProperty.cleanCmdLineArg( arg.getCmdlineArg() ).equals( sClean ) ) {
        return arg;
      }
    }
    return null;
  }

  /**
   * @param bundleNames receives the names of these bundles (the folder name, the jar name without
   *          extension, and <code>null</code> for jars without symbolic name)
   * @return folders holding the bundles (folders or jars) with the OSGI-INF component descriptors
   *         found on the class path
   */
  private static File[] findPluginDirs( Set<String> bundleNames ) throws IOException, URISyntaxException {
    Set<File> dirs = new LinkedHashSet<File>();
    // One URL for each class path root that holds an OSGI-INF folder.
    Enumeration<URL> urls = JtestLauncher.class.getClassLoader().getResources( "OSGI-INF" ); //$NON-NLS-1$
    while( urls.hasMoreElements() ) {
      URL url = urls.nextElement();
      // For a jar, its folder is a plugin folder and both the file name and the bundle name are
      // accepted.
      if( "jar".equals( url.getProtocol() ) ) { //$NON-NLS-1$
        File jar = new File( ((JarURLConnection)url.openConnection()).getJarFileURL().toURI() );
        dirs.add( jar.getParentFile() );
        bundleNames.add( FileUtil.getNoExtensionName( jar ) );
        bundleNames.add( BundleUtil.getBundleName( jar ) );
      } else if( "file".equals( url.getProtocol() ) ) { //$NON-NLS-1$
        // The URL points to bundle/OSGI-INF. Its parent is the bundle folder, and the folder above
        // that is the plugin folder. The LinkedHashSet keeps class path order and drops repeated
        // folders.
        File bundleDir = new File( url.toURI() ).getParentFile();
        dirs.add( bundleDir.getParentFile() );
        bundleNames.add( bundleDir.getName() );
      }
    }
    return dirs.toArray( new File[dirs.size()] );
  }

  private static File createControllerBundle( Path workDir ) throws IOException {
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();
    attributes.put( Attributes.Name.MANIFEST_VERSION, "1.0" ); //$NON-NLS-1$
    attributes.putValue( Constants.BUNDLE_MANIFESTVERSION, "2" ); //$NON-NLS-1$
    attributes.putValue( Constants.BUNDLE_SYMBOLICNAME, CONTROLLER_BUNDLE );
    attributes.putValue( Constants.BUNDLE_VERSION, "1.0.0" ); //$NON-NLS-1$
    attributes.putValue( Constants.BUNDLE_ACTIVATOR, ControllerActivator.class.getName() );
    File jar = workDir.resolve( CONTROLLER_BUNDLE + ".jar" ).toFile(); //$NON-NLS-1$
    // The jar holds only the manifest.
    try( JarOutputStream out = new JarOutputStream( new FileOutputStream( jar ), manifest ) ) {
      out.flush();
    }
    return jar;
  }
}

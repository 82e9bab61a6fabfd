package com.ellelia.xtest.cpp.util.build;

import com.ellelia.xtest.cpp.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The project data given for a run in the properties file named by the system property
 * {@value #PROJECT_DATA_FILE_PROPERTY}; its keys are <code>&lt;project name&gt;.&lt;key&gt;</code>
 * (the key is what follows the last dot). Without the property no project data is available.
 */
public final class CustomProjectDataProvider {

  /** System property naming the project data file. */
  public static final String PROJECT_DATA_FILE_PROPERTY = "com.ellelia.xtest.cpp.project.data.file"; //$NON-NLS-1$

  /**
   * This is the provider for the file in _INSTANCE_FILE, which is null when the property was
   * unset.
   */
  private static CustomProjectDataProvider _INSTANCE = null;
  private static String _INSTANCE_FILE = null;

  private final Map<String, CustomProjectData> _projects;

  private CustomProjectDataProvider( Map<String, CustomProjectData> projects ) {
    _projects = projects;
  }

  /**
   * @return the provider of the project data file named by the system property (read once per
   *         file)
   * @throws FileNotFoundException if the named file does not exist
   */
  public static synchronized CustomProjectDataProvider getInstance() throws FileNotFoundException {
    String sFile = System.getProperty( PROJECT_DATA_FILE_PROPERTY );
    // Re-read whenever the property changed since the last call, including being set or cleared.
    if( (_INSTANCE == null) || ((sFile == null) ? (_INSTANCE_FILE != null) : !sFile.equals( _INSTANCE_FILE )) ) {
      // If read throws, neither field changes, so the next call tries again. Without the property
      // the provider has no projects and isAvailable() is false.
      _INSTANCE = new CustomProjectDataProvider( (sFile != null) ? read( new File( sFile ) ) : null );
      _INSTANCE_FILE = sFile;
    }
    return _INSTANCE;
  }

  private static Map<String, CustomProjectData> read( File file ) throws FileNotFoundException {
    if( !file.isFile() ) {
      throw new FileNotFoundException( "Project data file not found: " + file.getAbsolutePath() ); //$NON-NLS-1$
    }
    Properties props = new Properties();
    InputStream input = new FileInputStream( file );
    try {
      props.load( input );
    } catch( IOException e ) {
      // Read errors are reported as FileNotFoundException too, so callers handle a single
      // exception type.
      throw new FileNotFoundException( "Cannot read project data file " + file.getAbsolutePath() + ": " + e.getMessage() ); //$NON-NLS-1$ //$NON-NLS-2$
    } finally {
      IOUtil.close( input );
    }
    Map<String, Map<String, String>> properties = new LinkedHashMap<String, Map<String, String>>();
    for( String sKey : props.stringPropertyNames() ) {
      // The key is split at its last dot: "app.core.compiler_id" gives project "app.core" and key
      // "compiler_id".
      int idx = sKey.lastIndexOf( '.' );
      // Keys without a dot, or whose only dot comes first, belong to no project and are dropped.
      if( idx <= 0 ) {
        continue;
      }
      String sProject = sKey.substring( 0, idx );
      Map<String, String> projectProperties = properties.get( sProject );
      if( projectProperties == null ) {
        projectProperties = new LinkedHashMap<String, String>();
        properties.put( sProject, projectProperties );
      }
      // A key ending with a dot is stored under the empty key.
      projectProperties.put( sKey.substring( idx + 1 ), props.getProperty( sKey ) );
    }
    Map<String, CustomProjectData> projects = new LinkedHashMap<String, CustomProjectData>();
    for( Map.Entry<String, Map<String, String>> entry : properties.entrySet() ) {
      projects.put( entry.getKey(), new CustomProjectData( entry.getKey(), entry.getValue() ) );
    }
    return projects;
  }

  /**
   * @return <code>true</code> if project data was given for the run
   */
  public boolean isAvailable() {
    return _projects != null;
  }

  /**
   * @return the data of the project, <code>null</code> if none was given
   */
  public CustomProjectData getCustomProjectData( String sProjectName ) {
    return (_projects != null) ? _projects.get( sProjectName ) : null;
  }

  /**
   * @return the data of all projects (empty if none was given)
   */
  public Collection<CustomProjectData> getCustomProjectDataCollection() {
    return (_projects != null) ? Collections.unmodifiableCollection( _projects.values() ) : Collections.<CustomProjectData>emptyList();
  }
}

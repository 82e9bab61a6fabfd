/*
 * Supplies one source file's build data by reading a deep-cache text file of key=value lines, but
 * only on first access. Each getter calls initialize, which parses the whole file once under the
 * object's lock and stores the command, working directory, environment, compiler and project name
 * in fields. The file is named at construction, and values are taken from lines with BdfFileReader
 * helpers. The keys match what UBdfCache.prepareCachedSourceFileInput writes.
 */
package com.ellelia.xtest.cpp.scope.bdf.cache;

import com.ellelia.xtest.cpp.api.build.IBuildData;
import com.ellelia.xtest.cpp.scope.bdf.BdfFileReader;
import com.ellelia.xtest.cpp.scope.bdf.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Deep BDF cache.
 * 
 * Lazy restore of build data from a key=value text file.
 */
public class BdfBuildDataProxy implements IBuildData
{
  
  BdfBuildDataProxy( File storage )
  {
    _storage = storage;
  }

  public String[] getBuildCommand()
  {
    initialize();
    return _buildCommand;
  }

  public File getWorkingDir()
  {
    initialize();
    return _workingDir;
  }

  public String[] getEnvironment()
  {
    initialize();
    return _environment;
  }

  public String getCompilerID()
  {
    initialize();
    return _compilerID;
  }
  public String getBdfProjectName()
  {
    initialize();
    return _projectName;
  }

  /**
   * Synchronized so that concurrent getters trigger only one parse. _initialized is set even after
   * an IOException, so a failed read is not retried, and any field not reached keeps its null
   * default.
   */
  private synchronized void initialize()
  {
    if (_initialized) return;

    BufferedReader _reader = null;
    try
    {
      List<String>       command    = new ArrayList<String>();
      List<File>         envFiles   = new ArrayList<File>();
      List<String>       envAdd     = new ArrayList<String>();
      List<String>       envRemove  = new ArrayList<String>();
    
      _reader = new BufferedReader(new FileReader(_storage));
      String line = _reader.readLine();
      while ( line != null )
      {
        // Each line is matched by key prefix. Unknown keys such as file= are skipped, and for
        // single-valued keys a later line overwrites an earlier one.
        if( line.startsWith( "project_name=" ))
        {
          _projectName = BdfFileReader.getValue( line );
        }
        else if (line.startsWith( _COMPILER_KEY ))
        {
          _compilerID = BdfFileReader.getValue( line );
        }
        else if (line.startsWith( "working_dir=" ))
        {
          _workingDir = new File(BdfFileReader.getValue( line ));
        }
        else if (line.startsWith("arg="))
        {
          command.add( BdfFileReader.getValue( line ) );
        }
        else if (line.startsWith( "env=" ))
        {
          envAdd.add( BdfFileReader.getValue( line ) );
        }
        else if (line.startsWith( "envFile=" ))
        {
          String envPath = BdfFileReader.getValue(line);
          File envFile = new File(envPath);
          envFiles.add(envFile);
        }
        else if (line.startsWith( "env-=" ))
        {
          envRemove.add( BdfFileReader.getValue( line ) );
        }
        line = _reader.readLine();
      }

      _buildCommand = command.toArray( new String[command.size()] );
      // Added, removed and file-based environment entries are kept in separate lists, so the order
      // of those lines relative to each other in the file does not affect what is passed to
      // computeEnvironment.
      _environment = BdfFileReader.computeEnvironment( envFiles, envAdd, envRemove );

    }
    catch ( IOException ioe )
    {
      Logger.getLogger().error( "Cannot initialize deep cache from: " + _storage, ioe );
    }
    finally
    {
      if (_reader != null)
      {
        try
        {
          _reader.close();
        }
        catch ( IOException ioe )
        {
          Logger.getLogger().error(ioe);
        }
      }
    }

    _initialized = true;
  }

  private final File _storage;

  private String[] _buildCommand = null;
  private File _workingDir = null;
  private String[] _environment = null;
  private String _compilerID = null;
  private String _projectName = null;

  private boolean _initialized = false;
  
  // constants
  static final String _COMPILER_KEY = "compiler=";

}

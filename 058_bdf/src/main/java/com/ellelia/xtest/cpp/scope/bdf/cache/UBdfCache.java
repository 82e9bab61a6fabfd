/*
 * Saves and restores parsed BDF build data in two layers. A shallow file lists project=path pairs,
 * followed by #VER= and #CTX= metadata lines. A deep-cache directory holds one key=value file per
 * source file, named after the hash code of its absolute path. prepareCachedSourceFileInput writes
 * a deep file and returns an input backed by a lazy BdfBuildDataProxy, dumpShallowCache records a
 * list of inputs, and readFromCache rebuilds inputs from both layers. contextObjects and
 * computeContextHash produce a context value, readStoredMetaData reads metadata lines back, and
 * cleanCache empties both layers.
 */
package com.ellelia.xtest.cpp.scope.bdf.cache;

import com.ellelia.xtest.cpp.scope.bdf.BdfFileReader;
import com.ellelia.xtest.cpp.scope.bdf.BdfSourceFileInput;
import com.ellelia.xtest.cpp.scope.bdf.Logger;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.string.IStringConstants;
import com.ellelia.xtest.cpp.util.variable.EnvironmentVariableResolver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

public class UBdfCache
{

  private UBdfCache()
  {
    // prevent instantiation
  }

  //-----------------------------------------------------------------------------

  public static void dumpShallowCache( File shallowCacheFile, Collection<BdfSourceFileInput> bdfSourceFiles, String contextHash )
    throws BdfCacheException
  {
    final long cacheStartTime = System.currentTimeMillis();
    BufferedWriter writer = null;
    try
    {
      // FileWriter truncates an existing shallow file. One PROJECT=ABSOLUTE_PATH line is written
      // per input in iteration order, and the metadata comes last.
      writer = new BufferedWriter(new FileWriter(shallowCacheFile));
      for ( BdfSourceFileInput bdfSourceFile : bdfSourceFiles )
      {
        writer.write(bdfSourceFile.getBdfProjectName());
        writer.write("=");
        String path = bdfSourceFile.getFileLocation().getAbsolutePath();
        writer.write(path);
        writer.write(IStringConstants.LINE_SEPARATOR);
      }
      // The output ends with #VER=1 and then #CTX= plus the hash, with no separator after the
      // hash. The elapsed time is logged in finally, so it appears even when writing fails.
      writer.write( VERSION_ENTRY );
      writer.write( CACHE_VERSION );
      writer.write( IStringConstants.LINE_SEPARATOR );
      writer.write( CONTEXT_ENTRY );
      writer.write(contextHash);
    }
    catch ( IOException ioe )
    {
      throw new BdfCacheException("Cannot dump BDF shallow cache to file " + shallowCacheFile, ioe );
    }
    finally
    {
      if ( writer != null )
      {
        try
        {
          writer.close();
        }
        catch ( IOException ioe )
        {
          Logger.getLogger().warn(ioe);
        }
      }
      Logger.getLogger().info( "BDF cache - shallow file created: [" + ( System.currentTimeMillis() - cacheStartTime ) + " ms]" ); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  //-----------------------------------------------------------------------------

  public static Collection<BdfSourceFileInput> readFromCache(File shallowCacheFile, File deepCacheDirectory) throws BdfCacheException
  {
    final long cacheStartTime = System.currentTimeMillis();
    BufferedReader shallowCacheReader = null;
    Collection<BdfSourceFileInput> bdfSourceFiles = new ArrayList<BdfSourceFileInput>();
    try
    {
      // An entry whose source file no longer exists is dropped with a warning. A listed source
      // whose deep cache file is missing aborts the whole read with BdfCacheException.
      shallowCacheReader = new BufferedReader(new FileReader(shallowCacheFile));

      String[] proj2file = null;

      String line = shallowCacheReader.readLine();
      File sourceFile = null;
      File cacheFile = null;
      while (line != null)
      {
        // Metadata entries (version, context) are ignored
        if (!line.startsWith("#") && line.length() > 0)
        {
          // Splits at the first '=' only, so the path may itself contain '='; e.g.
          // "core=/w/a=b/x.cpp" gives project core and path /w/a=b/x.cpp.
          proj2file = line.split("=", 2);
          if (proj2file.length == 2 && proj2file[0] != null && proj2file[1] != null)
          {
            // Intern projectname and filename to limit memory used by cache.
            proj2file[0] = BdfFileReader.POOL.get( proj2file[0] );
            proj2file[1] = BdfFileReader.POOL.get( proj2file[1] );
            sourceFile = new File(proj2file[1]);
            if (sourceFile.exists())
            {
              // The deep file name is the decimal hashCode of the stored absolute path, the same
              // rule prepareCachedSourceFileInput uses, so both sides must keep using absolute
              // paths. The name can be negative, e.g. "-1234".
              cacheFile = new File(deepCacheDirectory, Integer.toString(proj2file[1].hashCode()));
              if ( !cacheFile.isFile() )
              {
                 throw new BdfCacheException( "Non existing bdf cache file " + cacheFile);
              }
              // No build data is read here; the proxy parses cacheFile on first access.
              bdfSourceFiles.add( new BdfSourceFileInput( sourceFile, new BdfBuildDataProxy(cacheFile), proj2file[0]) );
            }
            else
            {
              Logger.getLogger().warn("Invalid data in shallow cache, non existing file rejected: " + sourceFile );
            }
          }
          else
          {
            Logger.getLogger().warn("Invalid data in shallow cache, should be [PROJ]=[FILE] but is: " + line ); //$NON-NLS-1$
          }
        }
        line = shallowCacheReader.readLine();
      }
    }
    catch ( IOException ioe )
    {
      throw new BdfCacheException( "Cannot read BDF cache " + shallowCacheFile, ioe );
    }
    finally
    {
      if ( shallowCacheReader != null )
      {
        try
        {
          shallowCacheReader.close();
        }
        catch ( IOException ioe )
        {
          Logger.getLogger().warn(ioe);
        }
      }
      Logger.getLogger().info( "BDF cache - loaded [" + ( System.currentTimeMillis() - cacheStartTime ) + " ms]" ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return bdfSourceFiles;
  }

  //-----------------------------------------------------------------------------

  public static BdfSourceFileInput prepareCachedSourceFileInput(File sourceFile, File workingDir, String[] buildCommand, String compilerID, String projectName,
    File deepCacheDirectory, List<File> cacheEnvFiles, List<String> cacheEnvAdd, List<String> cacheEnvRemove) throws BdfCacheException
  {
    BufferedWriter dataWriter = null;
    String fileLocation = sourceFile.getAbsolutePath();
    // Writes the deep cache file for one source, overwriting any file with the same hash-based
    // name, and returns an input whose build data is read lazily from it. The project name is not
    // written to this file; it travels in the returned input and in the shallow cache.
    File deepCacheFile = new File(deepCacheDirectory, Integer.toString(fileLocation.hashCode()));
    try
    {
      dataWriter = new BufferedWriter(new FileWriter(deepCacheFile));
      // Every later entry writes the line separator before itself, so the file has no trailing
      // separator. BdfBuildDataProxy skips this file= line.
      dataWriter.write("file=" + fileLocation);
      dataWriter.write(IStringConstants.LINE_SEPARATOR);
      
      dataWriter.write( BdfBuildDataProxy._COMPILER_KEY + compilerID );
      dataWriter.write(IStringConstants.LINE_SEPARATOR);
      // workingDir must be non-null. A null buildCommand writes no arg lines, but the three env
      // lists are iterated directly and so must be non-null.
      dataWriter.write("working_dir=" + workingDir.getAbsolutePath());
      if (buildCommand != null)
      {
        for (String s : buildCommand)
        {
          dataWriter.write(IStringConstants.LINE_SEPARATOR);
          dataWriter.write("arg=" + s);
        }
      }
      for (String s : cacheEnvAdd)
      {
        dataWriter.write(IStringConstants.LINE_SEPARATOR);
        dataWriter.write("env=" + s);
      }
      for (File f : cacheEnvFiles)
      {
        dataWriter.write(IStringConstants.LINE_SEPARATOR);
        dataWriter.write("envFile=" + f.getAbsolutePath());
      }
      for (String s : cacheEnvRemove)
      {
        dataWriter.write(IStringConstants.LINE_SEPARATOR);
        dataWriter.write("env-=" + s);
      }
    }
    catch ( IOException ioe )
    {
      throw new BdfCacheException("Error while dumping BDF deep cache file " + deepCacheFile, ioe);
    }
    finally
    {
      if (dataWriter != null)
      {
        try
        {
          dataWriter.close();
        }
        catch (IOException ioe)
        {
          Logger.getLogger().warn(ioe);
        }
      }
    }

    return new BdfSourceFileInput(sourceFile, new BdfBuildDataProxy(deepCacheFile), projectName);
  }

  //-----------------------------------------------------------------------------

  /**
   * Extracts metadata that was stored with a cache file.
   *
   * @param shallowCache shallow cache file
   * @param entries entries names list
   *
   * @return entries data values
   */
  public static String[] readStoredMetaData( File shallowCache, String[] entries ) throws BdfCacheException
  {
    // Returns an array parallel to entries: result[i] is the text after prefix entries[i] on the
    // last line that starts with it, or null if no line does. E.g. entries {VERSION_ENTRY,
    // CONTEXT_ENTRY} over a file ending in "#VER=1" and "#CTX=42" yield {"1", "42"}. A missing
    // file or null entries gives null instead of an array.
    if ( shallowCache.exists() && entries != null )
    {
      BufferedReader reader = null;
      String entryName = null;
      String[] result = new String[entries.length];

      String line = null;
      try
      {
        reader = new BufferedReader( new FileReader( shallowCache ) );

        line = reader.readLine();
        while ( line != null )
        {
          entryName = null;
          for ( int i = 0; i < entries.length; i++ )
          {
            entryName = entries[i];
            // Every entry is tested against each line, so one line can fill several slots when
            // prefixes overlap.
            if ( line.startsWith( entryName ) )
            {
              result[i] = line.substring( entryName.length() );
            }
          }
          line = reader.readLine();
        }
      }
      catch ( Exception e )
      {
        // line holds the last line read, which is null once the end of the file was reached.
        throw new BdfCacheException( "Cannot read BDF cache metadata: " + line + " from file: " + shallowCache, e);
      }
      finally
      {
        if ( reader != null )
        {
          try
          {
            reader.close();
          }
          catch ( IOException ioe )
          {
            Logger.getLogger().warn( ioe );
          }
        }
      }
      return result;
    }
    else
    {
      return null;
    }
  }

  //-----------------------------------------------------------------------------

  /**
   * Cleans cache data.
   * @throws BdfCacheException
   */
  public static void cleanCache(File shallowCacheFile, File deepCacheDirectory) throws BdfCacheException
  {
    final long cacheStartTime = System.currentTimeMillis();
    // A missing shallow file is accepted, but one that exists and cannot be deleted aborts before
    // the deep directory is touched.
    if ( shallowCacheFile.exists() && !shallowCacheFile.delete() )
    {
      throw new BdfCacheException( "Cannot remove shallow cache file: " + shallowCacheFile );
    }

    if ( deepCacheDirectory.exists() )
    {
      IOUtil.deleteRecursively( deepCacheDirectory );
    }
    // mkdirs returns false if the directory still exists, so a recursive delete that left it in
    // place also raises the exception. On success the deep directory exists and is freshly
    // created.
    if ( !deepCacheDirectory.mkdirs() )
    {
      throw new BdfCacheException( "Cannot create deep cache directory: " + deepCacheDirectory );
    }
    Logger.getLogger().info( "BDF cache - cleaned [" + ( System.currentTimeMillis() - cacheStartTime ) + " ms]" ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  //-----------------------------------------------------------------------------

  public static boolean isCacheEnabled(Properties config)
  {
    // If overriding bdf working dir globally, bdf cache should not be enabled
    final String overriddenWorkingDirRoot = config.getProperty( "cpptest.bdf.working.dir" ); //$NON-NLS-1$
    // A null or empty value leaves the override off.
    if ( overriddenWorkingDirRoot != null && !overriddenWorkingDirRoot.isEmpty() )
    {
      Logger.getLogger().debug( "Overriding of bdf working dir is enabled - bdf cache will not be used" );
      return false;
    }

    boolean useCache = false;
    try
    {
      String property = config.getProperty( BDF_CACHE_KEY );
      // parseBoolean yields true only for "true" in any letter case, so a missing key leaves the
      // cache off.
      useCache = Boolean.parseBoolean( property );
    }
    catch ( Exception e )
    {
      Logger.getLogger().warn( "Exception while parsing property " + BDF_CACHE_KEY, e );
    }
    return useCache;
  }

  // -----------------------------------------------------------------------------
  
  public static Collection<Object> contextObjects(Properties config, File bdfFile) throws BdfCacheException
  {
    final long cacheStartTime = System.currentTimeMillis();
    final EnvironmentVariableResolver envvarsResolver = EnvironmentVariableResolver.defaultInstance();
    // LinkedHashSet keeps first-insertion order and drops duplicates. The order matters because
    // computeContextHash is order-sensitive.
    Collection<Object> context = new LinkedHashSet<Object>();
    BufferedReader reader = null;
    try
    {
      final String sCompilerIDPattern = config.getProperty( "cpptest.compiler.family" );
      // The compiler family pattern always comes first and may be null, which the hash counts as
      // 0.
      context.add( sCompilerIDPattern );

      reader = new BufferedReader( new FileReader( bdfFile ) );
      String line = reader.readLine();
      String resolved = null;
      while ( line != null )
      {
        // Only lines containing '$' are passed to the resolver; the other lines add nothing to the
        // context.
        if ( line.indexOf( '$' ) < 0)
        {
          line = reader.readLine();
          continue;
        }

        resolved = envvarsResolver.resolveVariables( line );
        // A line is added only when resolution changed it, and it is added in its resolved form,
        // so the context follows the values the resolver substitutes.
        if ( !line.equals( resolved ) )
        {
          context.add( resolved );
        }
        line = reader.readLine();
      }
      // The language-option flag is added last as a Boolean, and the default "false" makes a
      // missing key count as disabled.
      context.add( "true".equalsIgnoreCase( config.getProperty( "cpptest.input.language.option.enabled", "false" ) ) );
    }
    catch (Exception e)
    {
      throw new BdfCacheException( "BDF cache - cannot compute contextObjects: " + bdfFile, e );
    }
    finally
    {
      if ( reader != null )
      {
        try
        {
          reader.close();
        }
        catch ( IOException ioe )
        {
          Logger.getLogger().warn( ioe );
        }
      }

      // Logged in finally, so the count and time appear even when reading fails.
      Logger.getLogger().info( "BDF cache - contextObjects (" + context.size() + ") computed [" + ( System.currentTimeMillis() - cacheStartTime ) + " ms]" );
    }
    return context;
  }

  // -----------------------------------------------------------------------------

  public static String computeContextHash(Iterable<Object> contextObjects)
  {
    final long cacheStartTime = System.currentTimeMillis();
    // Order-sensitive polynomial over element hash codes with start 17 and factor 37, where int
    // overflow wraps and a null element adds 0. E.g. hash codes 1 then 2 give 17*37+1 = 630, then
    // 630*37+2 = 23312. The decimal result may be negative.
    int hash = 17;
    for ( Object o : contextObjects )
    {
      if (o != null)
      {
        hash = hash * 37 + o.hashCode();
      }
      else
      {
        hash = hash * 37;
      }
    }
    String result = Integer.toString( hash );
    Logger.getLogger().info( "BDF cache - contextHash (" + result + ") computed [" + ( System.currentTimeMillis() - cacheStartTime ) + " ms]" );
    return result;
  }

  //-----------------------------------------------------------------------------

  // preferences
  public static final String BDF_CACHE_KEY = "cpptest.input.bdf.cache.enabled";

  // constants
  public static final String CACHE_VERSION = "1";
  /**
   * Both metadata prefixes start with '#', which keeps readFromCache from reading them as
   * project=path entries.
   */
  public static final String VERSION_ENTRY = "#VER="; //$NON-NLS-1$
  public static final String CONTEXT_ENTRY = "#CTX=";
}

package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.CompactLanguageElementsBuilder;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.PreanalysisDataFactory;
import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.processor.json.JsonCfgReader;
import com.ellelia.xtest.flowanalysis.cfg.processor.json.JsonCfgWriter;
import com.ellelia.xtest.flowanalysis.cfg.repository.ICfgRepository;
import com.ellelia.xtest.flowanalysis.cfg.repository.IJsonRevisionHandler;
import com.ellelia.xtest.flowanalysis.cfg.repository.ISessionCfgRepository;
import com.ellelia.xtest.flowanalysis.common.IJob;
import com.ellelia.xtest.language.api.JsonLangReader;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessorFactory;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A repository of graphs stored as JSON in a directory: one directory per analyzed file holding
 * the graphs of the file ("cfgs.json"), their language elements ("lang.json"), the revision of the
 * file they were built from ("revision.json") and the identifiers of the graphs ("ids.dat"). The
 * directory is written by the tool of the id and version of "repository.properties"; a directory
 * of another tool or version is not compatible.
 */
public class JsonCfgRepository implements ICfgRepository {

  /**
   * These names are the layout on disk; renaming one makes existing directories unreadable.
   */
  private static final String _PROPERTIES_FILE = "repository.properties"; //$NON-NLS-1$
  private static final String _TOOL_ID = "tool.id"; //$NON-NLS-1$
  private static final String _TOOL_VERSION = "tool.version"; //$NON-NLS-1$
  private static final String _CFGS_FILE = "cfgs.json"; //$NON-NLS-1$
  private static final String _LANGUAGE_FILE = "lang.json"; //$NON-NLS-1$
  private static final String _REVISION_FILE = "revision.json"; //$NON-NLS-1$
  private static final String _IDS_FILE = "ids.dat"; //$NON-NLS-1$

  private final File _directory;
  /**
   * False for additional repositories, which only read.
   */
  private final boolean _bWritable;
  private final ILanguageElementProcessorFactory _languageProcessorFactory;
  private final IJsonRevisionHandler _revisionHandler;
  private final String _sToolId;
  private final String _sToolVersion;

  /** Directories of the analyzed files by the identifiers of their graphs. */
  private final Map<ICfgIdentifier, File> _index = new LinkedHashMap<ICfgIdentifier, File>();

  public JsonCfgRepository( File directory, boolean bWritable, ILanguageElementProcessorFactory languageProcessorFactory,
                            IJsonRevisionHandler revisionHandler, String sToolId, String sToolVersion ) {
    _directory = directory;
    _bWritable = bWritable;
    _languageProcessorFactory = languageProcessorFactory;
    _revisionHandler = revisionHandler;
    _sToolId = sToolId;
    _sToolVersion = sToolVersion;
  }

  public File getDirectory() {
    return _directory;
  }

  @Override
  public synchronized void open() throws IOException {
    // Only a writable repository creates the directory and the tool stamp. An existing stamp is
    // kept, so compatibility is judged by the tool that first wrote the directory.
    if( _bWritable ) {
      _directory.mkdirs();
      File propertiesFile = new File( _directory, _PROPERTIES_FILE );
      if( !propertiesFile.exists() ) {
        Properties properties = new Properties();
        properties.setProperty( _TOOL_ID, _sToolId );
        properties.setProperty( _TOOL_VERSION, _sToolVersion );
        try( OutputStream stream = new FileOutputStream( propertiesFile ) ) {
          properties.store( stream, null );
        }
      }
    }
    // The index is rebuilt from disk on every open.
    _index.clear();
    File[] aInputDirectories = _directory.listFiles();
    // listFiles gives null when the directory is missing, for example an additional repository
    // that was never written. The repository is then empty.
    if( aInputDirectories == null ) {
      return;
    }
    for( File inputDirectory : aInputDirectories ) {
      // Only subdirectories hold graphs; repository.properties is skipped here.
      if( inputDirectory.isDirectory() ) {
        for( ICfgIdentifier identifier : readIdentifiers( inputDirectory ) ) {
          // An identifier found in two directories maps to the last one listed. listFiles has no
          // defined order.
          _index.put( identifier, inputDirectory );
        }
      }
    }
  }

  @Override
  public synchronized void close() {
    // Only the index is dropped; the files stay on disk.
    _index.clear();
  }

  /**
   * Removes all stored graphs.
   */
  @Override
  public synchronized void reset() {
    // Everything is deleted, including repository.properties. The directory then counts as
    // compatible, and the next writable open stamps it again.
    _index.clear();
    File[] aFiles = _directory.listFiles();
    if( aFiles != null ) {
      for( File file : aFiles ) {
        com.ellelia.xtest.flowanalysis.common.IOUtil.recursivelyRemove( file );
      }
    }
  }

  /**
   * Graphs are read from disk on each request, and the index is all that is kept in memory.
   */
  @Override
  public void clearInMemoryData() {
  }

  /**
   * An empty (or new) directory is compatible; a used one when the same tool and version wrote it.
   */
  @Override
  public boolean isRepositoryCompatible() {
    File propertiesFile = new File( _directory, _PROPERTIES_FILE );
    if( !propertiesFile.exists() ) {
      // A directory without a stamp, including one never written, counts as compatible.
      return true;
    }
    Properties properties = new Properties();
    try( InputStream stream = new FileInputStream( propertiesFile ) ) {
      properties.load( stream );
    } catch( IOException e ) {
      Logger.INSTANCE.warn( e );
      // A stamp that cannot be read counts as incompatible.
      return false;
    }
    // Both the id and the version must match. The tool id and version given to the constructor
    // must not be null.
    return _sToolId.equals( properties.getProperty( _TOOL_ID ) ) && _sToolVersion.equals( properties.getProperty( _TOOL_VERSION ) );
  }

  private File getInputDirectory( IFileTestableInput testableInput ) {
    File location = testableInput.getFileLocation().getAbsoluteFile();
    // The file name plus the hex hash of its absolute path keeps same-named files from different
    // folders in separate directories.
    return new File( _directory, location.getName() + '_' + Integer.toHexString( location.getPath().hashCode() ) );
  }

  @SuppressWarnings( "unchecked" )
  private static List<ICfgIdentifier> readIdentifiers( File inputDirectory ) {
    File idsFile = new File( inputDirectory, _IDS_FILE );
    if( !idsFile.exists() ) {
      // A directory without an identifier list contributes no graphs to the index.
      return Collections.emptyList();
    }
    try( ObjectInputStream input = new ObjectInputStream( new FileInputStream( idsFile ) ) {
      @Override
      protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
        String sName = desc.getName();
        // Only array classes and classes under java.lang., java.util. and com.ellelia.xtest. are
        // resolved. Any other class ends the read with an exception, and the directory is then
        // skipped. Identifier classes must stay under these prefixes.
        if( !sName.startsWith( "[" ) && !sName.startsWith( "java.lang." ) && !sName.startsWith( "java.util." ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            && !sName.startsWith( "com.ellelia.xtest." ) ) { //$NON-NLS-1$
          throw new InvalidClassException( sName, "Unexpected class in graph identifiers" ); //$NON-NLS-1$
        }
        return super.resolveClass( desc );
      }
    } ) {
      // Unchecked cast: the elements of the list are not checked here.
      return (List<ICfgIdentifier>)input.readObject();
    } catch( IOException | ClassNotFoundException e ) {
      Logger.INSTANCE.warn( "Cannot read graph identifiers of " + inputDirectory, e ); //$NON-NLS-1$
      // An unreadable list only skips this directory; open still succeeds.
      return Collections.emptyList();
    }
  }

  private static String read( File file ) throws IOException {
    // UTF-8, the same encoding storeCfgs writes with.
    return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
  }

  /**
   * Reads the language elements of the file, then its graphs.
   */
  private static IMethodCfg[] readCfgs( File inputDirectory, JsonLangReader jsonReader ) throws Exception {
    File languageFile = new File( inputDirectory, _LANGUAGE_FILE );
    // The language file is optional. Without it, or without a reader, only the graphs are read.
    if( languageFile.exists() && jsonReader != null ) {
      jsonReader.readJSON( read( languageFile ), true );
    }
    return new JsonCfgReader( read( new File( inputDirectory, _CFGS_FILE ) ) ).readMethodCfgs();
  }

  @Override
  public IMethodCfg retrieveCfg( ICfgIdentifier identifier, JsonLangReader jsonReader ) {
    File inputDirectory;
    // The lock covers only the index lookup, so file reads of different threads do not block each
    // other.
    synchronized( this ) {
      inputDirectory = _index.get( identifier );
    }
    if( inputDirectory == null ) {
      return null;
    }
    try {
      // The whole cfgs.json of the file is parsed for each lookup, and the first graph with the
      // identifier is returned.
      for( IMethodCfg cfg : readCfgs( inputDirectory, jsonReader ) ) {
        if( identifier.equals( cfg.getIdentifier() ) ) {
          return cfg;
        }
      }
    } catch( Exception e ) {
      // A read failure is logged, and the caller gets null, the same as for an unknown identifier.
      Logger.INSTANCE.warn( "Cannot read graphs of " + inputDirectory, e ); //$NON-NLS-1$
    }
    return null;
  }

  @Override
  public ICompactCfg retrieveCompactCfg( ICfgIdentifier identifier, JsonLangReader jsonReader ) {
    IMethodCfg cfg = retrieveCfg( identifier, jsonReader );
    if( cfg == null ) {
      return null;
    }
    // One graph goes in and its single compact form comes out.
    return PreanalysisDataFactory.createData( new ICfg[] { cfg }, new CompactLanguageElementsBuilder() )[0];
  }

  @Override
  public synchronized Collection<ICfgIdentifier> getAllCfgIds() {
    // A copy, so callers may iterate it while the index changes.
    return new ArrayList<ICfgIdentifier>( _index.keySet() );
  }

  /**
   * Writes the graphs of the file with its language elements and revision, replacing what was
   * stored for it.
   */
  @Override
  public void storeCfgs( IFileTestableInput testableInput, Collection<IMethodCfg> cfgs ) {
    // A read-only repository ignores writes without an error.
    if( !_bWritable ) {
      return;
    }
    File inputDirectory = getInputDirectory( testableInput );
    try {
      inputDirectory.mkdirs();
      StringWriter languageWriter = new StringWriter();
      StringWriter cfgsWriter = new StringWriter();
      new JsonCfgWriter( _languageProcessorFactory.getLanguageElementProcessor( languageWriter ) )
        .writeCfgs( cfgs.toArray( new ICfg[cfgs.size()] ), testableInput, cfgsWriter );
      // The JSON files are written before the identifier list. The index changes only after every
      // write succeeded, so a failure leaves the index as it was.
      Files.write( new File( inputDirectory, _LANGUAGE_FILE ).toPath(), languageWriter.toString().getBytes( StandardCharsets.UTF_8 ) );
      Files.write( new File( inputDirectory, _CFGS_FILE ).toPath(), cfgsWriter.toString().getBytes( StandardCharsets.UTF_8 ) );
      Files.write( new File( inputDirectory, _REVISION_FILE ).toPath(),
                   _revisionHandler.createJsonRevision( testableInput ).toString().getBytes( StandardCharsets.UTF_8 ) );
      List<ICfgIdentifier> identifiers = new ArrayList<ICfgIdentifier>();
      for( IMethodCfg cfg : cfgs ) {
        // A graph without an identifier is written to cfgs.json but cannot be looked up.
        if( cfg.getIdentifier() != null ) {
          identifiers.add( cfg.getIdentifier() );
        }
      }
      try( ObjectOutputStream output = new ObjectOutputStream( new FileOutputStream( new File( inputDirectory, _IDS_FILE ) ) ) ) {
        // The identifier classes must pass the class filter of readIdentifiers, or this list
        // cannot be read back.
        output.writeObject( new ArrayList<ICfgIdentifier>( identifiers ) );
      }
      synchronized( this ) {
        // Identifiers stored before for this file are dropped first, so graphs that are gone do
        // not stay indexed.
        _index.values().removeIf( directory -> directory.equals( inputDirectory ) );
        for( ICfgIdentifier identifier : identifiers ) {
          _index.put( identifier, inputDirectory );
        }
      }
    } catch( IOException | RuntimeException e ) {
      Logger.INSTANCE.error( "Cannot store graphs of " + testableInput.getFileLocation(), e ); //$NON-NLS-1$
    }
  }

  @Override
  public boolean isRepositoryFileRevisionMatching( IFileTestableInput testableInput ) {
    File revisionFile = new File( getInputDirectory( testableInput ), _REVISION_FILE );
    // Both the revision and the graphs must be present for a match.
    if( !revisionFile.exists() || !new File( getInputDirectory( testableInput ), _CFGS_FILE ).exists() ) {
      return false;
    }
    try {
      // A parse or handler failure counts as not matching.
      return _revisionHandler.isFileMatchRevision( new JSONObject( read( revisionFile ) ) );
    } catch( IOException | RuntimeException e ) {
      Logger.INSTANCE.debug( e );
      return false;
    }
  }

  @Override
  public synchronized boolean isEmpty( ITestConfigurationServiceContext serviceContext ) {
    // Emptiness comes from the index alone, so the repository is empty before open.
    return _index.isEmpty();
  }

  /**
   * Returns a job per stored file outside the processed files (and accepted by the pattern, a
   * regular expression on the path, when given) that reads its graphs into the session repository.
   */
  @Override
  public List<IJob> getInitializationJobs( Set<File> filesToReadCfgs, final ISessionCfgRepository sessionCfgRepository,
                                           final IConsole console, String sAcceptedFiles ) {
    List<IJob> jobs = new ArrayList<IJob>();
    Set<File> directories;
    synchronized( this ) {
      // Copied under the lock; the set keeps one entry per directory.
      directories = new java.util.LinkedHashSet<File>( _index.values() );
    }
    for( final File inputDirectory : directories ) {
      final String sInputPath = readInputPath( inputDirectory );
      // Skipped: directories whose input path cannot be read, files in filesToReadCfgs, and paths
      // the pattern rejects.
      if( sInputPath == null || filesToReadCfgs.contains( new File( sInputPath ) )
          || ( sAcceptedFiles != null && !sInputPath.matches( sAcceptedFiles ) ) ) {
        continue;
      }
      jobs.add( new IJob() {
        @Override
        public void execute() {
          // Errors are logged per job, so one bad directory does not stop the other jobs.
          try {
            List<IMethodCfg> cfgs = new ArrayList<IMethodCfg>();
            Collections.addAll( cfgs, readCfgs( inputDirectory, LanguageModelRepository.getLangReader() ) );
            for( IMethodCfg cfg : cfgs ) {
              sessionCfgRepository.store( cfg );
            }
            if( console != null ) {
              console.writeln( "Loaded analysis data: " + sInputPath ); //$NON-NLS-1$
            }
          } catch( Exception e ) {
            Logger.INSTANCE.warn( "Cannot read graphs of " + inputDirectory, e ); //$NON-NLS-1$
          }
        }
      } );
    }
    return jobs;
  }

  private static String readInputPath( File inputDirectory ) {
    try {
      // The input path comes from cfgs.json; any failure gives null.
      return new JsonCfgReader( read( new File( inputDirectory, _CFGS_FILE ) ) ).getInputPath();
    } catch( IOException | RuntimeException e ) {
      return null;
    }
  }

  /**
   * Reads the language elements of the stored files until the element of the key is known.
   */
  @Override
  public void readLanguageData( String sModelElementKey, JsonLangReader jsonReader ) {
    Set<File> directories;
    synchronized( this ) {
      directories = new java.util.LinkedHashSet<File>( _index.values() );
    }
    for( File inputDirectory : directories ) {
      // Checked before each directory, so reading stops as soon as the element is known.
      if( LanguageModelRepository.retrieve( sModelElementKey ) != null ) {
        return;
      }
      File languageFile = new File( inputDirectory, _LANGUAGE_FILE );
      try {
        String sJson = read( languageFile );
        // A plain text search, so files that cannot hold the key are not parsed.
        if( sJson.contains( sModelElementKey ) ) {
          jsonReader.readJSON( sJson, true );
        }
      } catch( Exception e ) {
        // A missing or unreadable language file is only logged at debug level.
        Logger.INSTANCE.debug( e );
      }
    }
  }

  /**
   * Reads the graphs stored for the file into the session repository.
   */
  @Override
  public void readCompactData( IFileTestableInput testableInput, ISessionCfgRepository sessionCfgRepository ) {
    // The directory is derived from the file, not from the index, so this works for files that are
    // not indexed.
    File inputDirectory = getInputDirectory( testableInput );
    try {
      List<IMethodCfg> cfgs = new ArrayList<IMethodCfg>();
      Collections.addAll( cfgs, readCfgs( inputDirectory, LanguageModelRepository.getLangReader() ) );
      sessionCfgRepository.store( testableInput, cfgs );
    } catch( Exception e ) {
      Logger.INSTANCE.warn( "Cannot read graphs of " + testableInput.getFileLocation(), e ); //$NON-NLS-1$
    }
  }

  @Override
  public void startCompactization() {
  }
}

/*
 * Maps files to authors using a list of path-pattern and author entries read from an XML mapping
 * file, ignoring line ranges entirely. Every lastAuthor or topAuthor call first runs load, which
 * rebuilds the matcher list when a reload is flagged or the configured XML path has changed. It
 * then checks the input's path against the matchers in order, retrying with the absolute file path
 * on a miss. load and findAuthor synchronize on the instance because they share the mapping list
 * and the reload flags.
 */
package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.authorship.computer.AbstractLocalAuthorshipComputer;
import com.ellelia.xtest.common.ParasoftException;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.regex.PathMatcher;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.scope.api.authorship.AuthorshipComputerException;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Common class for computers that obtain authorship from the
 * filepath-author XML mapping.
 */
public class XmlMapAuthorshipComputer extends AbstractLocalAuthorshipComputer
{

  /**
   * Single path to author mapping entry.
   */
  public static final class PathAuthorPair
  {
    /**
     * Property keys shared by toProperties and createFromProperties, so a pair written by one can
     * be read back by the other.
     */
    private static final String _AUTHOR_KEY = "author"; //$NON-NLS-1$
    private static final String _PATH_KEY = "path"; //$NON-NLS-1$
    public final String sPath;
    public final String sAuthor;

    public PathAuthorPair( String sPathParam, String sAuthorParam )
    {
      sPath = sPathParam;
      sAuthor = sAuthorParam;
    }

    public Properties toProperties()
    {
      Properties properties = new Properties();
      properties.setProperty( _AUTHOR_KEY, sAuthor );
      properties.setProperty( _PATH_KEY, sPath );
      return properties;
    }

    /**
     * Rejects a missing or whitespace-only author or path, checking the author first; for example
     * author "  " trims to length 0 and throws. Accepted values are stored untrimmed.
     */
    public static PathAuthorPair createFromProperties( Properties properties ) throws CreationException
    {
      String sAuthorProperty = properties.getProperty( PathAuthorPair._AUTHOR_KEY );
      String sPathProperty = properties.getProperty( PathAuthorPair._PATH_KEY );
      if( sAuthorProperty == null || sAuthorProperty.trim().length() <= 0 ) {
        throw new CreationException( "Got null or empty path mapping author" ); //$NON-NLS-1$
      }
      if( sPathProperty == null || sPathProperty.trim().length() <= 0 ) {
        throw new CreationException( "Got null or empty path mapping path" ); //$NON-NLS-1$
      }
      return new PathAuthorPair( sPathProperty, sAuthorProperty );
    }

    /**
     * Combines author then path with multiplier 31, treating null as 0, so pairs that are equal
     * under equals hash the same.
     */
    @Override
    public int hashCode()
    {
      final int nPrime = 31;
      int nResult = 1;
      nResult = nPrime * nResult + ((sAuthor == null) ? 0 : sAuthor.hashCode());
      nResult = nPrime * nResult + ((sPath == null) ? 0 : sPath.hashCode());
      return nResult;
    }

    @Override
    public boolean equals( Object obj )
    {
      if( this == obj ) {
        return true;
      }
      if( obj == null ) {
        return false;
      }
      if( getClass() != obj.getClass() ) {
        return false;
      }
      PathAuthorPair other = (PathAuthorPair)obj;
      if( sAuthor == null ) {
        if( other.sAuthor != null ) {
          return false;
        }
      } else if( !sAuthor.equals( other.sAuthor ) ) {
        return false;
      }
      if( sPath == null ) {
        if( other.sPath != null ) {
          return false;
        }
      } else if( !sPath.equals( other.sPath ) ) {
        return false;
      }
      return true;
    }
  }

  /**
   * Compiled form of a PathAuthorPair, holding the matcher built from the entry's path so paths
   * need not be reparsed on each lookup.
   */
  private static final class MatcherAuthorPair
  {
    public final PathMatcher matcher;
    public final String sAuthor;

    public MatcherAuthorPair( PathMatcher matcherParam, String sAuthorParam )
    {
      matcher = matcherParam;
      sAuthor = sAuthorParam;
    }

    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      sb.append( "MatcherAuthorPair: " ); //$NON-NLS-1$
      sb.append( "matcher=" ); //$NON-NLS-1$
      sb.append( matcher );
      sb.append( " author=" ); //$NON-NLS-1$
      sb.append( sAuthor );
      return sb.toString();
    }
  }

  public static class CreationException
  extends ParasoftException
  {

    private static final long serialVersionUID = 1299587847472347817L;

    public CreationException( String sMessage )
    {
      super( sMessage );
    }
  }

  /**
   * Keeps the entries in the order the mapping file lists them; findAuthor returns the first
   * match, so earlier entries take precedence.
   */
  private final List<MatcherAuthorPair> _authorshipMapping;

  /**
   * True after construction and after resetCache, forcing the next load to rebuild the mapping
   * even if the XML path is unchanged.
   */
  private boolean _bMustLoad = true;

  /**
   * Holds the configured path before variable substitution; load compares it with the current
   * preference to detect a change of file.
   */
  private String _sLoadedFileName = null;

  /**
   * Constructor.
   */
  public XmlMapAuthorshipComputer( IParasoftServiceContext context )
  {
    super( context );
    _authorshipMapping = new ArrayList<MatcherAuthorPair>();
  }

  /**
   * The line number is ignored because the mapping assigns one author per file.
   */
  public String lastAuthor( ITestableInput file, int nLine )
  throws AuthorshipComputerException
  {
    return this.lastAuthor( file );
  }

  public String lastAuthor( ITestableInput file, int nStartLine, int nEndLine )
  throws AuthorshipComputerException
  {
    return this.lastAuthor( file );
  }

  /**
   * Returns null when no entry matches either the input's path or its absolute path.
   */
  public String lastAuthor( ITestableInput input )
  {
    // get the authorship mapping
    this.load();

    // get path for the file
    String sAuthor = null;
    String sPath = TestableInputUtil.getPath( input );
    sAuthor = this.findAuthor( sPath );
    if( sAuthor != null ) {
      return sAuthor;
    }

    // no match for the path, try the absolute path as well
    File file = TestableInputUtil.getFile( input );
    if( file != null ) {
      String sLocalPath = file.getAbsolutePath();
      // Skips the second lookup when both strings are equal, since it would repeat the same failed
      // match.
      if( !sPath.equals( sLocalPath ) ) {
        sAuthor = this.findAuthor( sLocalPath );
      }
    }
    return sAuthor;
  }

  public String topAuthor( ITestableInput file, int nStartLine, int nEndLine )
  throws AuthorshipComputerException
  {
    return this.lastAuthor( file );
  }

  /**
   * Goes through each matcher and checks if it matches given path.
   * 
   * @param sPath
   *        Path of the file to find the author for
   * @return Name of author according to the mapping or null if no author
   *         matched the given <code>sPath</code>
   */
  private synchronized String findAuthor( String sPath )
  {
    // With an empty mapping, as after a failed or skipped load, every lookup returns null.
    if( _authorshipMapping.isEmpty() ) {
      return null;
    }

    // Check each of the authorship matchers
    for( MatcherAuthorPair pair : _authorshipMapping ) {
      // For a path matched by two entries, the author of the earlier entry is returned.
      if( pair.matcher.matches( sPath ) ) {
        return pair.sAuthor;
      }
    }
    return null;
  }

  /**
   * Clears the cache based on loaded XML file. Should be invoked when a XML file
   * used by this authorship computer has been modified.
   */
  @Override
  public void resetCache()
  {
    // Only sets flags; the mapping itself is rebuilt on the next lookup through load.
    _bMustLoad = true;
    _sLoadedFileName = null;
  }

  public String getKey()
  {
    return COMPUTER_KEY;
  }

  public static final String COMPUTER_KEY = "scope.xmlmap"; //$NON-NLS-1$

  public String getName()
  {
    return Messages.XmlBasedScopeComputer_Caption;
  }

  public String getDescription()
  {
    return Messages.XmlBasedScopeComputer_Tooltip;
  }

  public boolean isDefaultEnabled()
  {
    return false;
  }

  /**
   * A blank configured path leaves the current mapping and flags untouched, so a later call with a
   * valid path still loads.
   */
  private synchronized void load()
  {
    String sXmlFilePath = this.getXmlFilePath();
    if( sXmlFilePath == null || sXmlFilePath.trim().length() <= 0 ) {
      Logger.getLogger().warn( "Got null or empty XML path to load" ); //$NON-NLS-1$
      return;
    }
    if( _bMustLoad || this.isFileNameDifferent( sXmlFilePath ) ) {
      // Flags are updated before reading, so a read failure leaves an empty mapping that is not
      // retried until resetCache or a path change.
      _bMustLoad = false;
      _sLoadedFileName = sXmlFilePath;
      _authorshipMapping.clear();
      try {
        // Variables are resolved only for reading; the unresolved string is what gets stored and
        // compared.
        String sResolvedPath = VariablesResolverUtil.performSubstitution( sXmlFilePath, _context );
        // Entries come back with paths already normalized for PathMatcher, because loadMapping
        // asks the reader to prepare them.
        List<PathAuthorPair> readProperties = this.loadMapping( sResolvedPath );
        for( Iterator<PathAuthorPair> props = readProperties.iterator(); props.hasNext(); ) {
          PathAuthorPair pathAuthorPair = props.next();
          PathMatcher matcher = PathMatcher.createPathMatcher( pathAuthorPair.sPath );
          MatcherAuthorPair pair = new MatcherAuthorPair( matcher, pathAuthorPair.sAuthor );
          _authorshipMapping.add( pair );
        }
      } catch( XmlMapAuthorshipComputerUtil.XmlReadFailedException e ) {
        // A missing or unparsable file is logged only at debug level, and lookups then return
        // null.
        Logger.getLogger().debug( e );
      }
    }
  }

  /**
   * @return String - the path to authorship mapping file.
   */
  protected String getXmlFilePath()
  {
    // Subclasses may override this to supply a different mapping file.
    return this.getPreferences().getXmlPath();
  }

  /**
   * @param sXmlFilePath
   * @return list of path to author mappings read from the given file.
   */
  protected List<PathAuthorPair> loadMapping( String sXmlFilePath )
  throws XmlMapAuthorshipComputerUtil.XmlReadFailedException
  {
    // The reader receives the service's computers so that writing a mapping through it can reset
    // this computer's cache.
    XmlMapAuthorshipComputerUtil theUtil = new XmlMapAuthorshipComputerUtil( this.getComputers() );
    List<PathAuthorPair> readXmlList = theUtil.readXmlList( sXmlFilePath, true );
    return readXmlList;
  }

  /**
   * Prefers the preferences of the registered AuthorshipService; any other implementation, or
   * none, gets fresh preferences built from the context.
   */
  private AuthorshipPreferences getPreferences()
  {
    IAuthorshipService service = ServiceUtil.getService( IAuthorshipService.class, _context );
    if( service instanceof AuthorshipService ) {
      return ((AuthorshipService)service).getPreferences();
    } else {
      return new AuthorshipPreferences( _context );
    }
  }

  /**
   * Same fallback as getPreferences: the registered service's computers, or a new instance built
   * from the context.
   */
  private AuthorshipServiceComputers getComputers()
  {
    IAuthorshipService service = ServiceUtil.getService( IAuthorshipService.class, _context );
    if( service instanceof AuthorshipService ) {
      return ((AuthorshipService)service).getComputers();
    } else {
      return new AuthorshipServiceComputers( _context );
    }
  }

  /**
   * @param sNewFileName - file name
   * @return true if the loaded file is other than given sNewFileName
   */
  private boolean isFileNameDifferent( String sNewFileName )
  {
    // A null loaded name counts as different, so the first load always proceeds.
    if( _sLoadedFileName != null && _sLoadedFileName.equals( sNewFileName ) ) {
      return false;
    }
    return true;
  }
}

package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.locations.LocationsManager;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.internal.SuppressionsReferences;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.scope.api.IScopeResult;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Holder supporting session report data handling operations.
 * 
 */
public class ResultsSessionData extends SessionData {

  /** DOM representation of the <i><b>SessionData.xml</b></i> file. */
  private Document _document = null;
  /** Used locations manager, for rewriting locations before source location is resolved. */
  private ILocationsManager _locationsManager = null;
  /** All references grouped by suppressions. */
  private SuppressionsReferences _suppReferences = null;
  /** AUTHOR index. */
  private int _authorIdx = 1;
  /** serialized analyzers information */
  private final Map<String, IAnalyzerInfo> _analyzers = new HashMap<String, IAnalyzerInfo>();
  /** Parasoft Service context */
  private IParasoftServiceContext _context = null;
  /** Guards creation of the shared build id. */
  private static final Object LOCK = new Object();

  /**
   * Creates session and preserves controller reference.
   * @param controllerInfo controller information
   * @param context parasoft context or <code>null</code>
   */
  public ResultsSessionData( IControllerInfo controllerInfo, IParasoftServiceContext context ) {
    super( controllerInfo );

    // The start time is set before the build id is resolved, because a generated build id is
    // derived from it.
    _startTime = System.currentTimeMillis();
    _bCliMode = UApplication.isCommandLineMode();
    _context = context;

    if( context != null ) {
      // The controller display name, set by the superclass constructor, is published as a
      // preference for later variable resolution.
      context.getPreferences().setProperty( "resolved_tool_name_var", _sControllerDisplayName );
      //set the locations manager used during the session
      _locationsManager = LocationUtil.getLocationsManager( context );

      // Building id
      String sBuildId = VariablesResolverUtil.getResolvedProperty( "build.id", context );
      // A blank or whitespace-only build.id counts as absent and triggers a generated id; a given
      // id is stored trimmed.
      if( sBuildId == null || sBuildId.trim().length() <= 0 ) {
        _sBuildId = getBuildId( _startTime, context );
      } else {
        _sBuildId = sBuildId.trim();
      }

      // Execution Environment
      _sExecutionEnv = VariablesResolverUtil.getResolvedVariable( "exec_env", null, context );
      // User's name
      _sUser = VariablesResolverUtil.getResolvedVariable( "user_name", null, context );

      // Partial report status
      String sPartial = VariablesResolverUtil.getResolvedProperty( "report.partial", context );
      if( sPartial != null ) {
        // Only an explicitly present value changes the partial flag; any text other than "true",
        // ignoring case, parses as false.
        _bPartial = Boolean.parseBoolean( sPartial );
      }

      Logger.getLogger().info( "Getting " + IDtpServiceRegistry.class.getSimpleName() ); //$NON-NLS-1$
      IDtpServiceRegistry registry = ServiceUtil.getService( IDtpServiceRegistry.class, context );
      if( registry != null ) {
        // Project title
        _sProject = registry.getPreferences().getProject();
      }
    } else {
      // Without a context, a fresh locations manager is used, and the other context-derived fields
      // keep their superclass defaults.
      _locationsManager = new LocationsManager();
    }
  }

  /*
   * @see com.ellelia.xtest.reports.SessionData#initializeSessionTag()
   */
  @Override
  protected String initializeSessionTag() {

    if( _context == null ) {
      // Without a context, the session tag is the empty string.
      return "";
    }

    final IVariablesResolver resolver = VariablesResolverUtil.getGlobalVariablesResolver();
    final ReportSettings settings = new ReportSettings( _context, resolver );

    return ReportsUtil.getSessionTag( null, settings );
  }

  @Override
  protected String initializeScontrolBranch(){
    return VariablesResolverUtil.getResolvedVariable( "scontrol_branch", null, null, _context);
  }
  
  @Override
  protected String initializeProjectModule(){
    return VariablesResolverUtil.getResolvedVariable( "project_module", null, null, _context);
  }
  
  /**
   * Returns the build id stored for the given context, creating and storing it when not yet present.
   * @param startTime Start time in milliseconds
   * @param context Parasoft service context
   * @return Build id
   */
  private static String getBuildId( long startTime, IParasoftServiceContext context ) {
    // The lock is static, so check-and-store is serialized across all instances; sessions sharing
    // a context get the same generated build id.
    synchronized( LOCK ) {
      String sContextData = (String)ServiceContextLocalData.getContextData( context, "current_session_build_id" );
      if( sContextData == null ) {
        sContextData = ReportsUtil.getBuildId( startTime, context );
        ServiceContextLocalData.addContextData( context, "current_session_build_id", sContextData );
      }
      return sContextData;
    }
  }

  /**
   * Gets parasoft context stored in <code>SessionData</code>.
   * @return parasoft context
   */
  public IParasoftServiceContext getContext() {
    return _context;
  }

  /**
   * Gets document in which <i><b> sessionData.xml </b></i> is stored;
   * @return document in which <i><b> sessionData.xml </b></i> is stored.
   */
  public Document getDocument() {
    return _document;
  }

  /**
   * Sets document in which <i><b> sessionData.xml </b></i> is stored;
   * @param document document in which <i><b>sessionData.xml</b></i> is stored.
   */
  public void setSessionDataDocument( Document document ) {
    _document = document;
  }

  /**
   * Check if results session file exists in the XML report fragments directory.
   * @param context of checking session file.
   * @return true if session data file exists, false otherwise.
   */
  public static boolean isLastSessionFile( IParasoftServiceContext context ) {
    File xmlDir = getSessionDataDir( context );
    File xmlSessionDataFile = new File( xmlDir, "report_core.xml" );
    // Returns true only for a regular file; a directory with that name counts as absent.
    if( xmlSessionDataFile.exists() && xmlSessionDataFile.isFile() ) {
      return true;
    }
    return false;
  }

  /**
   * Gets temporary report data directory.
   * @param context current context
   * @return temporary report data directory.
   * @see ReportsGenerator#getReportsDataDir(IParasoftServiceContext)
   */
  public static File getSessionDataDir( IParasoftServiceContext context ) {
    // Calling this may trigger the one-time cleanup of old files for the context.
    return ReportsGenerator.getReportsDataDir( context );
  }

  /**
   * Gets manager of the locations.
   * @return manager of the locations.
   */
  synchronized public ILocationsManager getLocationsManager() {
    return _locationsManager;
  }

  /**
   * Gets class which is responsible for managing suppressions references.
   * @return <code>SuppressionsReferences</code>
   */
  synchronized public SuppressionsReferences getSuppressionsReferences() {
    // The references object is created lazily under the instance lock, so concurrent callers share
    // a single instance.
    if( _suppReferences == null ) {
      _suppReferences = new SuppressionsReferences( this );
    }
    return _suppReferences;
  }

 /**
  * Update session data based on given results.
  * Session data contains for example authors informations.
  * @param aResults IResults used for updating session data.
  */
public void updateSessionData( IResult[] aResults ) {
   for( IResult result : aResults ) {
     if(result instanceof IAnalyzerInfo) {
       IAnalyzerInfo analyzerInfo = (IAnalyzerInfo)result;
       String sAnalyzerId = analyzerInfo.getId();
       // The first analyzer info seen for an id is kept; later ones with the same id are ignored.
       if(!_analyzers.containsKey( sAnalyzerId )) {
         _analyzers.put( sAnalyzerId, analyzerInfo );
       }
     }
     else if( result instanceof IAttributedResult ) {
       if( result instanceof IViolation ) {
         // Any violation sets the flag, including scope results, which are still excluded from
         // author grouping below.
         _bContainsAnyViolation = true;
       }
       // Filtered scope results should not be grouped by author.
       if( !(result instanceof IScopeResult) ) {
         String sAuthor = ((IAttributedResult)result).getAttribute( "auth" );
         // Adds author to session statics set.
         addAuthor( sAuthor );
       }
     }
   }
}

 /**
  * Returns an array of serialized analyzers informations from the session
  * @return IAnalyzerInfo[] An array of serialized analyzers infromations
  */
 public IAnalyzerInfo[] getAnalyzers() {
   Collection<IAnalyzerInfo> analyzers = _analyzers.values();

   // Order follows HashMap iteration and is not defined.
   return analyzers.toArray( new IAnalyzerInfo[analyzers.size()]);
 }

 /**
  * Registers the author under the next sequential alias, unless the author is <code>null</code> or already known.
  * @param sAuthor author name
  */
 public void addAuthor( String sAuthor ) {
   if( sAuthor != null && !_authorsMap.containsKey( sAuthor ) ) {
     // Aliases count up from 1 in first-seen order, for example authors a, b, a give dev1 and
     // dev2. This method is not synchronized, so concurrent calls can race on the index.
     _authorsMap.put( sAuthor, "dev" + String.valueOf( _authorIdx ) );
     _authorIdx++;
   }
 }
}

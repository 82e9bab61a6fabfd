/*
 * Picks one control-flow graph for a method that has several of them, or throws
 * MultipleGraphsException when no single choice can be made. The static retrieve handles the
 * simple cases itself: no graph, one graph, Java paths and "dotnet" methods. For all other methods
 * it hands off to the instance from the scoped configuration. That instance first matches graphs
 * against the compilation units visited along the path, then against those units' projects. It
 * records unresolved methods in collections that exist only between init and finish.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.OneElementChecker;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.PathElementVisitorAdapter;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FALoggingOptions;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.IModelUnit;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Selects the cfg to be analyzed for a method that has multiple graphs:
 * <ul>
 * <li>for Java, the first cfg after sorting by source file path and cfg version;</li>
 * <li>otherwise, the cfg whose method belongs to one of the compilation units of the path;</li>
 * <li>otherwise, the only cfg whose method belongs to one of the projects of the path units;</li>
 * <li>if no cfg or more than one cfg matches, none is selected.</li>
 * </ul>
 */
public final class MultipleGraphsInfoRetriever {
  /**
   * Maps each unresolved method to the identifiers of its graphs' compilation units; it is null
   * outside init/finish.
   */
  private Map<IModelMethod, Set<String>> _calledMultipleGraphMethods = null;
  /**
   * Unresolved methods whose graphs had no compilation unit at all, so their debug message is
   * logged once per method.
   */
  private Set<IModelMethod> _calledMethodsWithoutCompilationUnit = null;
  /**
   * Shared prefix of the warning and of the exception message.
   */
  private static final String _MESSAGE = "Multiple graphs detected for method ";

  private IMethodCfg retrieveCfg( IModelMethod method, FlowPath path, IMethodInfo multiple )
    throws MultipleGraphsException {
    // All units in the path
    UnitCollector visitor = new UnitCollector();
    // Feeds every path element to the collector, which fills _pathUnits with the parent units of
    // the methods the path runs through.
    traverse( path, visitor );
    IMethodCfg[] cfgs = multiple.getCfgs();
    // First stage: the first graph in array order whose method's parent unit lies on the path wins
    // outright, even if later graphs also match.
    for( IMethodCfg cfg : cfgs ) {
      if( accept( cfg, visitor._pathUnits ) ) {
        return cfg;
      }
    }

    // Collect projects for all units from the path
    Set<IModelProject> pathUnitsProjects = new HashSet<>();
    for( IModelUnit pathUnit : visitor._pathUnits ) {
      IModelProject project = pathUnit.getProject();
      if( project != null ) {
        pathUnitsProjects.add( project );
      }
    }

    // Second stage needs exactly one match. With graphs A, B, C where only B and C are in a path
    // project: B sets the flag and returnCfg, C clears the flag, and returnCfg is never replaced,
    // so nothing is selected.
    boolean bOneProjectMatch = false;
    IMethodCfg returnCfg = null;
    for( IMethodCfg cfg : cfgs ) {
      IModelMethod cfgMethod = cfg.getMethod();
      if( (cfgMethod != null) && pathUnitsProjects.contains( cfgMethod.getProject() ) ) {
        if( bOneProjectMatch ) {
          // If more than one graph meet the condition, select none
          bOneProjectMatch = false;
        }
        if( returnCfg == null ) {
          // Remember the first graph meeting the condition
          bOneProjectMatch = true;
          returnCfg = cfg;
        }
      }
    }

    if( bOneProjectMatch ) {
      return returnCfg;
    }
    // Reached with zero or several project matches; the method is recorded before the exception.
    rememberMultipleGraphs( multiple, method );
    throw new MultipleGraphsException( _MESSAGE, method );
  }

  /**
   * Must run before any retrieveCfg that can fail, because rememberMultipleGraphs writes to these
   * collections; the concurrent types allow several analysis threads.
   */
  public void init() {
    _calledMultipleGraphMethods = new ConcurrentHashMap<>();
    _calledMethodsWithoutCompilationUnit = Collections.synchronizedSet( new HashSet<>() );
  }

  /**
   * After this, failing lookups need another init before the collections can be used again.
   */
  public void finish() {
    _calledMultipleGraphMethods = null;
    _calledMethodsWithoutCompilationUnit = null;
  }

  static IMethodCfg retrieve(
    IModelMethod method,
    IMethodInfoProvider methodInfoProvider,
    FlowPath path )
    throws MultipleGraphsException {
    IMethodInfo methodInfo = methodInfoProvider.getMethodInfo( method );
    final IMethodCfg[] cfgs = methodInfo.getCfgs();
    // Zero graphs gives null and one graph gives that graph, with no logging or selection.
    switch( cfgs.length ) {
      case 0:
        return null;
      case 1:
        return cfgs[0];
    }
    if( FALoggingOptions.INSTANCE.isDebugVerboseLogging() ) {
      Logger.INSTANCE.debug( cfgs.length + " cfgs found for method " + method.getName() );
    }
    // The Java case is chosen by the dialect of the path's simulation context, not the method's,
    // and it never throws. The array from getCfgs is sorted in place.
    if( "java".equals( path.getSimulationContext().getLanguageDialect().getId() ) ) {
      sortCfgs( cfgs );
      return cfgs[0];
    }
    // For "dotnet" methods several graphs always fail, without being recorded.
    if( "dotnet".equals( method.getLanguageDialect().getId() ) ) {
      throw new MultipleGraphsException( _MESSAGE, method );
    }
    // Uses the configuration's shared instance, so failures go into its collections.
    MultipleGraphsInfoRetriever retriever = Configuration.getScopedMethodInfoProvider().getMultipleGraphsInfoRetriever();
    return retriever.retrieveCfg( method, path, methodInfo );
  }

  public static void sortCfgs( final IMethodCfg[] cfgs ) {
    Arrays.sort( cfgs, new Comparator<IMethodCfg>() {
      @Override
      public int compare( IMethodCfg cfg1, IMethodCfg cfg2 ) {
        // Graphs with a source file sort before graphs without one, and two without compare equal.
        // Equal paths fall back to cfg version order; otherwise absolute paths compare
        // lexicographically, so "/a/X.java" precedes "/b/Y.java".
        SourceLocation location1 = cfg1.getLeader().getSourceLocation();
        SourceLocation location2 = cfg2.getLeader().getSourceLocation();
        String sPath1 = location1 == null ? null : location1.getFile().getAbsolutePath();
        String sPath2 = location2 == null ? null : location2.getFile().getAbsolutePath();
        if( sPath1 == null && sPath2 == null ) {
          return 0;
        }
        if( sPath2 == null ) {
          return -1;
        }
        if( sPath1 == null ) {
          return 1;
        }
        if( sPath1.equals( sPath2 ) ) {
          return cfg1.getCfgVersion().compareTo( cfg2.getCfgVersion() );
        }
        return sPath1.compareTo( sPath2 );
      }
    } );

    // Sorting leaves entries with the same path and version adjacent, so one pass over neighbours
    // finds every such pair. It only logs them, and the order stays as sorted.
    for( int i = 0; i < (cfgs.length - 1); i++ ) {
      SourceLocation location1 = cfgs[i].getLeader().getSourceLocation();
      SourceLocation location2 = cfgs[i + 1].getLeader().getSourceLocation();
      String sPath1 = location1 == null ? null : location1.getFile().getAbsolutePath();
      String sPath2 = location2 == null ? null : location2.getFile().getAbsolutePath();
      if( sPath1 != null && sPath2 != null && sPath1.equals( sPath2 )
        && cfgs[i].getCfgVersion().equals( cfgs[i + 1].getCfgVersion() ) ) {
        Logger.INSTANCE.error( "2 compared cfgs have the same filepath and cfg version,"
          + " method: " + cfgs[i].getMethod().getName()
          + ", path: " + sPath1 );
      }
    }
  }

  /**
   * Collects the distinct compilation unit identifiers of all graphs. Graphs whose method has no
   * parent unit contribute nothing.
   */
  private void rememberMultipleGraphs( IMethodInfo methodInfo, final IModelMethod request ) {
    Set<String> result = Collections.synchronizedSet( new HashSet<>() );
    final IMethodCfg[] cfgs = methodInfo.getCfgs();
    int len = cfgs.length;
    for( int i = 0; i < len; i++ ) {
      IModelUnit compilationUnit = cfgs[i].getMethod().getParentUnit();
      if( compilationUnit != null ) {
        result.add( compilationUnit.getIdentifier() );
      }
    }
    if( !result.isEmpty() ) {
      // put returns null only the first time a method is stored, so the warning appears once;
      // later calls replace the stored set.
      if( _calledMultipleGraphMethods.put( request, result ) == null ) {
        Logger.INSTANCE.warn( _MESSAGE + IStringConstants.LINE_SEPARATOR + request.getName() );
      }
    } else {
      // add is true only for a new method, which limits the debug message to one per method.
      if( _calledMethodsWithoutCompilationUnit.add( request ) ) {
        Logger.INSTANCE.debug( () -> "Got method without compilation unit: " + request );
      }
    }
  }

  //#########################################################################
  //# Auxiliary definitions
  //#########################################################################

  /** Aux: Accepts the graph whose method belongs to one of the path units */
  private static boolean accept( IMethodCfg graph, Set<IModelUnit> pathUnits ) {
    // A graph without a method, or whose method has no parent unit, never matches.
    IModelMethod method = graph.getMethod();
    if( method == null ) {
      return false;
    }
    IModelUnit parent = method.getParentUnit();
    return ((parent != null) && pathUnits.contains( parent ));
  }

  /** Aux: Iterative path traversal */
  private static void traverse( FlowPath path, IPathElementVisitor visitor ) {
    // Visits elements in the path's iteration order through a OneElementChecker wrapping the given
    // visitor.
    OneElementChecker checker = new OneElementChecker( visitor );
    Iterator<?> iterator = path.iterator();
    while( iterator.hasNext() ) {
      IPathElement element = (IPathElement)iterator.next();
      checker.visit( element );
    }
  }

  /** Aux: Collects units that exist along the path */
  private final static class UnitCollector extends PathElementVisitorAdapter {
    private final Set<IModelUnit> _pathUnits; // Retrieved units
    /**
     * Compared by identity with the current element's method, so consecutive elements of the same
     * method skip the unit lookup.
     */
    private IModelMethod _previous = null; // For optimization: Previous (and, possibly, the same) method is repeated many times

    /** Ctor */
    UnitCollector() {
      _pathUnits = new HashSet<>();
    }

    @Override
    public boolean preVisit( IPathElement element ) {
      IModelMethod method = element.getCfgElement().getCfg().getMethod();
      if( method == _previous ) {
        return false;
      }
      _previous = method;
      // A method left and later re-entered adds its unit again, which the set absorbs.
      IModelUnit parent = method.getParentUnit();
      if( parent != null ) {
        _pathUnits.add( parent );
      }
      return false;
    }

  }

}

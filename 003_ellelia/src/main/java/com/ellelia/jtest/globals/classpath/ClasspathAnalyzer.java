package com.ellelia.jtest.globals.classpath;

import com.ellelia.jtest.common.IClasspathAnalyzer;
import com.ellelia.jtest.context.api.IPath;
import com.ellelia.jtest.controller.api.analyzers.IAnalyzerAttacherService;
import com.ellelia.jtest.globals.DatabaseAnalyzer;
import com.ellelia.jtest.globals.utils.GlobalsServiceUtil;
import com.ellelia.jtest.standards.api.IGlobalsAnalyzerService;
import com.ellelia.jtest.util.profiler.JProfiler;
import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IBundleInfo;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.Collections;
import java.util.List;

/**
 * Collects binary classes from the classpath during the PRE Analysis phase.
 */
public class ClasspathAnalyzer extends DatabaseAnalyzer implements IClasspathAnalyzer {

    /**
     * Property extension ID to register extension binary classes collector.
     */
    public static final String        ANALYZER_ID        = "com.ellelia.jtest.globals.classpath.ClasspathAnalyzer";  //$NON-NLS-1$
    /**
     * Built once in the constructor and returned unchanged by getAnalyzerInfo.
     */
    private final IAnalyzerInfo _ANALYZER_INFO;

    /**
     * Message specifies analyzer in the results view.
     */
    private static final String ANALYZER_MESSAGE         = "Jtest classpath collector";

    /**
     * Lazily filled from the bundle info. It stays null while the bundle version is unknown.
     */
    private String _sVersion = null;
    private final static String ANALYZER_DEFAULT_VERSION = "1.0.0";

    public ClasspathAnalyzer() {
        super();
        _ANALYZER_INFO = this.initAnalyzerInfo();
    }

    /**
     * Called after <code>IAnalyzer</code> exemplars are instantiated to permit
     * checking configuration and then initialization will be made.
     * @param context analyzer's container context
     * @param console analyzer's console (report location, errors, messages...)
     * @return true if analyzer was properly configured.
     */
    @Override
    public boolean isEnabled( ITestConfigurationServiceContext context, IConsole console ) {
        // The analyzer is enabled if any globals service enables the classpath API. The database
        // is initialized and the analyzer attached to the CLASSPATH scope only then, once, for the
        // first such service.
        List<IGlobalsAnalyzerService> analyzers = ServiceUtil.getServices( IGlobalsAnalyzerService.class, context );
        for (IGlobalsAnalyzerService analyzer : analyzers) {
            if (analyzer.isClasspathAPIEnabled( context, console )) {
                initDatabase( context );

                final IAnalyzerAttacherService attacherService = ServiceUtil.getService( IAnalyzerAttacherService.class,
                    context );
                attacherService.getAttacherFor( IAnalyzerAttacherService.ScopeType.CLASSPATH ).addAnalyzer( this );

                return true;
            }
        }

        return false;
    }

    @Override
    protected void initDatabase( final ITestConfigurationServiceContext context ) {
        // The base initialization must run before cached data is discarded, since the discard goes
        // through the database it sets up.
        super.initDatabase( context );
        JProfiler.Token token = JProfiler.begin( "analyzer", getAnalyzerInfo().getId() + ":process" );
        try {
            GlobalsServiceUtil.getDatabase().discardNotCachedData();
        } finally {
            token.finished();
        }
    }

    @Override
    public IAnalyzerInfo getAnalyzerInfo() {
        return _ANALYZER_INFO;
    }

    @Override
    protected PerformanceMeter getProfileMeter( String sMethodName ) {
        return Profiler.getProfiler( "Analyzers Profiler" ).getMeter( getClass(), sMethodName );
    }

    /**
     * Collects the classpath entries of each {@link ITestableInput}.
     * @param testables list of testables.
     * @param context results context to collect results.
     * @param console to report messages, warnings or errors.
     * @param monitor progress monitor.
     * @return an empty list
     */
    @Override
    protected List<IResult> process( List<ITestableInput> testables,
        IResultsServiceContext context,
        IConsole console,
        IProgressMonitor monitor ) {
        // Only IPath testables reach here, because isTestableAccepted filters the rest; the cast
        // depends on that. Results go to the database, so no IResult is produced.
        JProfiler.Token token = JProfiler.begin( "analyzer", getAnalyzerInfo().getId() + ":process" );
        try {
            testables.stream().forEach( testable -> {
                ClasspathCollector.collect( (IPath)testable );
            } );
        } finally {
            token.finished();
        }
        return Collections.emptyList();
    }

    @Override
    protected boolean isTestableAccepted( ITestableInput testable ) {
        return testable instanceof IPath;
    }

    /**
     * Initializes internal analyzer information property.
     * @return internal analyzer information (id, name, version).
     */
    private IAnalyzerInfo initAnalyzerInfo() {
        return new IAnalyzerInfo() {
            @Override
            public String[] getAnalysisTypes() {
                // Registers for pre-analysis, so classpath data exists before the main analysis
                // runs.
                return ParasoftConstants.PRE_ANALYIS;
            }

            @Override
            public String getId() {
                return ANALYZER_ID;
            }

            @Override
            public String getMessage() {
                return ANALYZER_MESSAGE;
            }

            @Override
            public String getName() {
                return Messages.ANALYZER_NAME;
            }

            @Override
            public String getShortName() {
                return Messages.ANALYZER_SHORT_NAME;
            }

            @Override
            public String getVersion() {
                return getVersionImpl( ANALYZER_DEFAULT_VERSION );
            }
        };
    }

    /**
     * @param defaultVersion version used when the bundle version is unknown
     * @return the bundle version, or the default version
     */
    protected final String getVersionImpl( String defaultVersion ) {
        // The lookup repeats on every call until a bundle reports a version; after that the cached
        // value is returned.
        if (_sVersion == null) {
            final IBundleInfo bundleInfo = ServiceUtil.getServicesProvider().getBundleInfo( getClass() );
            if (bundleInfo != null) {
                _sVersion = bundleInfo.getVersion();
            }
        }
        return _sVersion == null ? defaultVersion : _sVersion;
    }

    @Override
    public void endAnalyze() {
        // Blocks until pending database writes, including classpath collection, have finished.
        GlobalsServiceUtil.getDatabase().awaitTermination();
    }
}

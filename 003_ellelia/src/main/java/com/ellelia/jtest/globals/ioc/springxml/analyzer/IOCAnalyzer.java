/*
 * Global analyzer that collects Spring beans from XML inputs and stores them in the globals
 * database. isEnabled turns it on when any registered IIOCAnalyzerService reports the IOC API
 * enabled. It then initializes the database and adds this instance to the attacher for
 * complete-scope analysis. process walks the inputs and loads beans from each IXmlFile through
 * SpringXmlUtil, using one cycle-protection list shared by all files in the call. It passes each
 * non-empty batch to the database. endAnalyze calls the database's awaitTermination.
 */
package com.ellelia.jtest.globals.ioc.springxml.analyzer;

import com.ellelia.jtest.common.ICompleteAnalyzer;
import com.ellelia.jtest.context.api.IXmlFile;
import com.ellelia.jtest.controller.api.analyzers.IAnalyzerAttacherService;
import com.ellelia.jtest.controller.api.analyzers.IGlobalAnalyzer;
import com.ellelia.jtest.database.entities.GSpringBean;
import com.ellelia.jtest.database.exceptions.DAOException;
import com.ellelia.jtest.globals.DatabaseAnalyzer;
import com.ellelia.jtest.globals.ioc.springxml.util.SpringXmlUtil;
import com.ellelia.jtest.globals.utils.GlobalsServiceUtil;
import com.ellelia.jtest.standards.api.IIOCAnalyzerService;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IOCAnalyzer extends DatabaseAnalyzer implements IGlobalAnalyzer, ICompleteAnalyzer {

	public static final String ANALYZER_ID = "com.ellelia.jtest.globals.ioc.springxml.analyzer.IOCAnalyzer";

	/**
	 * Built once in the constructor, so every getAnalyzerInfo call returns the same anonymous
	 * object.
	 */
	private final IAnalyzerInfo _ANALYZER_INFO;

	private static final String ANALYZER_MESSAGE = "Jtest ioc collector";

	/**
	 * Default version value of this resource.
	 */
	private static final String ANALYZER_DEFAULT_VERSION = "1.0.0";

	/**
	 * Version of this resource.
	 */
	private static String _sVersion = null;

	public IOCAnalyzer() {
		_ANALYZER_INFO = initAnalyzerInfo();
	}

	public boolean isEnabled( ITestConfigurationServiceContext context, IConsole console ) {
		// The loop stops at the first service that reports enabled, so the database init and
		// attachment happen at most once per call. If no service is registered or none is enabled,
		// it returns false.
		List<IIOCAnalyzerService> analyzers =
				ServiceUtil.getServices( IIOCAnalyzerService.class, context );
		for( IIOCAnalyzerService analyzer : analyzers ) {
			if( analyzer.isIOCSimplyAPIEnabled( context, console ) ) {
				initDatabase( context );

				/*
				 * Add analyzer to attachment for "Complete" analysis
				 */
				final IAnalyzerAttacherService analyzerAttacher = ServiceUtil.getService(
						IAnalyzerAttacherService.class,
						context );
				analyzerAttacher.getAttacherFor(
						IAnalyzerAttacherService.ScopeType.COMPLETE )
						.addAnalyzer( IOCAnalyzer.this );
				return true;
			}
		}

		return false;
	}

	@Override
	public IAnalyzerInfo getAnalyzerInfo() {
		return _ANALYZER_INFO;
	}

	@Override
	public List<IResult> process( List<ITestableInput> inputResults, IResultsServiceContext context,
			IConsole console, IProgressMonitor monitor ) {
		/*
		 * Start performance profiler token for processing step
		 */
		JProfiler.Token token = JProfiler.begin( "analyzer", getAnalyzerInfo().getId() + ":process" );
		try {
			List<IResult> results = new ArrayList<IResult>( 0 );
			// This list is created once per process call and handed to every loadBeans call, so
			// what is recorded while loading one file carries over to the next files in the same
			// batch.
			List<String> cycleProtection = new ArrayList<String>();
			Iterator<ITestableInput> inputsIterator = inputResults.iterator();
			while( inputsIterator.hasNext() ) {
				ITestableInput input = inputsIterator.next();
				/*
				 * Collect Spring beans
				 */
				if( input instanceof IXmlFile ) {
					IXmlFile xmlFile = (IXmlFile)input;
					List<GSpringBean> beans = SpringXmlUtil.loadBeans(
							xmlFile.getProjectId(), xmlFile.getResource(),
							cycleProtection );
					// Files yielding no beans skip the database call.
					if( beans.size() < 1 ) {
						continue;
					}
					try {
						GlobalsServiceUtil.getDatabase().collectSpringBeans(
								beans.toArray( new GSpringBean[beans.size()] ) );
					} catch( DAOException exc ) {
						Logger.getLogger().error( exc );
					}
				}
			}
			// The returned list is the empty one created above; the collected beans reach only the
			// database.
			return results;
		} finally {
			// Ends the profiler token whether processing returns normally or throws.
			token.finished();
		}
	}

	@Override
	protected boolean isTestableAccepted( ITestableInput testable ) {
		// Accepts only inputs that the superclass accepts and that are also XML files.
		if( super.isTestableAccepted( testable ) && testable instanceof IXmlFile ) {
			return true;
		}
		return false;
	}

	/**
	 * Creates analyzer information object.
	 * @return unique analyzer information
	 */
	private IAnalyzerInfo initAnalyzerInfo() {
		return new IAnalyzerInfo() {
			public String getId() {
				return ANALYZER_ID;
			}

			public String getMessage() {
				return ANALYZER_MESSAGE;
			}

			public String getName() {
				return Messages.ANALYZER_NAME;
			}

			public String getShortName() {
				return Messages.ANALYZER_SHORT_NAME;
			}

			public String getVersion() {
				// The version comes from the bundle when it is available, otherwise from the 1.0.0
				// default.
				return getVersionImpl( ANALYZER_DEFAULT_VERSION );
			}

			public String[] getAnalysisTypes() {
				return ParasoftConstants.PRE_ANALYIS;
			}
		};
	}

	/**
	 * Returns version string from bundle object
	 * @param sDefaultVersion defined default version for specific analyzer
	 * @return version string with specified default
	 */
	protected final String getVersionImpl( String sDefaultVersion ) {

		// The cached version is static, so the first successful lookup serves all instances. While
		// no bundle info is found it stays null: the lookup is retried on each call, and the
		// supplied default is returned.
		if( _sVersion == null ) {
			IBundleInfo bundleInfo = ServiceUtil.getServicesProvider().getBundleInfo( getClass() );

			if( bundleInfo != null ) {
				_sVersion = bundleInfo.getVersion();
			}
		}

		return ((_sVersion == null) ? sDefaultVersion : _sVersion);
	}

	public void endAnalyze() {
		GlobalsServiceUtil.getDatabase().awaitTermination();
	}

	@Override
	protected PerformanceMeter getProfileMeter( String sMethodName ) {
		// Meters come from the shared "Analyzers Profiler" and are keyed by the runtime class and
		// the method name, so a subclass gets its own meters.
		return Profiler.getProfiler( "Analyzers Profiler" )
				.getMeter( this.getClass(), sMethodName );
	}

}

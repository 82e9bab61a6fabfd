package com.ellelia.xtest.cpp.scopeanalyzer;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.xtest.cpp.util.tool.VersionUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Reports every input of the scope as one result that describes where the input lives, with no
 * checks applied.
 */
public class DefaultScopeAnalyzer implements IAnalyzerService {
	
	/** Configuration key. */
	public static final String ENABLED_KEY = "cpptest.analyzer.scope.enabled";

	@Override
	public boolean isEnabled(
			final ITestConfigurationServiceContext tcConfig,
			IConsole console) {
		
		// Only the exact value "true", in any letter case, enables the analyzer; a missing key or
		// any other value disables it.
		String enabled = tcConfig.getPreferences().getProperty(ENABLED_KEY);
		if("true".equalsIgnoreCase(enabled)) {
			return true;
		} else {
			Logger.getLogger().info("ScopeAnalyzer disabled (" + ENABLED_KEY  + "=true to enable)");
			return false;
		}
	}

	@Override
	public IAnalyzerInfo getAnalyzerInfo() {
		return new IAnalyzerInfo() {
			
			@Override
			public String getMessage() {
				return null;
			}
			
			@Override
			public String getVersion() {
				return VersionUtil.getBundleVersion(DefaultScopeAnalyzer.class);
			}
			
			@Override
			public String getName() {
				return Messages.Default_Scope_Analyzer_ANALYZER_NAME;
			}
			
			@Override
			public String getId() {
				return "com.ellelia.xtest.cpp.analyzer.scope";
			}
			
			@Override
			public String getShortName() {
				return getName();
			}
			
			@Override
			public String[] getAnalysisTypes() {
				// An empty array, not null, so callers can iterate over it without a guard.
				return new String[0];
			}
		};
	}

	@Override
	public Iterable<IResult> attachAnalyzer(
			Iterable<ITestableInput> scope,
			final IResultsServiceContext context,
			IProgressMonitor progressMonitor) {
		
		final IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
		Collection<IResult> results = null;
		console.writeln(Messages.getFormatted(Messages.SCOPE_ANALYSIS_START, new Object[] {context.getTestConfiguration().getName()}));
		
		long startTime = System.currentTimeMillis();
		IPerformanceMeter meter = ProfilerUtil.getProfiler("C++test Analyzers Profiler").getMeter(DefaultScopeAnalyzer.class, "DefaultScopeAnalyzer.attachAnalyzer");
		meter.start();
		
		// Runs between meter start and stop, so the profiler times only the scope walk and the
		// finish message.
		results = analyzeScope(scope);
		
		// The reported count is the number of inputs in the scope, since each input gives exactly
		// one result.
		console.writeln(Messages.getFormatted(Messages.SCOPE_ANALYSIS_FINISH, new Object[] {context.getTestConfiguration().getName(), results.size()}));
		
		// Elapsed time comes from the wall clock here, separately from the profiler meter.
		Logger.getLogger().info("ScopeAnalyzer finished [" + (System.currentTimeMillis() - startTime) + " ms]");
		meter.stop();
				
		return results;
	}

	/**
	 * Builds one result per input, in the order the scope iterates; an empty scope yields an empty
	 * list, never null. Each result reads its input only when getMessage is called, so the text
	 * reflects the input's state at that time.
	 */
	private static Collection<IResult> analyzeScope(final Iterable<ITestableInput> scope) {
		Collection<IResult> results = new ArrayList<IResult>();
		for(ITestableInput testable: scope) {
			final ITestableInput finalTestable = testable;
			IResult scopeResult = new IResult() {
				
				@Override
				public String getMessage() {
					StringBuffer buf = new StringBuffer();
					// Inputs that are not file inputs get an empty message, even if they carry
					// attributes.
					if(finalTestable instanceof IFileTestableInput) {
						buf.append(Messages.getFormatted(Messages.Default_Scope_Analyzer_TESTABLE, new Object[] {finalTestable.getName()})).append('\n');
						buf.append(Messages.getFormatted(Messages.Default_Scope_Analyzer_LOCATION, new Object[] {((IFileTestableInput)finalTestable).getFileLocation()})).append('\n');
						
						// Any file input that is not a project file gets a single unknown-project
						// line instead of the five project lines.
						if(finalTestable instanceof IProjectFileTestableInput) {
							buf.append(Messages.getFormatted(Messages.Default_Scope_Analyzer_PROJECT_ID, new Object[] {((IProjectFileTestableInput)finalTestable).getProjectId()})).append('\n');
							buf.append(Messages.getFormatted(Messages.Default_Scope_Analyzer_PROJECT_NAME, new Object[] {((IProjectFileTestableInput)finalTestable).getProjectName()})).append('\n');
							buf.append(Messages.getFormatted(Messages.Default_Scope_Analyzer_PROJECT_PATH, new Object[] {((IProjectFileTestableInput)finalTestable).getProjectPath()})).append('\n');
							buf.append(Messages.getFormatted(Messages.Default_Scope_Analyzer_PROJECT_TESTABLE_PATH, new Object[] {((IProjectFileTestableInput)finalTestable).getProjectRelativePath()})).append('\n');
							buf.append(Messages.getFormatted(Messages.Default_Scope_Analyzer_PROJECT_LOCATION, new Object[] {((IProjectFileTestableInput)finalTestable).getProjectLocation()})).append('\n');
						} else {
							buf.append(Messages.Default_Scope_Analyzer_UNKNOWN_PROJECT).append('\n');
						}
						if(finalTestable instanceof IAttributedTestableInput) {
							buf.append(Messages.Default_Scope_Analyzer_ATTRIBUTES).append('\n');
							Set<String> names = ((IAttributedTestableInput)finalTestable).getAttributeNames();
							for(String sName: names) {
								// Each attribute is printed on its own line as two spaces, the
								// name, '=' and the value.
								buf.append("  ").append(sName).append('=').append(((IAttributedTestableInput)finalTestable).getAttribute(sName)).append('\n');
							}
						}
					}
					return buf.toString();
				}
			};
			results.add(scopeResult);
		}
		return results;
	}
}

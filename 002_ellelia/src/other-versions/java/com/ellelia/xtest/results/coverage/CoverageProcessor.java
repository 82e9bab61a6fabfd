package com.ellelia.xtest.results.coverage;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.controller.progress.PostProcessorCountFormatter;
import com.ellelia.xtest.common.controller.progress.ResultsProgressCountFormatter;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.attributes.IResultAttributes;
import com.ellelia.xtest.results.internal.AbstractResultPostProcessor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.util.ArrayList;
import java.util.List;

/**
 * The result post processor responsible for processing instances of the {@link ICoverageInfo}.
 * Processor saves coverage info to {@link ICoverageSessionManager#addResult}.<br>
 * But in order to process coverage info the appropriate {@link ICoverageService} service must be
 * present.
 */
public class CoverageProcessor extends AbstractResultPostProcessor implements IDiagnosableService {

  /**
   * Line hashes support flag. If enabled, line hashes are added to the coverage info during
   * processing.
   */
  private boolean _bLineHashesEnabled = false;

  /**
   * Creates coverage processor.
   */
  public CoverageProcessor() {}

  @Override
  public String getName() {
    return Messages.COVERAGE_PROCESSOR_NAME;
  }

  @Override
  protected boolean isPostProcessRequired(IResult result) {
    // Only coverage infos are processed; the base class checks just the first result of a group,
    // which works because results of different classes never share a group.
    return result instanceof ICoverageInfo;
  }

  /**
   * Returns <code>false</code> if service {@link ICoverageService} is not available.
   * In that case a one-time info message is printed. <br>
   */
  @Override
  protected boolean verifyProcessor(IParasoftServiceContext context) {
    // verify if coverage service is available - otherwise coverage data won't be processed
    ICoverageService coverageService = ServiceUtil.getService(ICoverageService.class, context);
    // Without a coverage service the processor returns false, so attachProcessor passes the inputs
    // through unchanged. The context flag makes the info message print once per context, not once
    // per call.
    if (coverageService == null) {
      boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData(context, COVERAGE_INFO_PRINTED_KEY);
      if (!bInfoPrinted) {
        Logger.getLogger().info("Coverage service is not available, coverage data will not be processed.");
        ServiceContextLocalData.addContextData(context, COVERAGE_INFO_PRINTED_KEY, Boolean.TRUE);
      }
      return false;
    }
    // The flag is stored in a field here and read later by process(), so it reflects the context
    // last passed to verifyProcessor.
    _bLineHashesEnabled = isLineHashesEnabled(context);
    return true;
  }

  @Override
  public IResultAttributes adapt(IAttributedResult result) {
    return null;
  }

  @Override
  protected int getParallelLimit() {
    // Limiting to 1 makes attachProcessor compute exactly one job, so coverage results always go
    // through the sequential iterator, one group at a time.
    return 1;
  }

  @Override
  protected List<IResult> process(List<IResult> source, IResultsServiceContext context) {
    ICoverageService service = ServiceUtil.getService(ICoverageService.class, context);
    // The results context may lack the service even if verification passed; results are then
    // returned untouched.
    if (service == null) {
      return source;
    }

    ICoverageSessionManager coverageManager = service.getSessionManager();
    IFileInfoService fileInfoService = ServiceUtil.getService(IFileInfoService.class, context);
    for (IResult result : source) {
      // Only coverage infos are recorded and counted; any other result stays in the returned list
      // unchanged.
      if (!(result instanceof ICoverageInfo)) {
        continue;
      }
      
      if (_bLineHashesEnabled) {
        addLineHashes((ICoverageInfo) result, fileInfoService);
      }
      coverageManager.addResult(result);
      ServiceContextLocalData.incrementIntData(context, COVERAGE_COUNT_KEY);
    }

    return source;
  }
  
  /**
   * Check the preferences if enable report.coverage.line.hashes.
   */
  private boolean isLineHashesEnabled(IParasoftServiceContext context) {
    String sProperty = context.getPreferences().getProperty("report.coverage.line.hashes");

    // An unset property or any case of "true" enables hashes; every other value disables them,
    // e.g. "yes" gives false.
    if ((sProperty == null) || Boolean.valueOf(sProperty) == true) {
      return true;
    } 
    return false;
  }

  /**
   * This method will get the static coverage lines and get the hash values of these lines, and add
   * `coverage.static.lineHashes` attribute.
   * 
   * @param coverageInfo     The coverage information.
   * @param fileInfoService  The file information service instance.
   */
  private void addLineHashes(ICoverageInfo coverageInfo, IFileInfoService fileInfoService) {
    String sLineNumbersAttr = coverageInfo.getAttribute("coverage.static.lines");
    if (sLineNumbersAttr == null) {
      return;
    }

    // The attribute must hold integers separated by single spaces. A doubled space yields an empty
    // token, and parseInt then throws; the iterator's catch logs this and returns the group
    // unprocessed.
    String[] asLineNumbers = sLineNumbersAttr.split(" ");
    if (asLineNumbers.length > 0) {
      List<String> lineHashes = new ArrayList<>(asLineNumbers.length);
      ITestableInput input = coverageInfo.getInput();
      int[] intLineNumbers = new int[asLineNumbers.length];
      for (int i=0; i<asLineNumbers.length; i++) {
        intLineNumbers[i] = Integer.parseInt(asLineNumbers[i]);
      }

      String[] stringHashes = TestableInputUtil.calculateLineHashesOf(input, intLineNumbers,
                                                                      fileInfoService);
      for (String sLineHash : stringHashes) {
        // A missing hash is written as a placeholder so hashes stay position-aligned with the line
        // numbers, e.g. lines "10 20" with no hash for 20 give "h10 0".
        if (sLineHash == null) {
          sLineHash = UNKNOWN_LINE_HASH;
        }
        lineHashes.add(sLineHash);
      }
      String sLineHashesAttr = StringUtil.join(lineHashes, " ");
      coverageInfo.addAttribute("coverage.static.lineHashes", sLineHashesAttr);
    }
  }

  /**
   * Returns specific {@link ResultsProgressCountFormatter} to show coverage info in progress
   * message.
   */
  @Override
  protected ResultsProgressCountFormatter getCountFormatter(final IParasoftServiceContext context) {
    return new PostProcessorCountFormatter() {

      @Override
      protected String getMessage(String baseTickInfo, int infoCount) {
        // The first number is the running total of coverage infos across the whole context;
        // infoCount comes from the formatter.
        int totalCoverageCount =
            ServiceContextLocalData.getIntContextData(context, COVERAGE_COUNT_KEY);
        return NLS.getFormatted(Messages.COVERAGE_PROCESSOR_FORMAT_IN_PROGRESS, totalCoverageCount,
                                infoCount);
      }

      @Override
      protected boolean accepts(IResult item) {
        return item instanceof ICoverageInfo;
      }

    };
  }

  @Override
  protected ProgressDisplayHints getProgressDisplayHints() {
    ProgressDisplayHints progressHints = super.getProgressDisplayHints();
    progressHints.setAllSeverities(MessageSeverity.NORMAL);
    return progressHints;
  }

  @Override
  public String getDiagnosticInfo(IParasoftServiceContext context, VerbosityLevel level) {
    return CoverageProcessorDiagnostics.getDiagnosticInfo(context);
  }

  private static final String UNKNOWN_LINE_HASH              = String.valueOf(0);

  private static final String COVERAGE_COUNT_KEY             = "coverage.count.key";
  private static final String COVERAGE_INFO_PRINTED_KEY      = "coverage.info.printed.key";
}

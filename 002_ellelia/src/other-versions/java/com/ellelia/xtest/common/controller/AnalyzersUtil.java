/*
 * Collects helpers shared by controllers and analyzers: picking analyzer services by analysis
 * type, narrowing inputs to file inputs, building a short pattern of tested directories, logging
 * command lines and regrouping results by input. In the regrouping flow, createAnalyzerResults
 * buckets each result under its input through getTestableInput. generateResultsList then emits
 * each bucket and adds a TestableInfo for any input that lacks one. No state is kept between
 * calls.
 */
package com.ellelia.xtest.common.controller;

import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.FileTree;
import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IMetricsResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.ITestableInfo;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides utility methods commonly used by controllers and analyzers.
 *
 */
public final class AnalyzersUtil {

  private AnalyzersUtil() {
  }

  public static String computeTestedFilesPattern(List<IFileTestableInput> fileInputs) {
    FileTree fileTree = new FileTree();
    for(IFileTestableInput input : fileInputs) {
      fileTree.addFile(TestableInputUtil.getPath(input));
    }
    Map<String, Set<String>> commonRoots = fileTree.getCommonRoots(null);
    
    Iterator<String> iterator = commonRoots.keySet().iterator();
    
    // count starts at 1 and the loop runs while count <= limit, so at most two roots are emitted.
    int limit = 2;
    int count = 1;
    StringBuilder sb = new StringBuilder();
    while(iterator.hasNext() && count <= limit) {
      String sPath = iterator.next();
      sPath = sPath.replace('\\', '/');
      sb.append(PathUtil.skipMiddle(sPath))
        .append("/*");
      if(iterator.hasNext()) {
        sb.append(", "); //$NON-NLS-1$
      }
      count++;
    }
    
    if(iterator.hasNext()) {
      sb.append(" (...)"); //$NON-NLS-1$
    }
    
    return sb.toString();
  }

  public static List<IAnalyzerService> getAnalyzersOfType(String... asAnalysisTypes) {
    List<IAnalyzerService> analyzers = ServiceUtil.getServices(IAnalyzerService.class);
    return filterAnalyzerByType(analyzers, asAnalysisTypes);
  }

  /**
   * A null context falls back to the global service lookup.
   */
  public static List<IAnalyzerService> getAnalyzersOfType(IParasoftServiceContext serviceContext, String... asAnalysisTypes) {
    if(serviceContext == null) {
      return getAnalyzersOfType(asAnalysisTypes);
    }
    List<IAnalyzerService> analyzers = ServiceUtil.getServices(IAnalyzerService.class, serviceContext);
    return filterAnalyzerByType(analyzers, asAnalysisTypes);
  }

  /**
   * Keeps file inputs in their original order; any other input is dropped with a warning, so the
   * result can be shorter than the argument.
   */
  public static List<IFileTestableInput> getFileInputs(List<ITestableInput> inputs) {
    List<IFileTestableInput> fileInputs = new ArrayList<IFileTestableInput>(inputs.size());
    for(ITestableInput input : inputs) {
      if(input instanceof IFileTestableInput) {
        fileInputs.add((IFileTestableInput)input);
      }
      else {
        Logger.getLogger().warn("Illegal instance of input to test: " + input); //$NON-NLS-1$
      }
    }
    return fileInputs;
  }

  public static void logCommand(String[] asCmdLine) {
    logCommand(null, asCmdLine, false);
  }

  /**
   * Joins the optional message and each argument with spaces, e.g. no message and {"make", "all"}
   * gives "make all", and logs it at error level when bError is set, debug otherwise.
   */
  public static void logCommand(String sMessage, String[] asCmdLine, boolean bError) {
    StringBuilder cmd = new StringBuilder();
    if(sMessage != null) {
      cmd.append(sMessage).append(' ');
    }
    for(String arg : asCmdLine) {
      if(cmd.length() > 0) {
        cmd.append(' ');
      }
      cmd.append(arg);
    }
    if(bError) {
      Logger.getLogger().error(cmd.toString());
    }
    else {
      Logger.getLogger().debug(cmd.toString());
    }
  }

  /**
   * Results with no resolvable input, or an input missing from the list, are added first
   * unchanged; the rest are grouped by ITestableInput equality. Example: inputs A and B, r1 at A
   * and r2 without location give r2, r1, TestableInfo(A, count 1), TestableInfo(B, count 0),
   * groups in HashMap order.
   */
  public static List<IResult> createAnalyzerResults(List<ITestableInput> inputs, Collection<IResult> results, AbstractAnalyzer analyzer) {
    Map<ITestableInput, List<IResult> > map = new HashMap<ITestableInput, List<IResult>>();
    List<IResult> finalResultsList = new ArrayList<IResult>();
    for(ITestableInput input : inputs) {
      // Every input gets a list up front so inputs without results still get a TestableInfo; a
      // duplicated input collapses into one entry.
      map.put(input, new ArrayList<IResult>());
    }

    for(IResult result : results) {
      ITestableInput input = getTestableInput(result);
      if(input == null) {
        finalResultsList.add(result);
        continue;
      }
      List<IResult> resultsList = map.get(input);
      if(resultsList == null) {
        finalResultsList.add(result);
        continue;
      }
      resultsList.add(result);
    }

    finalResultsList.addAll(generateResultsList(map, analyzer));
    return finalResultsList;
  }

  private static List<IAnalyzerService> filterAnalyzerByType(List<IAnalyzerService> analyzers, String... asAnalysisTypes) {
    List<IAnalyzerService> filteredAnalyzers = new ArrayList<IAnalyzerService>(analyzers.size());

    for(IAnalyzerService analyzer : analyzers) {
      for(String sAnalysisType : asAnalysisTypes) {
        // break adds an analyzer once even if it matches several requested types; no requested
        // types yields an empty list.
        if(UString.contains(analyzer.getAnalyzerInfo().getAnalysisTypes(), sAnalysisType)) {
          filteredAnalyzers.add(analyzer);
          break;
        }
      }
    }
    return filteredAnalyzers;
  }

  /**
   * A TestableInfo carries its input directly, metrics results and violations go through their
   * location; a missing location or other result type gives null.
   */
  private static ITestableInput getTestableInput(IResult result) {
    if(result instanceof ITestableInfo) {
      return ((ITestableInfo)result).getTestableInput();
    }
    else if(result instanceof IMetricsResult) {
      IMetricsResult metricResults = (IMetricsResult)result;
      if(metricResults.getResultLocation() == null) {
        return null;
      }
      else {
        return metricResults.getResultLocation().getTestableInput();
      }
    }
    else if(result instanceof IViolation) {
      IViolation violation = (IViolation)result;
      IResultLocation location = violation.getResultLocation();
      if(location == null) {
        return null;
      }
      else {
        return location.getTestableInput();
      }
    }
    return null;
  }

  private static List<IResult> generateResultsList(Map<ITestableInput, List<IResult> > inputsMap, AbstractAnalyzer analyzer) {
    List<IResult> results = new ArrayList<IResult>();
    for(Map.Entry<ITestableInput, List<IResult>> entry : inputsMap.entrySet()) {
      ITestableInput input = entry.getKey();
      List<IResult> resultsList = entry.getValue();
      results.addAll(resultsList);

      // An existing TestableInfo is kept; otherwise one is built from the analyzer id, the input's
      // result count and whether the analyzer accepts the input.
      if(!containsTestableInfo(resultsList)) {
        results.add(new TestableInfo(input, analyzer.getAnalyzerInfo().getId(), Integer.valueOf(resultsList.size()), analyzer.isTestableAccepted(input)));
      }
    }
    return results;
  }

  private static boolean containsTestableInfo(List<IResult> resultsList) {
    for(IResult iResult : resultsList) {
      if(iResult instanceof ITestableInfo) {
        return true;
      }
    }
    return false;
  }
}

/*
 * Static helpers for an analysis run: finding registered analyzer services by analysis type,
 * keeping only file inputs, summarizing input locations as a short pattern, logging command lines,
 * and regrouping an analyzer's results by input. In createAnalyzerResults, getTestableInput finds
 * each result's input, the results are bucketed per known input, and generateResultsList adds one
 * TestableInfo per bucket unless the bucket already holds one. Both getAnalyzersOfType overloads
 * use filterAnalyzerByType.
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

public final class AnalyzersUtil
{

  private AnalyzersUtil(){}

  public static String computeTestedFilesPattern(List<IFileTestableInput> inputs)
  {
    FileTree tree = new FileTree();
    for (IFileTestableInput input : inputs)
    {
      tree.addFile(TestableInputUtil.getPath(input));
    }
    Map<String,Set<String>> commonRoots = tree.getCommonRoots(null);
    Iterator<String> it = commonRoots.keySet().iterator();

    // count starts at 1 and is checked before each key is read, so with maxRoots 2 the passes with
    // count 1 and 2 append roots and the third pass breaks.
    int maxRoots = 2;
    int count = 1;
    StringBuilder sb = new StringBuilder();
    while (it.hasNext())
    {
      if (count > maxRoots)
      {
        break;
      }
      String sPath = it.next();
      sPath = sPath.replace('\\', '/'); // normalize different systems
      sb.append(PathUtil.skipMiddle(sPath)).append("/*");
      if (it.hasNext())
      {
        sb.append(", ");
      }
      count++;
    }
    if (it.hasNext())
    {
      sb.append(" (...)");
    }
    return sb.toString();
  }

  public static List<IAnalyzerService> getAnalyzersOfType(String... asAnalysisTypes)
  {
    List<IAnalyzerService> analyzers = ServiceUtil.getServices(IAnalyzerService.class);
    analyzers = filterAnalyzerByType(analyzers, asAnalysisTypes);
    return analyzers;
  }

  /**
   * A null context falls back to the context-free lookup; otherwise services are looked up within
   * the given context and filtered the same way.
   */
  public static List<IAnalyzerService> getAnalyzersOfType(IParasoftServiceContext serviceContext,
                                                          String... asAnalysisTypes)
  {
    if (serviceContext == null)
    {
      return getAnalyzersOfType(asAnalysisTypes);
    }
    else
    {
      List<IAnalyzerService> analyzers = ServiceUtil.getServices(IAnalyzerService.class, serviceContext);
      analyzers = filterAnalyzerByType(analyzers, asAnalysisTypes);
      return analyzers;
    }
  }

  /**
   * File inputs keep their original order; every other input, null included, is dropped after a
   * warning is logged for it.
   */
  public static List<IFileTestableInput> getFileInputs(List<ITestableInput> inputs)
  {
    List<IFileTestableInput> fileInputs = new ArrayList<IFileTestableInput>(inputs.size());
    for (ITestableInput input : inputs)
    {
      if (input instanceof IFileTestableInput)
      {
        fileInputs.add((IFileTestableInput)input);
      }
      else
      {
        Logger.getLogger().warn("Illegal instance of input to test: " + input);
      }
    }

    return fileInputs;
  }

  public static void logCommand(String[] asCmdLine)
  {
    logCommand(null, asCmdLine, false);
  }

  /**
   * Builds one line from the optional message and the arguments separated by spaces, then logs it
   * at error level when bError is set and at debug level otherwise; no message and an empty array
   * log an empty line.
   */
  public static void logCommand(String sMessage, String[] asCmdLine, boolean bError)
  {
    StringBuilder cmd = new StringBuilder();
    if (sMessage != null)
    {
      cmd.append(sMessage).append(' ');
    }
    for (String arg : asCmdLine)
    {
      if (cmd.length() > 0)
      {
        cmd.append(' ');
      }
      cmd.append(arg);
    }
    if (bError)
    {
      Logger.getLogger().error(cmd.toString());
    }
    else
    {
      Logger.getLogger().debug(cmd.toString());
    }
  }

  /**
   * Create user friendly results list.
   * @param inputs - input to test
   * @return finalResultsList - list containing results and one TestableInfo for each testable analyzed
   */
  public static List<IResult> createAnalyzerResults(List<ITestableInput> inputs,
                                                    Collection<IResult> results,
                                                    AbstractAnalyzer analyzer)
  {
    /* Results are grouped per testable input, so that a single TestableInfo
     * can be added for every analyzed input.
     */
    Map<ITestableInput, List<IResult>> map = new HashMap<ITestableInput, List<IResult>>();
    // Results that cannot be tied to one of the given inputs are added here first, in their
    // original order, and the grouped results come after them.
    List<IResult> finalResultsList = new ArrayList<IResult>();
    for (ITestableInput input : inputs)
    {
      // Every input gets a bucket up front, so an input with no results still gets a TestableInfo
      // with count 0; equal inputs share a single bucket.
      map.put(input, new ArrayList<IResult>());
    }

    for (IResult result : results)
    {
      // check if it is violations or other kind of results 
      ITestableInput input = getTestableInput(result);
      if (input == null)
      {
        finalResultsList.add(result);
      }
      else
      {
        List<IResult> resultsList = map.get(input);
        if (resultsList == null)
        {
          // it is not our result (its doesn't belong to our testable inputs)
          finalResultsList.add(result);
        }
        else
        {
          resultsList.add(result);
        }
      }
    }

    // add the grouped results together with their TestableInfo into finalResultsList
    finalResultsList.addAll(generateResultsList(map, analyzer));

    // Example: inputs A and B, with v1 on A, v2 without a location and v3 on some other input C,
    // give v2, v3, then v1 with TestableInfo(A, count 1), and TestableInfo(B, count 0), with the A
    // and B groups in HashMap order.
    return finalResultsList;
  }

  /**
   * An analyzer is kept once, in service order, if its analysis types contain any requested type;
   * the break stops a second match from adding it again, and an empty type list keeps none.
   */
  private static List<IAnalyzerService> filterAnalyzerByType(List<IAnalyzerService> analyzers,
                                                             String... asAnalysisTypes)
  {
    List<IAnalyzerService> filteredAnalyzers = new ArrayList<IAnalyzerService>(analyzers.size());
    for (IAnalyzerService analyzer : analyzers)
    {
      for (String sAnalysisType : asAnalysisTypes)
      {
        if (UString.contains(analyzer.getAnalyzerInfo().getAnalysisTypes(), sAnalysisType))
        {
          filteredAnalyzers.add(analyzer);
          break;
        }
      }
    }
    return filteredAnalyzers;
  }

  /**
   * ITestableInfo is tested first, so a result that is also a violation yields the info's own
   * input. Metrics results and violations without a location, and all other result kinds, yield
   * null and stay ungrouped.
   */
  private static ITestableInput getTestableInput(IResult result)
  {
    if (result instanceof ITestableInfo)
    {
      return ((ITestableInfo)result).getTestableInput();
    }
    else if (result instanceof IMetricsResult)
    {
      IMetricsResult metricResults = (IMetricsResult)result;
      if (metricResults.getResultLocation() == null)
      {
        return null;
      }
      return metricResults.getResultLocation().getTestableInput();
    }
    else if (result instanceof IViolation)
    {
      IViolation violation = (IViolation)result;
      IResultLocation resultLocation = violation.getResultLocation();
      if (resultLocation == null)
      {
        return null;
      }
      return resultLocation.getTestableInput();
    }
    else
    {
      return null;
    }
  }

  private static List<IResult> generateResultsList(Map<ITestableInput,List<IResult>> inputsMap,
                                                   AbstractAnalyzer analyzer)
  {
    List<IResult> results = new ArrayList<IResult>();

    for (Map.Entry<ITestableInput,List<IResult>> entry : inputsMap.entrySet())
    {
      ITestableInput input = entry.getKey();
      List<IResult> resultsList = entry.getValue();

      // insert all results for procceded input 
      results.addAll(resultsList);

      // TestableInfo can be added while merging results, but should only one such object be added
      if (!containsTestableInfo(resultsList))
      {
        // The count is the size of the whole bucket, violations and other results alike; the
        // analyzed flag comes from the analyzer's isTestableAccepted for that input.
        results.add(new TestableInfo(input, analyzer.getAnalyzerInfo().getId(),
                                     Integer.valueOf(resultsList.size()), analyzer.isTestableAccepted(input)));
      }
    }

    return results;
  }

  private static boolean containsTestableInfo(final List<IResult> resultsList)
  {
    for (final IResult iResult : resultsList)
    {
      if (iResult instanceof ITestableInfo)
      {
        return true;
      }
    }
    return false;
  }
}

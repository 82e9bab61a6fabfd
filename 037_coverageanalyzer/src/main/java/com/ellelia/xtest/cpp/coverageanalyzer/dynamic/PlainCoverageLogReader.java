/*
 * Parses a line-oriented coverage log into per-file coverage builders, then hands out every
 * resulting static and dynamic result through the Iterator interface. read splits the log into
 * blocks at each Type: line and passes the lines of a supported block to one handler per type;
 * only the LC type gets a handler. The handler turns Resource:, Element:, Static: and Dynamic:
 * lines into calls on one builder per source file. Iteration walks handlers, then their builders,
 * then each builder's results, so read must finish before the first hasNext or next call.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.coverage.api.results.ICoverageInfoBuilder;
import com.ellelia.xtest.coverage.api.results.ILineCoverageInfoBuilder;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.coverage.statical.CoverageUtil;
import com.ellelia.xtest.cpp.util.scope.DefaultProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.FileProjectInfo;
import com.ellelia.xtest.cpp.util.scope.ProjectSourceFileInput;
import com.ellelia.xtest.cpp.util.scope.SourceFileInput;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Class for reading plain SA coverage log files.
 */
public class PlainCoverageLogReader implements Iterator<IResult> {

  /**
   * Handler per Type: value, keyed by the text after the prefix; unsupported types map to null so
   * each type is resolved only once.
   */
  private final Map<String, ICoverageHandler> _handlers = new HashMap<String, ICoverageHandler>();
  private Iterator<ICoverageHandler> _handlersIterator = null;
  private Iterator<ICoverageInfoBuilder> _buildersItarator = null;
  private Iterator<IResult> _resultsItertor = null;

  private static final String PLAIN_COV_LOG_DYNAMIC = "Dynamic:";
  private static final String PLAIN_COV_LOG_STATIC = "Static:";
  private static final String PLAIN_COV_LOG_ELEMENT = "Element:";
  private static final String PLAIN_COV_LOG_RESOURCE = "Resource:";
  private static final String PLAIN_COV_LOG_TYPE = "Type:";
  private static final String LINE_COVERAGE_TYPE_ID = "LC";

  /**
   * Reads the input coverage file.
   *
   * @param file file to read
   * @param covService service to use when creating a builder
   * @param context context to use
   */
  public void read(File file, ICoverageService covService, IResultsServiceContext context)
  {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(file));
      String sLine = null;
      String sType = null;
      ICoverageHandler handler = null;

      while ((sLine = reader.readLine()) != null) {
        //
        // Starting coverage block for a given type of coverage metrics
        //
        if (sLine.startsWith(PLAIN_COV_LOG_TYPE)) {
          sType = sLine.substring(PLAIN_COV_LOG_TYPE.length());
          handler = getHandler(sType, covService, context);
        }
        // Lines before the first Type: line and lines in blocks of unsupported types have a null
        // handler and are dropped.
        if (handler == null) {
          // for now we know nothing about this coverage block
          continue;
        }
        handler.processLine(sLine); // process line
      }

    } catch (FileNotFoundException e) {
      // Read failures are logged rather than thrown; after an IOException partway through, the
      // handlers keep the lines already processed.
      com.ellelia.xtest.cpp.coverageanalyzer.Logger.getLogger().error(e);
      return;
    } catch (IOException e) {
      com.ellelia.xtest.cpp.coverageanalyzer.Logger.getLogger().error(e);
      return;
    } finally {
      // Runs on every exit, including the early returns in the catch clauses.
      IOUtil.close(reader);
    }
  }

  @Override
  public boolean hasNext() {
    // Lazy three-level walk: results of the current builder first, then the next builder, then the
    // next handler; each refill recurses to re-check from the top.
    if (_resultsItertor != null && _resultsItertor.hasNext())
      return true;
    if (_buildersItarator != null && _buildersItarator.hasNext())
    {
      ICoverageInfoBuilder builder = _buildersItarator.next();
      // For each builder, static infos come before dynamic infos.
      List<IResult> results = new ArrayList<>(builder.getStaticInfos());
      results.addAll(builder.getDynamicInfos());
      _resultsItertor = results.iterator();
      return hasNext();
    }
    if (_handlersIterator != null && _handlersIterator.hasNext())
    {
      ICoverageHandler handler = _handlersIterator.next();
      // A null handler from an unsupported type is skipped; the exhausted builder iterator stays
      // in place, so the recursion moves on to the next handler.
      if (handler != null)
      {
        _buildersItarator = handler.getCoverage().values().iterator();
      }
      return hasNext();
    }
    // The handler iterator is created on the first call only and never re-created, so once
    // everything is exhausted later calls return false; handler order follows HashMap order.
    if (_handlersIterator == null)
    {
      _handlersIterator = _handlers.values().iterator();
      return hasNext();
    }
    else
    {
      return false;
    }
  }

  @Override
  public IResult next() {
    // hasNext also advances the inner iterators, so when it returns true _resultsItertor has an
    // element ready.
    if (hasNext())
    {
      return _resultsItertor.next();
    }
    else
    {
      throw new NoSuchElementException();
    }
  }

  private ICoverageHandler getHandler(String sType, ICoverageService covService, IResultsServiceContext context){
    // Returns null if coverage type not supported; such blocks are skipped.

    if (_handlers.containsKey(sType)) {
      return _handlers.get(sType);
    } else {
      // Create new handler
      ICoverageHandler handler = null;
      // Only LC creates a handler; any other type stores null, so later containsKey lookups
      // succeed and the block is still skipped.
      if (LINE_COVERAGE_TYPE_ID.equals(sType)) {
        handler = new LineCoverageHandler(covService, context);
      }
      _handlers.put(sType, handler);
      return handler;
    }
  }

  /***
   * Interface for coverage handlers for specified coverage types
   */
  private interface ICoverageHandler {
    /**
     * Builders keyed by the file named on each Resource: line.
     */
    Map<File, ICoverageInfoBuilder> getCoverage();
    void processLine(String sLine);
  }

  /***
   * Line coverage handler
   */
  private static class LineCoverageHandler implements ICoverageHandler {

    /**
     * Builder of the current Resource: block; null until the first Resource: line.
     */
    private ILineCoverageInfoBuilder _builder = null;
    private DefaultProjectDataComputer projectDataComputer = null;
    private Map<File, ICoverageInfoBuilder> result = new HashMap<File, ICoverageInfoBuilder>();
    /**
     * Remembers element names by converted id, so a later Element: line carrying only the id can
     * recover its name.
     */
    private Map<String, String> elementsMap = new HashMap<String, String>();

    /**
     * Current element, set by Element: lines and used by every following Static: and Dynamic:
     * line; a new Resource: line does not reset it.
     */
    private String sElementId = null;
    private String sElementName = null;
    private ICoverageService _covService = null;

    public LineCoverageHandler(ICoverageService covService, IResultsServiceContext context) {
      projectDataComputer = new DefaultProjectDataComputer(context.getPreferences());
      _covService = covService;
    }

    @Override
    public Map<File, ICoverageInfoBuilder> getCoverage() {
      return result;
    }

    @Override
    public void processLine(String sLine) {

      if (sLine.startsWith(PLAIN_COV_LOG_RESOURCE)) {
        // Starting new file block
        File resource = new File(sLine.substring(PLAIN_COV_LOG_RESOURCE.length()));

        ITestableInput input = null;
        // A file that belongs to a project gets a project-bound input; any other file gets a plain
        // source input.
        FileProjectInfo fpi = projectDataComputer.getFileProjectInfo(resource);
        if (fpi != null) { // project-related input
          input = new ProjectSourceFileInput(fpi, null);
        } else { // orphaned input
          input = new SourceFileInput(resource, null);
        }

        _builder = (ILineCoverageInfoBuilder) _covService.getSessionManager().getCoverageInfoBuilderFactory().getBuilder(LINE_COVERAGE_TYPE_ID, input);
        // A repeated path replaces the earlier builder in the map.
        result.put(resource, _builder);

      } else if (_builder == null) {
        // Any non-Resource: line that arrives before the first Resource: line is logged and
        // ignored.
        com.ellelia.xtest.cpp.coverageanalyzer.Logger.getLogger().warn(
            "Trying to process plain coverage log without proper coverage builder (missing resource entry?)");
        return;
      } else if (sLine.startsWith(PLAIN_COV_LOG_ELEMENT)) {
        // Starting function block
        String sElement = sLine.substring(PLAIN_COV_LOG_ELEMENT.length());

        // An Element: value is a function id, optionally followed by '|' and a name; the name is
        // recorded for reuse.
        int idx = sElement.indexOf('|'); // if name is present
        if (idx > 0) {
          sElementId = createFunctionId(sElement.substring(0, idx));
          sElementName = sElement.substring(idx + 1);
          elementsMap.put(sElementId, sElementName);
        } else {
          // With no '|', or one at position 0, the whole text is the id, and the name comes from
          // an earlier Element: line, or is null if none was seen.
          sElementId = createFunctionId(sElement);
          sElementName = elementsMap.get(sElementId);
        }

      } else if (sLine.startsWith(PLAIN_COV_LOG_STATIC)) {
        //
        // Static coverage data
        //
        _builder.startCoverableItem(sElementName, sElementId);

        String sIds = sLine.substring(PLAIN_COV_LOG_STATIC.length());

        if (sIds.startsWith(";")) {
          sIds = sIds.substring(1);
        }
        String[] asIds = sIds.split(" ");
        for (String sId : asIds) {
          // TODO skip id if cannot be parsed
          _builder.addCoverableLine(Integer.parseInt(sId));
        }

        _builder.endCoverableItem();

      } else if (sLine.startsWith(PLAIN_COV_LOG_DYNAMIC)) {
        //
        // Dynamic coverage data
        //
        _builder.startCoverableItem(sElementName, sElementId);

        // Dynamic: has up to three ';'-separated fields: test case[@test], line ids and counts.
        // Without any ';', the whole text is the ids, with no test identity and a count of 1 for
        // each id.
        String sIds = sLine.substring(PLAIN_COV_LOG_DYNAMIC.length());
        int idx = sIds.indexOf(';');
        String sTestCaseId = null;
        String sTestId = null;
        String sCounts = null;
        // Example: "T1@run;10 12;2 1" gives test case T1, test run, ids 10 and 12 with counts 2
        // and 1, so lines becomes [10, 10, 12].
        if (idx >= 0) {
          sTestCaseId = sIds.substring(0, idx).trim();
          int tcSep = sTestCaseId.indexOf('@');
          if (tcSep >= 0) {
            sTestId = sTestCaseId.substring(tcSep + 1);
            sTestCaseId = sTestCaseId.substring(0, tcSep);
            // An empty part before '@' means no test case id.
            if (sTestCaseId.length() == 0) {
              sTestCaseId = null;
            }
          }
          sIds = sIds.substring(idx + 1);
          idx = sIds.indexOf(';');
          if (idx >= 0) {
            sCounts = sIds.substring(idx + 1);
            sIds = sIds.substring(0, idx);
          }
        }

        String[] asCounts = sCounts != null ? sCounts.split(" ") : null;
        String[] asIds = sIds.split(" ");

        // A size mismatch only warns; ids without a count default to 1 and extra counts are
        // ignored.
        if (asCounts != null && asCounts.length != asIds.length) {
          com.ellelia.xtest.cpp.coverageanalyzer.Logger.getLogger().warn("Coverage ids and coverage counting arrays size missmatch.");
        }

        List<Integer> lines = new ArrayList<Integer>();
        for (int i = 0; i < asIds.length; i++) {
          int line = Integer.parseInt(asIds[i]);
          int cnt = (asCounts != null && asCounts.length > i) ? Integer.parseInt(asCounts[i])
              : 1;
          // Each line is added once per hit, so a count of 0 or less adds nothing for that id.
          for (; cnt > 0; --cnt) {
            lines.add(line);
          }
        }

        // Without '@', the whole first field is the test case id, and the null test id goes
        // through getNotNullString.
        TestCaseIdentifier tcId = new TestCaseIdentifier(UString.getNotNullString(sTestId),
            sTestCaseId, null);
        _builder.addCoveredLines(tcId, lines);

        _builder.endCoverableItem();
      }
    }
  }

  private static String createFunctionId(String sPlainClogFunctionId) {
    // decode surrogate key to fit the rest of xtest
    String[] locLineId = sPlainClogFunctionId.split(";");
    // String.split drops trailing empty parts, so an id such as "a;b;" yields two parts; it is
    // logged and kept unchanged, while "a;b;c" goes to CoverageUtil.createFunctionId as three
    // parts.
    if (locLineId.length != 3) { // unsupported source
      com.ellelia.xtest.cpp.coverageanalyzer.Logger.getLogger().error("Unsupported function id: " + sPlainClogFunctionId);
      return sPlainClogFunctionId;
    }
    return CoverageUtil.createFunctionId(locLineId[0], locLineId[1], locLineId[2]);
  }

}

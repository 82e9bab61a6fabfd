/*
 * Turns per-file result files written by global static analysis into a lazy stream of rule
 * findings. Each pass over CWDataHandler gets a new CWResultsIterator. That iterator walks the
 * scope inputs one at a time. For each accepted source file it reads "output.cwc" from the file's
 * incremental data directory and parses the "<->"-delimited blocks into CWDataEntry objects. An
 * entry is kept only if its rule id is in the active rule collection and its block carried the
 * "<L>" completion tag. Message and rule id strings are pooled in a static map that all iterators
 * share.
 */
package com.ellelia.xtest.cpp.analyzer.global;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.cpp.util.IncrementalAnalysisUtil;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.api.ScopeAttributes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class CWDataHandler implements Iterable<ICWData> {

  private final Collection<String> _activeRules;
  private final Iterable<ITestableInput> _scope;
  private final IResultsServiceContext _context;

  public CWDataHandler(Iterable<ITestableInput> scope, IResultsServiceContext context,
      Collection<String> activeRules) {
    _activeRules = activeRules;
    _scope = scope;
    _context = context;
  }

  @Override
  public Iterator<ICWData> iterator ()
  {
    // Each call starts again from scope.iterator(), so a second pass reads every result file from
    // disk again.
    return new CWResultsIterator(_scope, _context, _activeRules);
  }

  private static class CWDataEntry implements ICWData {

    private String _sRuleId = null;
    private String _sMessage = null;
    private ITestableInput _testable = null;
    private int _line = 1;
    private int _column = 0;
    /**
     * Only an "<L>" tag sets this flag, and addCWResult drops active-rule entries that never got
     * it.
     */
    private boolean _valid = false;

    @Override
    public ITestableInput getTestable() {
      return _testable;
    }

    @Override
    public String getMessage() {
      return _sMessage;
    }

    @Override
    public String getRuleId() {
      return _sRuleId;
    }

    @Override
    public int getLine() {
      return _line;
    }

    @Override
    public int getColumn() {
      return _column;
    }

    @Override
    public int hashCode() {
      // Mixes testable, message, rule id and line with multiplier 37. Column and the valid flag
      // are left out, which matches equals. Both methods assume testable, message and rule id are
      // set.
      int hashCode = _testable.hashCode() * 37 + _sMessage.hashCode();
      hashCode = hashCode * 37 + _sRuleId.hashCode();
      hashCode = hashCode * 37 + _line;

      return hashCode;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (obj instanceof CWDataEntry) {
        CWDataEntry cwEntry = (CWDataEntry)obj;
        // Two entries that differ only in column compare equal.
        return _line == cwEntry._line && _sRuleId.equals(cwEntry._sRuleId) &&
            _sMessage.equals(cwEntry._sMessage) && _testable.equals(cwEntry._testable);
      }

      return false;
    }

  }

  private static class CWResultsIterator implements Iterator<ICWData> {

    /**
     * Maps each string to the first instance seen, so repeated messages and rule ids across all
     * files and iterators share one String object. Entries are never removed.
     */
    private static final Map<String, String> _STRING_POOL = new HashMap<>();

    /**
     * Stays null until a file with findings is loaded, and then iterates that file's list.
     */
    private Iterator<ICWData> _results = null;
    private final Iterator<ITestableInput> _scope;
    private final Collection<String> _activeRules;
    private final IResultsServiceContext _context;
    private final IConsole _console;

    public CWResultsIterator(Iterable<ITestableInput> scope, IResultsServiceContext context,
        Collection<String> activeRules) {
      _scope = scope.iterator();
      _activeRules = activeRules;
      _context = context;
      _console = ConsoleServiceUtil.getConsoleSafe(context);
    }

    @Override
    public boolean hasNext() {
      // If the current file's findings are used up, the next file with data is loaded and the
      // check runs again. prepareNextResults either leaves a non-empty iterator or uses up the
      // scope, so the recursion goes at most one level deep.
      if (_results != null && _results.hasNext()) {
        return true;
      }

      if (_scope.hasNext()) {
        prepareNextResults();
        return hasNext();
      }

      return false;
    }

    @Override
    public ICWData next() {
      // Mirrors hasNext. Once the scope is used up and nothing is buffered, it throws
      // NoSuchElementException.
      if (_results != null && _results.hasNext()) {
        return _results.next();
      }

      if (_scope.hasNext()) {
        prepareNextResults();
        return next();
      }

      throw new NoSuchElementException();
    }

    /**
     * Read results for next file in scope iterator.
     */
    private void prepareNextResults() {
      Iterator<ICWData> results = null;

      int loopCount = 0;
      // Consumes scope inputs until one yields a non-empty list. Inputs that give null (not an
      // accepted source file, or no result file) or an empty list are skipped.
      while (results == null && _scope.hasNext()) {
        // Logs a warning every 100 skipped inputs, for example at loop counts 100 and 200.
        if (loopCount > 0 && loopCount % 100 == 0) {
          Logger.getLogger().warn("Warning, still iterating to find next cwData results " +
              "for global static analysis. Loop: " + loopCount);
        }

        ITestableInput next = _scope.next();
        List<ICWData> cwData = readFromFile(next);
        results = cwData != null && !cwData.isEmpty() ? cwData.iterator() : null;

        loopCount++;
      }

      // Ends as null when the scope runs out without further data, which makes hasNext and next
      // report the end.
      _results = results;
    }

    /**
     * Does nothing, so the underlying per-file lists are never changed.
     */
    @Override
    public void remove() {
      // Required for Iterator
    }

    /**
     * Read cw data for passed in file.  The file needs to be a source file
     *
     * @param input
     * @return List of ICWData for input or null if input cannot be matched
     */
    private List<ICWData> readFromFile(ITestableInput input) {

      // input has to be a source file
      if (input instanceof ISourceFileScope && ScopeAttributes.isAccepted(input)) {

        _console.writeln(Messages.getFormatted(Messages.GlobalAnalyzer_READING_RESULTS_FOR,
            input.getName()));

        // make sure to test for all header files in case some results
        // come from header files compiled under the source file scope
        ISourceFileScope sourceFile = (ISourceFileScope)input;
        // Lets an "<F>" path resolve to the source file or to any of its headers. The lookup uses
        // File equality, so the path must match the stored location as an abstract pathname.
        Map<File, ITestableInput> testables = new HashMap<>();
        testables.put(sourceFile.getFileLocation(), sourceFile);
        Collection<IHeaderFileScope> headers = sourceFile.getHeaderFiles();
        for (IHeaderFileScope header : headers) {
          testables.put(header.getFileLocation(), header);
        }

        File dataDir = IncrementalAnalysisUtil.getDataDir(
            (ISourceFileScope)input, GlobalStaticAnalyzer.getStorageId(), _context);
        File resultFile = new File(dataDir, "output.cwc");
        // A missing result file returns null, and prepareNextResults moves on to the next input.
        if (!resultFile.exists()) {
          Logger.getLogger().warn("CW data file not found: " + resultFile.getPath());
          return null;
        }

        List<ICWData> result = new ArrayList<>();
        Logger.getLogger().debug("Reading cw data from " + resultFile);
        BufferedReader reader = null;
        try {
          //
          // Entry types handled:
          //
          //  <F> source_file_name_with_path
          //  <N> function_name
          //  <f> file_name_where_function_defined
          //  <k> column_number
          //  <l> line_number
          //  <s> file_name_two
          //  <b> bug_message
          //  <c> rule_ID
          //  <L> marks the entry as completely dumped
          //
          // Data will come in blocks, with each block beginning with <-> as delimiter.
          reader = new BufferedReader(new InputStreamReader(
              Files.newInputStream(resultFile.toPath()), EncodingUtil.getNativeEncoding()));
          String sLine;
          CWDataEntry cwEntry = null;
          // Parses line by line. A block's fields are only accepted while cwEntry is non-null,
          // which is true from a "<->" delimiter until an unmatched "<F>" discards the block.
          for (sLine = reader.readLine(); sLine != null; sLine = reader.readLine()) {
            // A delimiter finishes the previous block through addCWResult and starts a fresh
            // entry.
            if ("<->".equals(sLine)) {
              if (cwEntry != null) {
                addCWResult(result, cwEntry);
              }
              cwEntry = new CWDataEntry();
            } else if (cwEntry != null) {
              if (isMatchPatternLine(sLine)) {
                switch (sLine.charAt(1)) {
                case 'F':
                  // A file outside this source file and its headers drops the whole block. The
                  // remaining lines up to the next "<->" are ignored.
                  cwEntry._testable = testables.get(new File(sLine.substring(3)));
                  if (cwEntry._testable == null) {
                    cwEntry = null;
                  }
                  break;
                case 'f':
                  // f: file_name_where_function_defined (ignored)
                  break;
                case 'l':
                  try {
                    // An unparseable value keeps the previous line value, which is 1 unless an
                    // earlier "<l>" set it.
                    cwEntry._line = Integer.parseInt(sLine.substring(3));
                  } catch (NumberFormatException e) {
                    Logger.getLogger().debug("Can't parse line number entry: " + sLine);
                  }
                  break;
                case 'k':
                  try {
                    // An unparseable value keeps the previous column value, which is 0 unless an
                    // earlier "<k>" set it.
                    cwEntry._column = Integer.parseInt(sLine.substring(3));
                  } catch (NumberFormatException e) {
                    Logger.getLogger().debug("Can't parse column number entry: " + sLine);
                  }
                  break;
                case 'b':
                  cwEntry._sMessage = getStringFromPool(sLine.substring(3));
                  break;
                case 'c':
                  cwEntry._sRuleId = getStringFromPool(sLine.substring(3));
                  break;
                case 'L':
                  cwEntry._valid = true;
                  break;
                case 's':
                  // s: file_name_two (ignored)
                  break;
                case 'N':
                  // N: function_name (ignored)
                  break;
                default:
                  Logger.getLogger().debug("Ignore unsupported CW entry type: " + sLine);
                  break;
                }
              } else if (cwEntry._sMessage != null) {
                // next line of current message detected
                cwEntry._sMessage += sLine;
              }
            }
          }

          // The last block has no closing delimiter, so it is flushed here.
          if (cwEntry != null) {
            addCWResult(result, cwEntry);
          }
        } catch (Exception exc) {
          // Any failure while reading is logged, and the entries collected before it are still
          // returned.
          Logger.getLogger().error(exc);
        } finally {
          // Closes the reader on every path; a close failure is only logged.
          if (reader != null) {
            try {
              reader.close();
            } catch (IOException exc) {
              Logger.getLogger().error(exc);
            }
          }
        }

        // An empty list is returned rather than null, and prepareNextResults treats it the same as
        // null.
        if (result.isEmpty()) {
          Logger.getLogger().debug("No cw data found in file: " + resultFile);
        }

        return result;
      }
      // Inputs that are not accepted source file scopes produce no data.
      return null;
    }

    /**
     * Filters first by active rule id, then by the completion flag. Entries for inactive rules are
     * dropped whether or not they are complete.
     */
    private void addCWResult(List<ICWData> result, CWDataEntry cwEntry) {
      if (_activeRules.contains(cwEntry.getRuleId())) {
        if (cwEntry._valid) {
          result.add(cwEntry);
        } else {
          // The file name is only used in the log. Errors are swallowed, so a block with no "<F>"
          // line (a null testable) logs "NA" instead of stopping the parse.
          String file = "NA";
          try {
            if (cwEntry._testable instanceof IFileTestableInput) {
              file = ((IFileTestableInput)cwEntry._testable).getFileLocation().getAbsolutePath();
            } else {
              file = cwEntry._testable.getName();
            }
          } catch (Exception e) {}

          Logger.getLogger().debug("Skipping partially dumped violation (probably timeout " +
              "occurred): ID=" + cwEntry._sRuleId + ", file=" + file + ", line=" + cwEntry._line +
              ", message=" + cwEntry._sMessage );
        }
      } else {
        Logger.getLogger().debug("Skipping cw data for rule " + cwEntry.getRuleId());
      }
    }

    /**
     * Needs at least three characters, with '<' at index 0 and '>' at index 2. "<b>msg" matches,
     * and so does "<->", but the parser checks for "<->" before calling this.
     */
    private static boolean isMatchPatternLine(String sLine) {
      if (sLine.length() < 3) {
        return false;
      }
      return sLine.charAt(0) == '<' && sLine.charAt(2) == '>';
    }

    /**
     * Returns the pooled instance; on first sight it stores the string as both key and value.
     */
    private static String getStringFromPool(String s) {
      String result = _STRING_POOL.get(s);

      if (result == null) {
        _STRING_POOL.put(s, s);
        result = _STRING_POOL.get(s);
      }

      return result;
    }

  }

}

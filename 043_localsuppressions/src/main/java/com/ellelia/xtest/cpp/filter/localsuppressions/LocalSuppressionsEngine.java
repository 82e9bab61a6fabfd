/*
 * Wraps the result stream so that each rule violation, as it is pulled, is checked against
 * suppression records read from text files and tagged with suppression attributes when one
 * matches. attachProcessor reads the preferences and, only when enabled with a non-empty file
 * list, returns a lazy Iterable. Each iterator it hands out builds its own ResultsIterator and
 * aggregate provider, so records are loaded per iteration. The aggregate provider holds one
 * provider per configured path. Static providers read their file once, while dynamic ones expand
 * placeholders against the violating file and reread when the expanded path changes. Combined
 * records are cached per file input, so consecutive violations from one input reuse a single
 * lookup.
 */
package com.ellelia.xtest.cpp.filter.localsuppressions;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.cpp.util.UArch;
import com.ellelia.xtest.cpp.util.config.TestConfigurationUtil;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.attributes.IResultAttributes;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Marks violations matching local suppression records as suppressed.
 */
public class LocalSuppressionsEngine implements IResultPostProcessorService {

  public static final String ENABLED_KEY                   = "cpptest.result.local.suppressions.enabled";

  public static final String SUPPRESSION_FILE_KEY          = "cpptest.result.local.suppressions.file";

  /**
   * The file property is split on this into patterns, and each pattern gets its own provider.
   */
  public static final String SUPPRESSION_FILE_SEPARATOR    = ";";

  /**
   * Replaced, in dynamic patterns, by the violating file's bare name.
   */
  private static final String VAR_VIOL_FILE_NAME                  = "${viol_file_name}";

  /**
   * Replaced, in dynamic patterns, by the absolute path of the violating file's parent directory.
   */
  private static final String VAR_VIOL_FILE_LOC                   = "${viol_file_loc}";

  @Override
  public IResultAttributes adapt( IAttributedResult arg0 ) {
    return null;
  }

  @Override
  public Iterable<IResult> attachProcessor(final Iterable<IResult> input,
      final IResultsServiceContext context, final IProgressMonitor progress) {
    Iterable<IResult> output = input;

    Properties configuration = context.getPreferences();

    // The ignore-suppressions option wins over the enabled key, and the input is returned
    // untouched.
    if (TestConfigurationUtil.isIgnoreSuppressions(context)) {
        Logger.getLogger().info("LocalSuppressionsEngine disabled (Ignore suppression option enabled in test configuration)");
        return output;
    }

    // Only the text "true", in any case, enables; a missing key gives null, which equalsIgnoreCase
    // treats as no match.
    if( "true".equalsIgnoreCase( configuration.getProperty( ENABLED_KEY ) ) ) {
      Logger.getLogger().info("LocalSuppressionsEngine enabled");
      
      String sSuppressionFiles = configuration.getProperty(SUPPRESSION_FILE_KEY);
      if(!UString.isEmptyStringTrimmed(sSuppressionFiles)) {

        // Nothing is read here: every call to iterator() creates fresh providers, so suppression
        // files are read again for each pass over the results.
        output = new Iterable<IResult>() {

          @Override
          public Iterator<IResult> iterator() {
            return new ResultsIterator(input.iterator(), //
                new AggergateSuppressionRecordsProvider(sSuppressionFiles.split(SUPPRESSION_FILE_SEPARATOR)));
          }
        };
      } else {
        Logger.getLogger().debug("Suppression files (" + SUPPRESSION_FILE_KEY + ") empty or not specified");
      }
    } else {
      Logger.getLogger().info("LocalSuppressionsEngine disabled (" + ENABLED_KEY + "=true to enable)");
    }

    return output;
  }

  @Override
  public String getName() {
    return getClass().getName();
  }


  private static abstract class ASuppressionRecordsProvider {

    /**
     * Maps a normalized file path (absolute, or a "/project/relative" form) to its records; the
     * dynamic subclass clears it before each reload.
     */
    private final Map<String, List<SuppressionRecord>>  _file2Suppressions         = new HashMap<String, List<SuppressionRecord>>();

    ASuppressionRecordsProvider() {
    }

    abstract void update(IFileTestableInput context);

    Map<String, List<SuppressionRecord>> getFile2Suppressions() {
      return _file2Suppressions;
    }

    /**
     * The lookup key is normalized the same way stored keys were, so Windows case and slash
     * differences still match; an unknown path adds nothing.
     */
    void addRecordsForPath(String sPath, List<SuppressionRecord> out) {
      List<SuppressionRecord> records = getFile2Suppressions().get(normalizePath(sPath));
      if(records != null) {
        out.addAll(records);
      }
    }

    /**
     * Parses a line format where "suppression-begin" opens a record, "key: value" lines fill it,
     * and "suppression-end" stores it under its file; e.g. begin, "file: src/a.cpp", "rule-id:
     * R1", end stores one record under the suppression file's directory plus src/a.cpp. A null,
     * missing or non-regular file is only logged.
     */
    void readSuppressionRecords(File suppressionsFile, Map<String, List<SuppressionRecord>> file2Suppressions) {
      if((suppressionsFile != null) && suppressionsFile.exists() && suppressionsFile.isFile()) {

        Logger.getLogger().debug("Reading local suppressions from: " + suppressionsFile);

        SuppressionRecord record = null;
        BufferedReader reader = null;

        int recordsCount = 0;
        try {

          reader = new BufferedReader(
              new InputStreamReader(Files.newInputStream(suppressionsFile.toPath()), EncodingUtil.getNativeEncoding()));

          int iLine = 1;
          for(String sLine = reader.readLine(); sLine != null; sLine = reader.readLine()) {
            // A second begin before an end drops the open record without a warning.
            if(sLine.startsWith("suppression-begin")) {
              record = new SuppressionRecord();
            } else if(record != null) {
              if(sLine.startsWith("suppression-end")) {
                if(record.sFile != null) {
                  // Relative paths resolve against the suppression file's directory; a leading "/"
                  // is kept as is, so project paths like "/P/src/a.cpp" survive even on Windows,
                  // where isAbsolute is false for them.
                  if(!record.sFile.startsWith("/") && !new File(record.sFile).isAbsolute()) {
                    record.sFile = new File(suppressionsFile.getParentFile(), record.sFile).getAbsolutePath();
                  }
                  // Normalizing here makes the key match the lookups in addRecordsForPath.
                  record.sFile = normalizePath(record.sFile);
                  List<SuppressionRecord> list = file2Suppressions.get(record.sFile);
                  if(list == null) {
                    list = new ArrayList<SuppressionRecord>();
                    file2Suppressions.put(record.sFile, list);
                  }
                  list.add(record);
                  recordsCount += 1;
                } else {
                  Logger.getLogger().warn("Invalid suppression record (no file) detected in line: " + iLine);
                }
              } else {
                // Prefixes are case-sensitive and values trimmed; a repeated key overwrites the
                // earlier value, and any other line, blank ones included, is logged as invalid.
                if(sLine.startsWith("file:")) {
                  record.sFile = sLine.substring("file:".length()).trim();
                } else if(sLine.startsWith("line:")) {
                  record.sLine = sLine.substring("line:".length()).trim();
                } else if(sLine.startsWith("rule-id:")) {
                  record.sRuleId = sLine.substring("rule-id:".length()).trim();
                } else if(sLine.startsWith("message:")) {
                  record.sMessage = sLine.substring("message:".length()).trim();
                } else if(sLine.startsWith("reason:")) {
                  record.sReason = sLine.substring("reason:".length()).trim();
                } else if(sLine.startsWith("author:")) {
                  record.sAuthor = sLine.substring("author:".length()).trim();
                } else {
                  Logger.getLogger().warn("Invalid local suppression data detected: " + sLine);
                }
              }
            } else {
              // Lines before the first begin have no record to belong to.
              Logger.getLogger().warn("Invalid suppression record detected in line: " + iLine);
            }
            iLine++;
          }

          Logger.getLogger()
              .debug("Reading local suppressions from: " + suppressionsFile + " finished. Records found: " + recordsCount);
        } catch(Exception exc) {
          Logger.getLogger().error(exc);
        } finally {
          if(reader != null) {
            try {
              reader.close();
            } catch(Exception exc) {
              Logger.getLogger().error(exc);
            }
          }
        }
      } else {
        Logger.getLogger().debug("Local suppressions file does not exist (ignoring): " + suppressionsFile);
      }
    }

    /**
     * On Windows "C:\Src\A.cpp" becomes "c:/src/a.cpp"; elsewhere paths stay unchanged and
     * case-sensitive.
     */
    String normalizePath(String sPath) {
      String sNormalized = sPath;
      if(sPath != null && UArch.archIsWindows()) {
        sNormalized = sPath.toLowerCase().replace('\\', '/');
      }
      return sNormalized;
    }

  }

  private static class StaticSuppressionRecordsProvider extends ASuppressionRecordsProvider {

    private final String  _sSuppressionFile;
    private boolean       _bInitialized = false;

    StaticSuppressionRecordsProvider(String sSuppressionFile) {
      _sSuppressionFile = sSuppressionFile;
    }

    @Override
    void update(IFileTestableInput context) {
      // The context is ignored: the first call loads the file, and later calls reuse the result
      // even when the file was missing.
      if(!_bInitialized) {
        readSuppressionRecords(new File(_sSuppressionFile), getFile2Suppressions());
        _bInitialized = true;
      }
    }
  }

  private static class DynamicSuppressionRecordsProvider extends ASuppressionRecordsProvider {

    private final String _sPattern;
    /**
     * Two cache levels: the last input seen and the last expanded file path.
     */
    private IFileTestableInput _sCachedContext = null;
    private String _sCachedRecordsFilePath = null;

    DynamicSuppressionRecordsProvider(String sSuppressionFilePattern) {
      _sPattern = sSuppressionFilePattern;
    }

    @Override
    void update(IFileTestableInput context) {
      if(!context.equals(_sCachedContext)) {
        // E.g. pattern "${viol_file_loc}/${viol_file_name}.supp" for a violation in /src/a.cpp
        // expands to "/src/a.cpp.supp".
        String sContextRecordsFilePath = _sPattern
            .replace(VAR_VIOL_FILE_LOC, context.getFileLocation().getParentFile().getAbsolutePath())
            .replace(VAR_VIOL_FILE_NAME, context.getFileLocation().getName());

        // A pattern using only the location yields the same path for files in one directory, so no
        // reread occurs; clearing first keeps the previous file's records from leaking in.
        if(!sContextRecordsFilePath.equals(_sCachedRecordsFilePath)) {
          getFile2Suppressions().clear();
          readSuppressionRecords(new File(sContextRecordsFilePath), getFile2Suppressions());
          _sCachedRecordsFilePath = sContextRecordsFilePath;
        }

        _sCachedContext = context;
      }
    }
  }

  private static class AggergateSuppressionRecordsProvider {

    private final List<ASuppressionRecordsProvider> _providers            = new ArrayList<ASuppressionRecordsProvider>();
    private IFileTestableInput            _cachedContext         = null;
    /**
     * The same list is returned while the input stays equal to the cached one.
     */
    private List<SuppressionRecord>                 _cachedRecords         = null;

    AggergateSuppressionRecordsProvider(String[] asSuppressionFilePattern) {
      for(String sFile : asSuppressionFilePattern) {
        // A pattern with either placeholder becomes dynamic; any other becomes static and is read
        // once.
        if((sFile.indexOf(VAR_VIOL_FILE_LOC) >= 0) || (sFile.indexOf(VAR_VIOL_FILE_NAME) >= 0)) {
          _providers.add(new DynamicSuppressionRecordsProvider(sFile));
        } else {
          _providers.add(new StaticSuppressionRecordsProvider(sFile));
        }
      }
    }

    /**
     * Gathers every provider's records for the input's file location and, for project inputs, its
     * "/project/relative" path; this is recomputed only when the input differs by equals from the
     * last one.
     */
    List<SuppressionRecord> getRecords(IFileTestableInput context) {
      if(!context.equals(_cachedContext)) {
        List<SuppressionRecord> records = new ArrayList<SuppressionRecord>();
        for(ASuppressionRecordsProvider provider : _providers) {
          // update must run before the lookup so a dynamic provider has loaded the file matching
          // this input.
          provider.update(context);
          provider.addRecordsForPath(context.getFileLocation().toString(), /* output */records);
          if(context instanceof IProjectFileTestableInput) {
            // E.g. project "P" with relative path "src/a.cpp" gives "/P/src/a.cpp", matching
            // records whose file value is written that way.
            String sProjectPath = "/" + ((IProjectFileTestableInput) context).getProjectName() + "/"
                + ((IProjectFileTestableInput) context).getProjectRelativePath();
            provider.addRecordsForPath(sProjectPath, /* output */records);
          }
        }

        _cachedContext = context;
        _cachedRecords = records;
      }
      return _cachedRecords;
    }
  }

  /**
   * Returns every result unchanged and in order; the only effect is adding attributes to matching
   * violations, while hasNext and remove delegate.
   */
  private static class ResultsIterator implements Iterator<IResult> {

    private final Iterator<IResult>               _originalIterator;
    private final AggergateSuppressionRecordsProvider _recordsProvider;

    ResultsIterator(Iterator<IResult> originalIterator, AggergateSuppressionRecordsProvider recordsProvider) {
      _originalIterator = originalIterator;
      _recordsProvider = recordsProvider;
    }

    @Override
    public boolean hasNext() {
      return _originalIterator.hasNext();
    }

    @Override
    public IResult next() {
      IResult nextResult = _originalIterator.next();
      // Only rule violations located in file inputs are checked; other results pass through.
      if(nextResult instanceof IRuleViolation) {
        IRuleViolation violation = (IRuleViolation) nextResult;
        ITestableInput testable = violation.getResultLocation().getTestableInput();
        if(testable instanceof IFileTestableInput) {
          List<SuppressionRecord> records = _recordsProvider.getRecords((IFileTestableInput) testable);
          if(records != null) {
            for(SuppressionRecord record : records) {
              if(((record.sLine == null) || record.sLine.equals(String.valueOf(getStartLine(violation)))) //
                  && ((record.sRuleId == null) || record.sRuleId.equals(violation.getRuleId())) //
                  && ((record.sMessage == null) || (record.sMessage.trim().equals(trim(violation.getMessage()))))) {

                violation.addAttribute("suppr.type", "in-file");
                violation.addAttribute("suppr.author", record.sAuthor);
                violation.addAttribute("suppr.reason", record.sReason);

                Logger.getLogger().info("Suppressing violation, id:" + violation.getRuleId() 
                    + ", line: " + getStartLine(violation) + ", message: " + violation.getMessage());
                // The first matching record decides the author and reason; later records are not
                // examined.
                break;
              }
            }
          }
        }
      }
      return nextResult;
    }

    private static String trim( String s ) {
      if(s == null) {
        return null;
      } else {
        return s.trim();
      }
    }

    private static int getStartLine( IRuleViolation violation ) {
      try {
        return violation.getResultLocation().getSourceRange().getStartLine();
      } catch(Exception e) {
        Logger.getLogger().error("Cannot calculate violation start line", e);
        // The failure is logged, and the violation can then still match records that give no line.
        return -1;
      }
    }

    @Override
    public void remove() {
      _originalIterator.remove();
    }
  }

  /**
   * A mutable holder filled by the parser, where null means the key was absent; sFile ends up as
   * the normalized map key, and reason and author are only copied into attributes.
   */
  private static class SuppressionRecord {

    String sFile;

    String sRuleId;

    String sLine;

    String sMessage;

    String sReason;

    String sAuthor;
  }

}

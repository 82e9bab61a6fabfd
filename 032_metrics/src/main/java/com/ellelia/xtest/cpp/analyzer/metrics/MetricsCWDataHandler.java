/*
 * Streams CW results for the source files of an analysis scope, reading each file's results from
 * its "output.cwc" data file only when iteration needs more. The handler only stores the scope,
 * context and active rule ids. Each call to iterator() builds a fresh CWResultsIterator that walks
 * the scope, skips inputs that yield no results, and parses the next file into MetricsCWDataEntry
 * objects. An entry is kept only when its rule id is active and it carried an 'L' line. Rule ids
 * and messages are shared through a static string pool common to every iterator.
 */
package com.ellelia.xtest.cpp.analyzer.metrics;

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

public class MetricsCWDataHandler implements Iterable<IMetricsCWData> {

   /**
    * Init handler for provided rules. Id list is used to filter the results at
    * reading step.
    * @param files
    * @param context
    * @param activeRules
    */
   public MetricsCWDataHandler( Iterable<ITestableInput> files, IResultsServiceContext context,
      Collection<String> activeRules ) {
      // Only references are stored. Every iterator() call asks the stored scope for a new
      // iterator, so the scope must be iterable more than once.
      _activeRules = activeRules;
      _scope = files;
      _context = context;
   }

   /**
    * Provide an iterator over CW results. The handler will read CW data from file when needed.
    */
   @Override
   public Iterator<IMetricsCWData> iterator() {
      // Each returned iterator starts again from the beginning of the scope. No data file is
      // opened until hasNext or next is called.
      return new CWResultsIterator( _scope, _context, _activeRules );
   }

   /**
    * CW data from a single entry of the output file.
    */
   private static class MetricsCWDataEntry implements IMetricsCWData {

      /**
       * The parser fills these fields from tagged lines of one entry. The line number stays 1 when
       * the entry has no 'l' line or its value cannot be parsed.
       */
      private String _sRuleId = null;
      private String _sMessage = null;
      private ITestableInput _testable = null;
      private int _line = 1;

      private boolean _valid = false; // set when the entry contains an 'L' line
                                      // (not timed out)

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
      public int hashCode() {
         // Combines the same four fields that equals compares, using multiplier 37, so equal
         // entries hash alike. Both methods dereference the testable, message and rule id, so they
         // assume all three were set while parsing.
         int hashCode = _testable.hashCode() * 37 + _sMessage.hashCode();
         hashCode = hashCode * 37 + _sRuleId.hashCode();
         hashCode = hashCode * 37 + _line;
         return hashCode;
      }

      @Override
      public boolean equals( Object obj ) {
         if( obj instanceof MetricsCWDataEntry ) {
            MetricsCWDataEntry cwEntry = (MetricsCWDataEntry)obj;
            return _line == cwEntry._line && _sRuleId.equals( cwEntry._sRuleId ) &&
               _sMessage.equals( cwEntry._sMessage ) && _testable.equals( cwEntry._testable );
         }
         return false;
      }
   }

   /**
    * CWResultsIterator reads next results from file on demand.
    * Repeated strings (e.g. rule id, message text) are kept in a common pool
    * which is shared by iterator instances.
    */
   private static class CWResultsIterator implements Iterator<IMetricsCWData> {

      /**
       * String pool to share common strings over iterators.
       */
      private static final Map<String, String> _STRING_POOL = new HashMap<String, String>();

      /**
       * Holds the iterator over the current file's results. It is null before the first read and
       * after the scope runs out without yielding results.
       */
      private Iterator<IMetricsCWData> _results = null;
      private final Iterator<ITestableInput> _scope;
      private final Collection<String> _activeRules;
      private final IResultsServiceContext _context;
      private final IConsole _console;

      public CWResultsIterator( Iterable<ITestableInput> scope, IResultsServiceContext context,
         Collection<String> activeRules ) {
         _scope = scope.iterator();
         _activeRules = activeRules;
         _context = context;
         _console = ConsoleServiceUtil.getConsoleSafe( _context );
      }

      @Override
      public boolean hasNext() {
         // A true result may come after reading files, because prepareNextResults consumes scope
         // inputs until one yields a non-empty list. The recursion goes at most one level:
         // afterwards either _results has an element or the scope is exhausted.
         if( _results != null && _results.hasNext() ) {
            return true;
         }
         else if( _scope.hasNext() ) {
            prepareNextResults();
            return hasNext();
         }
         return false;
      }

      @Override
      public IMetricsCWData next() {
         // Follows the same path as hasNext, so callers may call next without hasNext. It throws
         // NoSuchElementException only once the scope is exhausted and the current file has
         // nothing left.
         if( _results != null && _results.hasNext() ) {
            return _results.next();
         }
         else if( _scope.hasNext() ) {
            prepareNextResults();
            return next();
         }
         throw new NoSuchElementException();
      }

      /**
       * Sets the next iterator over cw results which provides at least one result, or null if nothing was read
       */
      private void prepareNextResults() {
         Iterator<IMetricsCWData> results = null;
         int loopCount = 0;
         while( (results == null) && _scope.hasNext() ) {
            // loopCount counts inputs already read without results. The warning fires before the
            // 101st, 201st and later reads, for example after 100 empty files in a row.
            if( loopCount > 0 && loopCount % 100 == 0 ) {
               Logger.getLogger().warn(
                  "Warning, still iterating to find next cwData results for metrics. Loop: " + loopCount );
            }

            ITestableInput next = _scope.next();
            List<IMetricsCWData> cwData = readFromFile( next );
            // A null list (file not read) and an empty list (nothing kept) both mean "try the next
            // input".
            results = (cwData != null && !cwData.isEmpty()) ? cwData.iterator() : null;
            loopCount++;
         }

         _results = results;
      }

      @Override
      public void remove() {
         // no removal
      }

      /**
       * Reads and returns the results for <code>testable</code>. Ignores rules which are not
       * included in the <code>activeRules</code> set.
       *   
       * @param testable
       * @return list of valid (for running rules) results
       */
      private List<IMetricsCWData> readFromFile( ITestableInput testable ) {
         // Only accepted source-file scopes are read; every other input returns null. Header
         // results come from the including source file's data, through the 'F' lines resolved
         // below.
         if( testable instanceof ISourceFileScope && ScopeAttributes.isAccepted( testable ) ) {
            _console.writeln( Messages.getFormatted( Messages.MetricsCWDataHandler_READING_METRIC_RESULTS_FOR,
               new Object[] { testable.getName() } ) );

            ISourceFileScope sourceFile = (ISourceFileScope)testable;

            // get available testables
            Map<File, ITestableInput> testables = new HashMap<File, ITestableInput>();
            // Maps file locations to the source and its headers so that each entry's 'F' line can
            // be resolved. Lookup uses File.equals, which compares pathnames, so the path written
            // in the file must have the same form as getFileLocation().
            testables.put( sourceFile.getFileLocation(), sourceFile );
            Collection<IHeaderFileScope> headers = sourceFile.getHeaderFiles();
            for( IHeaderFileScope header : headers ) {
               testables.put( header.getFileLocation(), header );
            }

            File dataDir = IncrementalAnalysisUtil.getDataDir( (ISourceFileScope)testable,
               MetricsAnalyzer.getStorageId(), _context );

            // The data file sits in the incremental-analysis data directory for the metrics
            // storage id. A missing file returns null, which the caller treats like an input with
            // no results.
            File resultFile = new File( dataDir, "output.cwc" );
            if( !resultFile.exists() ) {
               Logger.getLogger().warn( "CW data file not found: " + resultFile.getPath() );
               return null;
            }
            List<IMetricsCWData> result = new ArrayList<IMetricsCWData>();

            Logger.getLogger().debug( "Reading cw data from " + resultFile );

            BufferedReader reader = null;
            try {
               // The file is decoded with the platform's native encoding, as returned by
               // EncodingUtil.
               reader = new BufferedReader( new InputStreamReader( Files.newInputStream( resultFile.toPath() ),
                  EncodingUtil.getNativeEncoding() ) );
               String sLine = null;
               MetricsCWDataEntry cwEntry = null;
               // Format: a "<->" line starts a new entry and flushes the previous one. Field lines
               // look like "<X>value", with the type at index 1 and the value from index 3;
               // "<c>ABC" sets rule id "ABC". Lines before the first "<->" are ignored because
               // cwEntry is still null.
               for( sLine = reader.readLine(); sLine != null; sLine = reader.readLine() ) {
                  if( "<->".equals( sLine ) ) { // $NON-NLS-1$
                     if( cwEntry != null ) {
                        addCWResult( result, cwEntry );
                     }
                     cwEntry = new MetricsCWDataEntry();
                  }
                  else if( cwEntry != null ) {
                     // A line that is not tagged counts as a continuation of the message only
                     // after a 'b' line was seen. It is appended with no separator; before any 'b'
                     // line it is dropped.
                     if( isMatchPatternLine( sLine ) ) {
                        // 'L' marks the entry as completely written, 'b' is the message, 'c' the
                        // rule id, 'F' the file and 'l' the line. N, f, s and k are known but
                        // unused, and anything else is logged at debug level.
                        switch( sLine.charAt( MATCH_FIELD_TYPE_IDX ) ) {
                           case 'L' :
                              cwEntry._valid = true;
                              break;
                           case 'b' :
                              cwEntry._sMessage = getStringFromPool( sLine.substring( MATCH_VALUE_IDX ) );
                              break;
                           case 'c' :
                              cwEntry._sRuleId = getStringFromPool( sLine.substring( MATCH_VALUE_IDX ) );
                              break;
                           case 'F' :
                              cwEntry._testable = testables.get( new File( sLine.substring( MATCH_VALUE_IDX ) ) );
                              // Clearing cwEntry drops the whole entry, including fields already
                              // read. Its remaining lines are skipped until the next "<->" because
                              // every branch requires a non-null cwEntry.
                              if( cwEntry._testable == null ) { // cw result for file is out of current analysis scope				
                                 cwEntry = null;
                              }
                              break;
                           case 'l' : // line
                              try {
                                 // On a parse failure the previous value is kept, which is 1
                                 // unless an earlier 'l' line set it.
                                 cwEntry._line = Integer.parseInt( sLine.substring( MATCH_VALUE_IDX ) );
                              }
                              catch( NumberFormatException e ) {
                                 Logger.getLogger().debug( "Can't parse line number entry: " + sLine );
                              }
                              break;
                           case 'N' :
                           case 'f' :
                           case 's' :
                           case 'k' :
                              // ignore unsupported types
                              break;
                           default :
                              Logger.getLogger().debug( "Ignore unsupported CW entry type: " + sLine );
                        }
                     }
                     else if( cwEntry._sMessage != null ) { // message is split on several lines, append result to
                        // previous line
                        cwEntry._sMessage = cwEntry._sMessage + sLine;
                     }
                  }
               }

               // The last entry has no trailing "<->", so it is flushed here.
               if( cwEntry != null ) {
                  addCWResult( result, cwEntry );
               }
            }
            catch( Exception exc ) {
               // Any failure while reading is only logged. Entries added before the failure stay
               // in the returned list.
               Logger.getLogger().error( exc );
            }
            finally {
               if( reader != null ) {
                  try {
                     reader.close();
                  }
                  catch( IOException exc ) {
                     Logger.getLogger().error( exc );
                  }
               }
            }
            // An empty list is returned rather than null; prepareNextResults handles both the same
            // way.
            if( result.isEmpty() ) {
               Logger.getLogger().debug( "No cw data found in file: " + resultFile ); //$NON-NLS-1$
            }
            return result;
         }
         return null;
      }

      /**
       * Adds or ignores cw result for not active rules.
       */
      private void addCWResult( List<IMetricsCWData> result, MetricsCWDataEntry cwEntry ) {
         // The rule filter runs first, so entries for inactive rules are skipped whether or not
         // they are complete. Active entries without an 'L' line are logged and dropped.
         if( _activeRules.contains( cwEntry.getRuleId() ) ) {
            if( cwEntry._valid ) {
               result.add( cwEntry );
            }
            else {
               // Builds a file description for the log only. If no 'F' line set the testable,
               // getName throws, the exception is swallowed, and "NA" remains.
               String file = "NA"; //$NON-NLS-1$
               try {
                  if( cwEntry._testable instanceof IFileTestableInput ) {
                     file = ((IFileTestableInput)cwEntry._testable).getFileLocation().getAbsolutePath();
                  }
                  else {
                     file = cwEntry._testable.getName();
                  }
               }
               catch( Exception e ) { /* ignore exceptions */}
               Logger.getLogger().debug(
                  "Skipping partially dumped violation (probably timeout occurred): ID=" + cwEntry._sRuleId + ", file=" +
                     file + ", line=" + cwEntry._line + ", message=" + cwEntry._sMessage );
            }
         }
         else {
            Logger.getLogger().debug( "Skipping cw data for rule " + cwEntry.getRuleId() ); //$NON-NLS-1$
         }
      }

      /**
       * Test if the provided line is a valid CW result line.
       */
      private static boolean isMatchPatternLine( String sLine ) {
         // The length guard keeps charAt(2) in range. A three-character line such as "<b>" still
         // matches and yields an empty value from substring(3).
         if( sLine.length() < 3 ) {
            return false;
         }
         return sLine.charAt( MATCH_FIELD_TYPE_IDX_BEGIN ) == MATCH_FIELD_TYPE_IDX_PREFIX &&
            sLine.charAt( MATCH_FIELD_TYPE_IDX_END ) == MATCH_FIELD_TYPE_IDX_POSTFIX;
      }

      /**
       * Gets string instance from pool.
       */
      private static String getStringFromPool( String s ) {
         // Returns one canonical instance for equal strings, so repeated rule ids and messages
         // share a single object. The pool is static and nothing removes entries, so it grows for
         // as long as the class is loaded.
         String result = _STRING_POOL.get( s );
         if( result == null ) {
            _STRING_POOL.put( s, s );
            result = _STRING_POOL.get( s );
         }
         return result;
      }
   }

   private final Collection<String> _activeRules;
   private final Iterable<ITestableInput> _scope;
   private final IResultsServiceContext _context;

   /**
    * Field layout of a tagged line: '<' at index 0, type character at 1, '>' at 2, value from
    * index 3 onward.
    */
   private static final int MATCH_FIELD_TYPE_IDX_BEGIN = 0;
   private static final int MATCH_FIELD_TYPE_IDX = 1;
   private static final int MATCH_FIELD_TYPE_IDX_END = 2;
   private static final int MATCH_VALUE_IDX = 3;

   private static final char MATCH_FIELD_TYPE_IDX_PREFIX = '<';
   private static final char MATCH_FIELD_TYPE_IDX_POSTFIX = '>';
}

/*
 * Reads analyzer results for the accepted source files of a scope and exposes them as one lazy
 * sequence of IResult. ResultFileIterator walks the scope, skips sources without a compiler ID,
 * finds each source's output file in its incremental-analysis data directory and reports setup
 * problems from that directory. ResultIterator parses the next output file into CWCViolation
 * objects only once the previous file's results are used up. Each violation is kept or dropped by
 * its location and completeness, then kept, renamed or copied under several IDs according to the
 * rule mapping. Strings and File objects read from output are pooled in static maps that all
 * handlers share.
 */
package com.ellelia.xtest.cpp.staticanalyzer;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.cpp.util.IncrementalAnalysisUtil;
import com.ellelia.xtest.cpp.util.config.TestConfigurationUtil;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;
import com.ellelia.xtest.cpp.util.setupproblems.SetupProblemUtil;
import com.ellelia.xtest.results.api.IResult;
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
import java.util.Set;

/**
 * Each call to iterator starts a fresh pass over the scope, so every pass rereads the output files
 * and reports setup problems again.
 */
class ResultsHandler implements Iterable<IResult>
{
   private final Iterable<ITestableInput> _scope;
   private final Map<String,Set<String>>  _rulesMapping;
   private final IResultsServiceContext   _context;
   /**
    * Asked for each mapped violation whether it handles rule mapping itself; if it does, the
    * violation keeps its original ID.
    */
   private final IClient _clients;

   ResultsHandler( Iterable<ITestableInput> scope, 
                   Map<String,Set<String>> rulesMapping,
                   IResultsServiceContext context,
                   IClient clients )
   {
      _scope = scope;
      _rulesMapping = rulesMapping;
      _context = context;
      _clients = clients;
   }

   @Override
   public Iterator<IResult> iterator()
   {
      return new ResultIterator( new ResultFileIterator( _scope, _context ),
                                 _rulesMapping,
                                 _context, 
                                 _clients );
   }

   /**
    * Returns the first equal string ever stored, so repeated rule IDs, messages and reasons across
    * files share one instance. The pool is static and nothing in this class removes entries.
    */
   private static String getStringFromPool( String s )
   {
      String result = _STRING_POOL.get( s );
      if( result == null ) {
         _STRING_POOL.put( s, s );
         result = _STRING_POOL.get( s );
      }
      return result;
   }

   /**
    * Pools File objects by their path text. The returned File is the key looked up in the
    * testables map, which matches by File equality.
    */
   private static File getFileFromPool( String s )
   {
      File result = _FILE_POOL.get( s );
      if( result == null ) {
         _FILE_POOL.put( s, new File( s ) );
         result = _FILE_POOL.get( s );
      }
      return result;
   }
   
   private static final Map<String,String> _STRING_POOL = new HashMap<String,String>();
   private static final Map<String,File>   _FILE_POOL   = new HashMap<String,File>();

   /**
    * Iterates through scope and returns files containing results.
    */
   private static class ResultFileIterator implements Iterator<ResultFileData>
   {
      private final Iterator<ITestableInput> _scope;
      private ResultFileData                 _nextResultFileData = null;
      private final IResultsServiceContext   _context;

      public ResultFileIterator( Iterable<ITestableInput> scope, IResultsServiceContext context )
      {
         _scope = scope.iterator();
         _context = context;
      }

      /**
       * Advances the scope until it finds an accepted source file that has a compiler ID and an
       * existing output file, then buffers it. Repeated calls without next return the buffered
       * answer and do not advance. Inputs that are not accepted or not source files are skipped
       * without logging.
       */
      @Override
      public boolean hasNext()
      {
         if( _nextResultFileData == null ) {
            while( _scope.hasNext() ) {
               ITestableInput scope = _scope.next();
               if( ScopeAttributes.isAccepted( scope ) && scope instanceof ISourceFileScope ) {
                  ISourceFileScope source = (ISourceFileScope)scope;
                  // A source without a compiler ID is only logged at debug level, and no output
                  // lookup or setup-problem report happens for it.
                  if( source.getBuildData().getCompilerID() == null ) {
                     Logger.getLogger().debug( Messages.getFormatted( Messages.DefaultStaticAnalyzer_COMPILER_NOT_CONFIGURED_FOR, new Object[]{ ScopeUtil.getSourceFileDisplayName( source ) } ) );
                  } else {
                     _nextResultFileData = getResultFileData( scope );
                     if( _nextResultFileData != null ) {
                        break;
                     }
                  }
               }
            }
         }
         return _nextResultFileData != null;
      }

      @Override
      public ResultFileData next()
      {
         // Hands out only the buffered element and clears it, so next must follow a true hasNext;
         // calling next first throws even when more inputs remain.
         ResultFileData resultFileData = _nextResultFileData;
         _nextResultFileData = null;
         if( resultFileData == null ) {
            throw new NoSuchElementException();
         }
         return resultFileData;
      }

      @Override
      public void remove()
      {
         throw new UnsupportedOperationException();
      }

      /**
       * Returns null when the output file is missing, but reports the setup-problems file from the
       * same data directory in both cases.
       */
      private ResultFileData getResultFileData( ITestableInput input )
      {
         ResultFileData resultFileData = null;
         if( input instanceof ISourceFileScope ) {
            ISourceFileScope sourceFile = (ISourceFileScope)input;
            File dataDir = IncrementalAnalysisUtil.getDataDir( sourceFile, DefaultStaticAnalyzer.getStorageId(), _context );
            File resultFile = new File( dataDir, IDefaultStaticAnalyzerConsts.CWC_OUTPUT_FILE_NAME );
            if( !resultFile.isFile() ) {
               Logger.getLogger().debug( "Cannot find result file " + resultFile );
            } else {
               resultFileData = new ResultFileData();
               resultFileData.testableName = input.getName();
               resultFileData.resultFile = resultFile;
               // The map holds the source and each of its headers, keyed by file location;
               // ResultIterator keeps only violations located in these files.
               resultFileData.testables = new HashMap<File, ITestableInput>();
               resultFileData.testables.put( sourceFile.getFileLocation(), sourceFile );
               Collection<IHeaderFileScope> headerFiles = sourceFile.getHeaderFiles();
               if( headerFiles != null ) {
                  for( IHeaderFileScope headerFile : headerFiles ) {
                     resultFileData.testables.put( headerFile.getFileLocation(), headerFile );
                  }
               }
            }
            File setupProblemsFile = new File( dataDir, IDefaultStaticAnalyzerConsts.SETUP_PROBLEMS_FILE );
            SetupProblemUtil.reportSetupProblemsFromCwc( setupProblemsFile, _context );
         }
         return resultFileData;
      }
   }

   private static class ResultIterator implements Iterator<IResult>
   {
      private Iterator<ResultFileData> _fileIterator   = null;
      private Iterator<IResult>        _resultIterator = null;
      private final Map<String,Set<String>>  _rulesMapping;
      private final IConsole _console;
      private final boolean _bIgnoreSuppressions;
      private final IClient _clients;
      private final IResultsServiceContext _context;

      ResultIterator( Iterator<ResultFileData> fileIterator,
                      Map<String,Set<String>>  rulesMapping,
                      IResultsServiceContext   context,
                      IClient clients )
      {
         _fileIterator = fileIterator;
         _rulesMapping = rulesMapping;
         _console = ConsoleServiceUtil.getConsoleSafe( context );
         // Suppression data from output is dropped when the configuration ignores suppressions or
         // when the preference cpptest.analyzer.static.cwcsuppress.enabled is not "true"; a
         // missing preference therefore also drops it.
         _bIgnoreSuppressions = TestConfigurationUtil.isIgnoreSuppressions( context ) || !"true".equalsIgnoreCase( context.getPreferences().getProperty( "cpptest.analyzer.static.cwcsuppress.enabled" ) );
         _clients = clients;
         _context = context;
      }

      @Override
      public boolean hasNext()
      {
         // Loads the next file's results only after the current list is used up. The recursive
         // call moves past files that yield no results, one level per empty file.
         if( _resultIterator != null && _resultIterator.hasNext() ) {
            return true;
         }
         if( _fileIterator.hasNext() ) {
            ResultFileData next = _fileIterator.next();
            _resultIterator = readFromFile( next.resultFile, next.testables, _rulesMapping, next.testableName ).iterator();
            return hasNext();
         }
         else {
            return false;
         }
      }

      @Override
      public IResult next()
      {
         // Mirrors hasNext, so next also works without a prior hasNext call; it throws
         // NoSuchElementException once both the current list and the file iterator are exhausted.
         if( _resultIterator != null && _resultIterator.hasNext() ) {
            return _resultIterator.next();
         }
         if( _fileIterator.hasNext() ) {
            ResultFileData next = _fileIterator.next();
            _resultIterator = readFromFile( next.resultFile, next.testables, _rulesMapping, next.testableName ).iterator();
            return next();
         }
         else {
            throw new NoSuchElementException();
         }
      }

      @Override
      public void remove()
      {
         throw new UnsupportedOperationException();
      }

      /**
       * Parses a line-based record format: "<->" opens a record, tagged lines fill its fields, and
       * untagged lines extend its message. Any exception, such as a non-numeric line or column
       * value, stops reading this file but keeps the results added before it. The console line is
       * written even when resultFile is null.
       */
      private List<IResult> readFromFile( File                   resultFile,
                                          Map<File, ITestableInput> testables,
                                          Map<String,Set<String>>    ruleMapping,
                                          String                     testableName )
      {
         _console.writeln( Messages.getFormatted( Messages.DefaultStaticAnalyzer_READING_METRIC_RESULTS_FOR, new Object[]{ testableName } ) );
         List<IResult> results = new ArrayList<IResult>();
         if( resultFile != null ) {
            Logger.getLogger().debug( "Reading results from " + resultFile );
            BufferedReader reader = null;
            try {
               reader = new BufferedReader( new InputStreamReader(
                  Files.newInputStream( resultFile.toPath() ), EncodingUtil.getNativeEncoding() ) );
               CWCViolation violation = null;
               for( String sLine = reader.readLine(); sLine != null; sLine = reader.readLine() ) {
                  // Each "<->" finishes the previous record before starting a new one, and lines
                  // before the first marker are ignored.
                  if( "<->".equals( sLine ) ) {
                     if( violation != null ) { // add previous one
                        addViolation( violation, results, ruleMapping, _context, _clients );
                     }
                     violation = new CWCViolation();
                  }
                  else if( violation == null ) {
                     continue;
                  }
                  else if( sLine.startsWith( "<F>" ) ) {
                     File fileLocation = getFileFromPool( sLine.substring( 3 ) );
                     // A location outside the source and its headers discards the record; its
                     // remaining lines hit the null check above and are skipped until the next
                     // "<->".
                     violation._testableInput = testables.get( fileLocation );
                     if( violation._testableInput == null ) {
                        Logger.getLogger().warn( "Ignoring violation - location outside of scope: " + fileLocation );
                        violation = null;
                     }
                  }
                  else if( sLine.startsWith( "<c>" ) ) {
                     violation.sRuleId = getStringFromPool( sLine.substring( 3 ) );
                  }
                  else if( sLine.startsWith( "<b>" ) ) {
                     violation.sMessage = getStringFromPool( sLine.substring( 3 ) );
                  }
                  else if( sLine.startsWith( "<l>" ) ) {
                     // A non-numeric value throws here and ends parsing of this file through the
                     // catch below.
                     violation.iLocationLine = Integer.parseInt( sLine.substring( 3 ) );
                  }
                  else if( sLine.startsWith( "<k>" ) ) {
                     violation.iLocationColumn = Integer.parseInt( sLine.substring( 3 ) );
                     // A column of zero or less becomes 1, so "<k>0" and "<k>-4" both give column
                     // 1.
                     if( violation.iLocationColumn <= 0 ) {
                        violation.iLocationColumn = 1;
                     }
                  }
                  else if( sLine.startsWith( "<s>" ) ) {
                     // Marks the violation as suppressed by comment, with a fixed author value,
                     // only when suppressions are honored and the value is "true" in any case.
                     if( !_bIgnoreSuppressions && "true".equalsIgnoreCase( sLine.substring( 3 ) ) ) {
                        violation.addAttribute( "suppr.type", "comment" );
                        violation.addAttribute( "suppr.author", "cwc_suppression_unknown_author" );
                     }
                  }
                  else if( sLine.startsWith( "<N>" ) ) {
                     if( !_bIgnoreSuppressions ) {
                        violation.addAttribute( "suppr.reason", getStringFromPool( sLine.substring( 3 ) ) );
                     }
                  }
                  else if( sLine.startsWith( "<f>" ) ) {
                     continue; // ignored
                  }
                  else if( sLine.startsWith( "<L>" ) ) {
                     // Only records that contain an <L> line count as complete; addViolation drops
                     // the others.
                     violation.valid = true;
                  }
                  else {
                     // Untagged lines are appended to the message with no separator, and only
                     // after a <b> line has set it; earlier untagged lines are lost.
                     if( violation.sMessage != null ) {
                        violation.sMessage += sLine;
                     }
                  }
               }
               // The final record has no following "<->", so it is added here.
               if( violation != null ) { // add the last one                  
                  addViolation( violation, results, ruleMapping, _context, _clients );
               }
            }
            catch( Exception exc ) {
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
            Logger.getLogger().debug( results.size() + " result(s) found" );
         }
         return results;
      }

      private static void addViolation( CWCViolation violation, 
                                        List<IResult> results, 
                                        Map<String,Set<String>> mapping,
                                        IResultsServiceContext context,
                                        IClient clients )
      {
         if( violation == null ) {
            return;
         }
         // Incomplete records are logged and dropped. If the record has no location, the name
         // lookup throws, the exception is swallowed, and "NA" is logged as the file.
         if( !violation.valid ) {
            String file = "NA";
            try {
               if( violation._testableInput instanceof IFileTestableInput ) { 
                  // testable input will be ISourceFileScope or IHeaderFileScope
                  file = ((IFileTestableInput)violation._testableInput).getFileLocation().getAbsolutePath();
               } else {
                  file = violation._testableInput.getName();
               }
            } catch( Exception e ) {
               // ignore
            }
            Logger.getLogger().debug( "Skipping partially dumped violation " +
                                   "(probably timeout occurred): " +
                                   "ID=" + violation.sRuleId +
                                   ", file=" + file + 
                                   ", line=" + violation.iLocationLine + 
                                   ", message=" + violation.sMessage );
            return;
         }
         // With no mapping, each complete violation is added once under its own ID.
         if( mapping == null || mapping.isEmpty() ) {
            results.add( violation ); 
         } else {
            Set<String> mappedRules = mapping.get( violation.getRuleId() );
            // IDs with no mapping targets, and IDs whose mapping the client handles, keep their
            // original ID.
            if( mappedRules == null || mappedRules.isEmpty() || clients.isRuleMappingHandled( context, violation.getRuleId() ) ) { // not mapped
               results.add( violation );
            } else {
               // A single target renames the violation in place; a mapping A->{B} reports it only
               // as B.
               if( mappedRules.size() == 1 ) {
                  violation.sRuleId = mappedRules.iterator().next();
                  results.add( violation );
               } else {
                  // Several targets give one result per target: the original object when its ID is
                  // among them, otherwise a clone with the new ID. A->{A,B} yields A plus a copy
                  // as B, and a target whose clone fails is logged and left out.
                  for( String ruleId : mappedRules ) {
                     if(  ruleId.equals( violation.getRuleId() ) ) {
                        results.add( violation );
                     } else {
                        try { // make a copy and change rule ID
                           CWCViolation clone = (CWCViolation)violation.clone();
                           clone.sRuleId = ruleId;
                           results.add( clone );
                        } catch( CloneNotSupportedException e ) {
                           Logger.getLogger().error( e );
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Bundles one source's output file, the name shown on the console while reading it, and the
    * file-to-scope map used to resolve violation locations.
    */
   private static class ResultFileData
   {
      String                     testableName = null;
      File                       resultFile   = null;
      Map<File, ITestableInput> testables   = null;
   }
}

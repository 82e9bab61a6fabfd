/*
 * Gathers testable inputs from list files, whose paths come either from the -lst option or from
 * -input arguments ending in .lst. Each list file is read line by line, and its trimmed non-blank
 * lines become the only -input arguments of a synthetic command line. That command line is passed
 * to each other registered scope computer, and their results are merged into one aggregator that
 * computeScope returns. A list file path that does not name an existing file stops the computation
 * with a ScopeComputationException.
 */
package com.ellelia.xtest.cpp.scope.lst;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.api.scope.IScopeComputer;
import com.ellelia.xtest.cpp.api.scope.ScopeComputationException;
import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.cpp.util.IterableUtil;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.jtest.util.ServiceHelper;
import com.ellelia.xtest.cpp.util.scope.InputOptionCommandLineContributor;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Receives a file path as a command line argument (<code>-lst /path/to/lst/cm.lst</code>) and analyze file for input arguments
 * to forward them in command line manner to another scope services
 */

public class LstFileReader implements IScopeComputer {

  /**
   * Handles -lst arguments first and -input arguments second, appending everything to one
   * aggregator, so results keep that order.
   */
  @SuppressWarnings("synthetic-access")
  @Override
  public Iterable<ITestableInput> computeScope( ICommandLineData data,
                                                IResultsServiceContext context )
    throws ScopeComputationException
  {

    final IPerformanceMeter profiler = ProfilerUtil.getProfiler( "C++test Scope Profiler" ).getMeter( LstFileReader.class,
                                                                                                "LstFileReader.computeScope" );
    profiler.start();

    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    final IterableUtil.IterableAggregator<ITestableInput> testableInputs = new IterableUtil.IterableAggregator<ITestableInput>();

    List<String[]> arguments = data.getOptionArguments( CommandLineContributor.OPT_LST, CommandLineContributor.ID );
    if( arguments != null ) {
      for( final String[] asInputArguments : arguments ) {
        // An option occurrence without an argument is skipped instead of failing.
        if( asInputArguments.length < 1 ) {
          continue;
        }
        String sLstFile = asInputArguments[ 0 ];
        if( sLstFile != null ) {
          final File lstFile = new File( sLstFile );
          // Checked here so that a wrong path aborts the whole computation; getTestables on its
          // own would only log a missing file.
          if( !lstFile.isFile() ) {
            throw new ScopeComputationException( Messages.getFormatted( Messages.LstFileReader_NON_EXISTING_LST_FILE,
                new Object[] { lstFile.getAbsolutePath() } ) );
          }
          getTestables( sLstFile, context, console, testableInputs );
        }
      }
    }

    // .lst files passed as plain input arguments
    arguments = data.getOptionArguments( "-input",
                                         InputOptionCommandLineContributor.ID );
    if( arguments != null ) {
      for( final String[] asInputArguments : arguments ) {
        if( asInputArguments.length < 1 ) {
          continue;
        }
        String sLstFile = asInputArguments[ 0 ];
        // Only arguments ending in .lst are taken, so a.lst is read while a.cpp is left for other
        // computers.
        if( sLstFile != null && sLstFile.endsWith( ".lst" ) ) {
          // Records the argument with the command line data as handled by this computer.
          data.addHandledInputArgument( sLstFile );
          final File lstFile = new File( sLstFile );
          if( !lstFile.isFile() ) {
            throw new ScopeComputationException( Messages.getFormatted( Messages.LstFileReader_NON_EXISTING_LST_FILE,
                new Object[] { lstFile.getAbsolutePath() } ) );
          }
          getTestables( sLstFile, context, console, testableInputs );
        }
      }
    }

    profiler.stop();
    return testableInputs;
  }

  /**
   * Prints which file is being read, collects its lines, then forwards them as -input arguments to
   * the other scope computers and adds their results to testableInputs. Read failures become
   * ScopeComputationException, and the reader is closed in finally, where a failing close is only
   * logged.
   */
  void getTestables(final String sLstFile, IResultsServiceContext context, IConsole console,
      final IterableUtil.IterableAggregator<ITestableInput> testableInputs) throws ScopeComputationException {

    console.writeln( Messages.getFormatted( Messages.LstFileReader_COLLECTING_BUILD_DATA_FROM, new Object[] { sLstFile } ) );
    final File lstFile = new File( sLstFile );
    if( !lstFile.isFile() ) {
      Logger.getLogger().debug( "lst input file does not exist: " + sLstFile );
    } else {
      List<String> inputs = new ArrayList<String>();
      BufferedReader bInput = null;
      try {
        // Decoded with the encoding EncodingUtil reports as native, so the list file has to be
        // written in that encoding.
        bInput = new BufferedReader( new InputStreamReader( Files.newInputStream( lstFile.toPath() ),
            EncodingUtil.getNativeEncoding() ) );
        String sLine = bInput.readLine();
        while( sLine != null ) {
          // Trimming before the length check drops whitespace-only lines and strips padding, so "
          // src/a.cpp " is kept as "src/a.cpp".
          sLine = sLine.trim();
          if( sLine.length() > 0 ) {
            inputs.add( sLine );
            Logger.getLogger().info( "Input path found in " + lstFile + " :" + sLine );
          }
          sLine = bInput.readLine();
        }
      } catch( FileNotFoundException e ) {
        throw new ScopeComputationException( e.getMessage(), e );
      } catch( IOException e ) {
        throw new ScopeComputationException( e.getMessage(), e );
      } finally {
        if( bInput != null ) {
          try {
            bInput.close();
          } catch( IOException e ) {
            Logger.getLogger().warn( e );
          }
        }
      }
      List<IScopeComputer> computers = ServiceUtil.getServices( IScopeComputer.class );

      if( computers != null ) {
        // Exposes only -input, whatever contributor ID is asked for; every other option yields
        // null, no unhandled arguments are reported and handled arguments are discarded.
        final ICommandLineData newCommandLineData = new ICommandLineData() {

          @Override
          public Collection<String> getUnhandledInputArguments() {
            return null;
          }

          @Override
          public List<String[]> getOptionArguments( final String sOptionName, final String sContributorId ) {
            if( "-input".equals( sOptionName ) ) {
              // Builds a fresh list on each call with one single-element array per line, the same
              // shape computeScope reads from getOptionArguments.
              List<String[]> optionArguments = new ArrayList<String[]>();
              for( String singleArgument : inputs ) {
                optionArguments.add( new String[] { singleArgument } );
              }
              return optionArguments;
            }

            return null;
          }

          @Override
          public boolean hasOption( final String sOptionName, final String sContributorId ) {
            return "-input".equals( sOptionName );
          }

          @Override
          public void addHandledInputArgument( String arg ) {
          }
        };

        // forward the collected inputs to every other scope computer
        for( IScopeComputer computer : computers ) {
          try {
            // Skipping this class keeps it from running on its own forwarded lines, so they are
            // not searched again for .lst files here.
            if( computer instanceof LstFileReader ) {
              continue;
            }
            testableInputs.addIterable( computer.computeScope( newCommandLineData, context ) );
          } catch( ScopeComputationException ex ) {
            throw ex;
          } catch( Throwable thr ) {
            ServiceHelper.reportErrorInService( computer, thr );
          }
        }

      }
    }
  }
}

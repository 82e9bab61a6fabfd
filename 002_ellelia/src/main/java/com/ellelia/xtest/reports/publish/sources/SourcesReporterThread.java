/*
 * Runs publishing batches on a single low-priority worker thread, one after another in submission
 * order. Each batch drops unreadable files, asks the server which sources are new, publishes those
 * and returns its PublishStats through a future kept in a list. getCurrectStatistics sums the
 * finished batches without blocking. waitForCompletion shuts the executor down, blocks on every
 * future and merges the results, so submit cannot be used on the same instance afterwards.
 */
package com.ellelia.xtest.reports.publish.sources;

import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.ExplainedDtpException;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.reports.internal.ReportsProfiler;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class SourcesReporterThread
{
  private final IParasoftServiceContext _context;
  private final ExecutorService _executor = Executors.newSingleThreadExecutor( new ThreadFactory() {
    @Override
    public Thread newThread( Runnable r ) {
      Thread thread = new Thread( r );
      thread.setName( "SourcesReporterThread" ); //$NON-NLS-1$
      thread.setPriority( Thread.MIN_PRIORITY );
      return thread;
    }
  } );
  /**
   * Futures of all submitted batches, in submission order; both statistics methods read this list.
   */
  private final List<Future<PublishStats> > _results = new ArrayList<>();

  public SourcesReporterThread( IParasoftServiceContext context_ )
  {
    _context = context_;
  }
  
  public void submit( final List<SourceInfo> fileInfos_ )
  {
    final Future<PublishStats> result =  _executor.submit( new Callable<PublishStats>() {
      @Override
      public PublishStats call() throws Exception 
      {
        return doRun( fileInfos_ );
      }
    });
    _results.add( result );
  }
  
  public PublishStats waitForCompletion()
  {
    _executor.shutdown();

    final PublishStats result = new PublishStats();
    for( Future<PublishStats> future : _results )
    {
      try
      {
        // A failure inside a batch is kept as an exception in the merged stats. An interrupt stops
        // the wait, and the remaining batches are left out.
        final PublishStats stats = future.get();
        result.add( stats );
      }
      catch( InterruptedException e )
      {
        Logger.getLogger().warn( e );
        break;
      }
      catch( ExecutionException exc )
      {
        result.addException( exc );
        Logger.getLogger().warn( exc );
      }
    }
    return result;
  }
  
  public PublishStats getCurrectStatistics()
  {
    final PublishStats result = new PublishStats();
    for( Future<PublishStats> future : _results )
    {
      try
      {
        // isDone makes the following get return at once, so this method never waits on a running
        // batch.
        if( future.isDone() )
        {
          final PublishStats stats = future.get();
          result.add( stats );          
        }
      }
      catch( InterruptedException e )
      {
        Logger.getLogger().warn( e );
        break;
      }
      catch( ExecutionException exc )
      {
        result.addException( exc );
        Logger.getLogger().warn( exc );
      }
    }
    return result;
  }

  protected PublishStats doRun( List<SourceInfo> files_ ) {
    final PerformanceMeter meter =
      ReportsProfiler.getMeter( SourcesReporterThread.class, "SourcesReporterThread.run()" ); //$NON-NLS-1$
    meter.start();
    try {
      final Set<String> problems = new HashSet<String>();
      final List<SourceInfo> readableFiles = getReadableFiles( files_, problems );
      int total = readableFiles.size();
      PublishStats publishStats = new PublishStats( total, 0 );
      publishStats.addProblemMessages( problems );
      // When no readable file remains, the stats carry only the count and the read problems.
      if( total <= 0 ) {
        return publishStats;
      }

      List<SourceInfo> filesToPublish = readableFiles;

      final XRestSourcesPublisher publisher = XRestSourcesPublisher.create( _context );
      // Without a publisher the batch ends with nothing published.
      if( publisher == null ) {
        return publishStats;
      }

      XRestExistingSourcesProvider provider = null;
      // If the existence check cannot be set up, every readable file counts as new. Only explained
      // exceptions add their message to the problems.
      try {
        provider = XRestExistingSourcesProvider.create( _context );
      } catch( ExplainedDtpException dtpe ) {
        Logger.getLogger().warn( dtpe );
        problems.add( dtpe.getMessage() );
      } catch( DtpException dtpe ) {
        Logger.getLogger().warn( dtpe );
      }

      if( provider != null ) {
        try {
          filesToPublish = provider.getNewSources( readableFiles );
        } catch( IOException ioe ) {
          Logger.getLogger().error( ioe );
        }
      }

      int toPublish = filesToPublish.size();
      // Rebuilt so the second argument holds the files the server already has: 10 readable and 7
      // new give 10 and 3. Problems are added again because the provider step may have added a
      // message.
      publishStats = new PublishStats( total, total - toPublish );
      publishStats.addProblemMessages( problems );

      if( toPublish <= 0 ) {
        return publishStats;
      }
      // Integer.MAX_VALUE means the publisher applies no threshold of its own to this batch.
      publisher.setPublishThreshold( Integer.MAX_VALUE );
      publisher.publishSources( _context, filesToPublish, publishStats );
      return publishStats;
    } finally {
      meter.stop();
    }
  }

  /**
   * Directories are skipped silently. Any other entry that is not a readable regular file is
   * logged and counted, and a single message with the count goes into the problem set.
   */
  private static List<SourceInfo> getReadableFiles( List<SourceInfo> inputInfos_, Set<String> publishFileProblems_ ) {
    List<SourceInfo> infos = new ArrayList<>();
    int count = 0;
    for( SourceInfo info : inputInfos_ ) {
      File file = info.getFile();
      if( file.isDirectory() ) {
        continue;
      }
      if( file.isFile() && file.canRead() ) {
        infos.add( info );
      } else {
        Logger.getLogger().warn( "Unable to publish, can't read a file: " + file ); //$NON-NLS-1$
        count++;
      }
    }

    if( count > 0 ) {
      String sReadProblems = NLS.getFormatted( Messages.UNREADABLE_SOURCE_FILES_TO_PUBLISH, Integer.valueOf( count ) );
      publishFileProblems_.add( sReadProblems );
    }
    return infos;
  }
}

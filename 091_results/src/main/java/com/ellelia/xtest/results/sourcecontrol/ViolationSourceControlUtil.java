/*
 * Resolves source control attributes for a violation location, a single file, a batch of files or
 * a directory: revision name, date and comment, repository description, repository path and
 * branch. When a step has nothing to report, the shared unknown attributes are returned instead. A
 * violation lookup goes from location owner to a line range and a file, then finds the
 * ISourceControl for the file's directory and checks that the file is controlled. It then picks a
 * revision in getRevision and builds the result in getAttributes. Source control exceptions are
 * reported through the service context as setup problems, while interruptions are only logged.
 */
package com.ellelia.xtest.results.sourcecontrol;

import com.ellelia.xtest.common.IntRange;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.results.locations.ILocationOwner;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IFileRevisionStatus;
import com.ellelia.xtest.scontrol.api.IFileStatus;
import com.ellelia.xtest.scontrol.api.IScmService;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.RevisionInfo;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scope.api.authorship.AuthorshipComputerException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility to get source control information for violations and files.
 */
public final class ViolationSourceControlUtil
{
  private ViolationSourceControlUtil()
  {
    // prevent instantiation
  }

  /**
   * Returns violation source control information.
   * @param locationOwner - violation location to get authorship for
   * @param context used for source control services
   * @return violation authorship info
   */
  public static SourceControlAttributes getViolationInfo( ILocationOwner locationOwner, 
                                                          IParasoftServiceContext context )
  {
    // The range stays null when there are no location attributes or the line is -1; a null range
    // fails isValidRange, so the file's working revision is used instead of line annotations.
    IntRange range = null;
    ILocationAttributes locationAttributes = ResultLocationUtil.getLocationAttributes(locationOwner, context);
    if( locationAttributes != null ) {
      int line = locationAttributes.getLineNumber();
      if( line != -1 ) {
        range = new IntRange(line, line);
      }
    }
    return getViolationInfo(locationOwner, range, context);
  }

  /**
   * Returns violation source control information.
   * @param locOwner - violation location to read from
   * @param range - range of the violation
   * @param context - used by scm service
   * @return violation source control information
   */
  public static SourceControlAttributes getViolationInfo( ILocationOwner locOwner, 
                                                          IntRange range,
                                                          IParasoftServiceContext context )
  {
    // toFile gives null when the owner has no testable input; the overload below turns that null
    // into unknown attributes.
    File file = toFile(locOwner);
    return getViolationInfo(file, range, context);
  }

  /**
   * Returns violation source control information.
   * @param file file to get authorship from
   * @param range range of the violation
   * @param context used for source control services
   * @return violation source control information
   */
  public static SourceControlAttributes getViolationInfo( File file,
                                                          IntRange range,
                                                          IParasoftServiceContext context )
  {
    // Directories and missing paths both fail isFile; getDirInfo is the entry point for
    // directories.
    if( (file == null) || !file.isFile() ) {
      // not a file? nothing to do...
      return SourceControlAttributes.getUnknownSourceControlInfo();
    }
    ISourceControl sc = getSourceControl( file, context );
    if( sc == null ) {
      return SourceControlAttributes.getUnknownSourceControlInfo();
    }
    // The same absolute File is then used for the status, annotation, diff and history calls, and
    // getRevision looks its status up by this File in the returned FilesStatuses.
    file = file.getAbsoluteFile();
    try {
      IFileStatus status = sc.getStatus( file );
      if( !status.isControlled() ) {
        return SourceControlAttributes.getUnknownSourceControlInfo();
      }
      // Null comes back when no revision can be determined, e.g. when the status carries no
      // working revision.
      RevisionInfo revision = getRevision( sc, file, status, range );
      if( revision == null ) {
        return SourceControlAttributes.getUnknownSourceControlInfo();
      }
      return getAttributes( sc, file, revision );
    } catch( InterruptedException ie ) {
      // An interruption is only logged and is not reported as a setup problem.
      Logger.getLogger().warn( ie );
      return SourceControlAttributes.getUnknownSourceControlInfo(); 
    } catch( SourceControlException sce ) {
      // Source control failures are reported through the context and also logged before falling
      // back to unknown.
      reportSourceControlProblem(sce, context);
      return SourceControlAttributes.getUnknownSourceControlInfo();
    }
  }

  /**
   * @param dir directory to get info for
   * @param context service context
   * @return directory attributes or unknown attributes
   */
  public static SourceControlAttributes getDirInfo( File dir, 
                                                    IParasoftServiceContext context )
  {
    // Unlike files, a directory is neither checked for isFile nor for being controlled; only
    // finding a source control system for it is required.
    ISourceControl sc = getSourceControl( dir, context );
    if( sc == null ) {
      return SourceControlAttributes.getUnknownSourceControlInfo();
    }
    // Placeholder revision with time 0 and empty author and comment, so only the repository
    // description, path and branch in the result come from real queries.
    RevisionInfo revision = new RevisionInfo( "unknown.revision", 0, "", "" );
    return getAttributes( sc, dir, revision );
  }

  /**
   * Returns attributes for single file.
   * @param file file to access. Must not be <code>null</code>.
   * @param context used for source control services
   * @param bMinimalDetails controls level of detail which should be retrieved about status
   * @see ISourceControl#getStatus(File[], boolean,
   *      com.ellelia.xtest.common.api.progress.IProgressMonitor)
   * @return attributes instance
   */
  public static SourceControlAttributes getFileInfo( File file, IParasoftServiceContext context, boolean bMinimalDetails )
  {
    // A null file returns unknown without querying anything.
    if( file != null ) {
      List<SourceControlAttributes> attrs = getFilesInfo( Arrays.asList( file ), context, bMinimalDetails );
      // getFilesInfo returns one entry per input, so a one-file list yields exactly one entry
      // unless it threw before building it.
      if( attrs.size() == 1 ) {
        return attrs.get( 0 );
      }
    }
    return SourceControlAttributes.getUnknownSourceControlInfo();
  }

  /**
   * Returns source control attributes for files.
   * @param files files to get attributes for
   * @param context optional service context
   * @param bMinimalDetails controls level of detail which should be retrieved about status
   * @see ISourceControl#getStatus(File[], boolean,
   *      com.ellelia.xtest.common.api.progress.IProgressMonitor)
   * @return one attributes list for every resource from the source list
   */
  public static List<SourceControlAttributes> getFilesInfo( List<File> files, 
                                                            IParasoftServiceContext context,
                                                            boolean bMinimalDetails )
  {
    // The list itself must not be null; an empty list gives an empty result.
    if( files.isEmpty() ) {
      return getUnknownAttributes(0);
    }
    // Every file in the batch is queried through the source control system found for the first
    // file; a null first file makes every entry unknown.
    ISourceControl scontrol = files.get( 0 ) != null ? getSourceControl( files.get( 0 ), context ) : null;
    if( scontrol == null ) {
      return getUnknownAttributes(files.size());
    }
    RevisionInfo revision = null;
    IFileStatus status;
    FilesStatuses statuses;
    List<SourceControlAttributes> attributes = new ArrayList<SourceControlAttributes>();
    try {
      // One batch status call covers all files; minimal details means the detail flag passed here
      // is false.
      statuses = scontrol.getStatus( files.toArray( new File[ files.size() ] ), !bMinimalDetails,
                                     EmptyProgressMonitor.getInstance() );

      for( File file : files ) {
        // Reset per file so a previous file's revision never leaks into a file that has none.
        revision = null;
        // A file absent from the returned statuses gets null here and ends up as unknown.
        status = statuses.getStatus( file );
        if( (status != null) && status.isControlled() ) {
          // Any local change wins over the working revision and yields the synthetic locally
          // modified revision with the current time.
          if( status.isModified() ) {
            revision = getLocallyModifiedRevision();
          } else if( status instanceof IFileRevisionStatus ) {
            IFileRevisionStatus fileRevStatus = (IFileRevisionStatus)status;
            revision = fileRevStatus.getWorkingRevisionInfo();
            if( revision == null ) {
              // With only a revision name known, a revision is built with time 0, the default user
              // name and an empty comment.
              String revName = fileRevStatus.getWorkingRevision();
              if( revName != null ) {
                revision = new RevisionInfo( revName, 0, GeneralPreferences.getDefaultUserName(), "" );
              }
            }
          }
        }
        if( revision == null ) {
          attributes.add( SourceControlAttributes.getUnknownSourceControlInfo() );
        } else {
          attributes.add( getAttributes( scontrol, file, revision ) );
        }
      }
    } catch( InterruptedException ie ) {
      Logger.getLogger().warn( ie );
      return getUnknownAttributes( files.size() );
    } catch( SourceControlException sce ) {
      reportSourceControlProblem( sce, context );
      return getUnknownAttributes( files.size() );
    }
    return attributes;
  }

  /**
   * Combines a revision with repository path and branch lookups; if either lookup fails (it is
   * logged), the whole entry becomes unknown. Only the revision's name, date and comment go into
   * the result.
   */
  private static SourceControlAttributes getAttributes( ISourceControl sc, 
                                                        File file, 
                                                        RevisionInfo revision )
  {
    String sRepositoryPath = getRepositoryPath(sc, file);
    if( sRepositoryPath == null ) {
      return SourceControlAttributes.getUnknownSourceControlInfo();
    }
    String sBranchName = getBranchName(sc, file);
    if( sBranchName == null ) {
      return SourceControlAttributes.getUnknownSourceControlInfo();
    }
    String sName = revision.getName();
    long lTime = revision.getDate();
    String sComment = revision.getComment();
    return new SourceControlAttributes( sName, 
                                        lTime, 
                                        sComment, 
                                        sc.getRepositoryDescription(), 
                                        sRepositoryPath, 
                                        sBranchName );
  }

  /**
   * Get Version Control System branch name
   * @param sc - Version Control System
   * @param file - used to retrieve branch name
   * @return branch name or <code>null</code> on source control error
   */
  private static String getBranchName( ISourceControl sc, File file )
  {
    // The branch is asked of the containing directory of a file, or of the directory itself.
    try {
      if( !file.isAbsolute() ) {
        file = file.getAbsoluteFile();
      }
      File parentDir = file.isFile() ? file.getParentFile() : file;
      // getParentFile is null only for a root path, in which case the path itself is queried.
      if( parentDir == null ) {
        parentDir = file;
      }
      return sc.getBranchName( parentDir );
    } catch( SourceControlException sce ) {
      Logger.getLogger().warn( sce );
      return null;
    }
  }

  private static String getRepositoryPath( ISourceControl sc, File file )
  {
    try {
      // The repository location is returned as an external-form string, e.g. a URL text.
      return sc.getRepositoryPath( file ).toExternalForm();
    } catch( SourceControlException sce ) {
      Logger.getLogger().warn( sce );
      return null;
    }
  }

  /**
   * Looks up the source control system through the IScmService in the context. The parent
   * directory is tried first, then the path itself; an exception is reported as a setup problem
   * and null is returned.
   */
  private static ISourceControl getSourceControl( File file, IParasoftServiceContext context )
  {
    ISourceControl scontrol = null;
    try {
      IScmService scmService = ServiceUtil.getService( IScmService.class, context );
      if( scmService == null ) {
        return scontrol;
      }
      File parentDir = file.isFile() ? file.getParentFile() : file;
      // A relative single-name path has no parent, so only the path itself is tried.
      if( parentDir != null ) {
        scontrol = scmService.getSourceControl( parentDir );
      }
      if( scontrol == null ) {
        scontrol = scmService.getSourceControl( file );
      }
    } catch( SourceControlException sce ) {
      reportSourceControlProblem( sce, context );
    }
    return scontrol;
  }

  private static File toFile( ILocationOwner locationOwner )
  {
    ITestableInput input = locationOwner.getTestableInput();
    if( input == null ) {
      return null;
    }
    return TestableInputUtil.getFile(input);
  }

  /**
   * Create list of unknown attributes.
   */
  private static List<SourceControlAttributes> getUnknownAttributes(int size)
  {
    // A size of 0 produces an empty list.
    List<SourceControlAttributes> attributes = new ArrayList<SourceControlAttributes>(size);
    for(int i=0; i<size; i++) {
      attributes.add(SourceControlAttributes.getUnknownSourceControlInfo());
    }
    return attributes;
  }

  /**
   * Line numbers are 1-based: (4, 4) and (4, 9) are valid, while (0, 0) or (5, 3) are not, nor is
   * null.
   */
  private static boolean isValidRange( IntRange range )
  {
    if( (range != null) && (range.getBegin() > 0) && (range.getEnd() >= range.getBegin()) ) {
      return true;
    }
    return false;
  }

  /**
   * Finds revision of the file.
   */
  private static RevisionInfo getRevision( ISourceControl scontrol, File file, IFileStatus status, IntRange range )
    throws SourceControlException, InterruptedException
  {
    // Chooses the revision responsible for a line range, or the file's working revision when the
    // range is invalid.
    Revision rev;
    if( !isValidRange( range ) ) {
      // Without a usable range, a modified file is treated as locally modified as a whole.
      if( status.isModified() ) {
        return getLocallyModifiedRevision();
      } else {
        // Status is fetched again with full details so that working revision information is
        // available.
        FilesStatuses statuses = scontrol.getStatus( new File[] { file }, true, EmptyProgressMonitor.getInstance() );
        IFileStatus fileStatus = statuses.getStatus( file );
        // A null or non-revision status yields null, which callers turn into unknown attributes.
        if( !(fileStatus instanceof IFileRevisionStatus) ) {
          return null;
        }
        IFileRevisionStatus fileRevStatus = (IFileRevisionStatus)fileStatus;
        RevisionInfo info = fileRevStatus.getWorkingRevisionInfo();
        if( (info == null) && (fileRevStatus.getWorkingRevision() != null) ) {
          info = new RevisionInfo( fileRevStatus.getWorkingRevision(), 0, GeneralPreferences.getDefaultUserName(), "" );
        }
        return info;
      }
    }
    FileAnnotations annots = scontrol.getAnnotations( file );
    // Local diffs are merged into the annotations so that line numbers match the edited working
    // copy and edited lines are flagged.
    if( !annots.isMergedWithLocalDiffs() && status.isModified() ) {
      List<Difference> diffList = scontrol.diff( file );
      annots.applyLocalDifferences( diffList );
    }
    long date = -1;
    RevisionInfo revision = null;
    String sRevision = null;
    String sAuthor = null;
    int beginLine = range.getBegin();
    int endLine = range.getEnd();
    for( int i = beginLine; i <= endLine; i++ ) {
      try {
        if( annots.isLocallyModified( i ) ) {
          revision = getLocallyModifiedRevision();
          break;
        }
        FileAnnotations.AnnotationLine annotationForLine = annots.getAnnotationForLine( i );
        final long lineDate = annotationForLine.getDate();
        if( lineDate > date ) {
          sRevision = annotationForLine.getRevision();
          date = lineDate;
          sAuthor = annotationForLine.getAuthor();
        }
      } catch( IndexOutOfBoundsException e ) {
        // A line beyond the annotated lines is logged and skipped, so the other lines in the range
        // still count.
        Logger.getLogger().warn(
                                 new StringBuilder( "Missing annotation for line: " )
                                   .append( i )
                                   .append( " Path=" )
                                   .append( file.getAbsolutePath() )
                                   .toString() );
      }
    }
    if( revision == null ) {
      // The winning revision name is looked up in the history to obtain its full author, date and
      // comment.
      HistoryTree tree = scontrol.getHistory( file );
      rev = tree.getRevision( sRevision );
      if( rev != null ) {
        revision = new RevisionInfo( rev.getName(), rev.getDate(), rev.getAuthor(), rev.getComment() );
      }
    }
    if( revision == null ) {
      // When history has no such revision, the annotation's own data is used; if no line was
      // annotated, name and author stay null and the date stays -1.
      revision = new RevisionInfo( sRevision, date, sAuthor, "" );
    }
    return revision;
  }

  /**
   * Each call creates a new revision stamped with the current time and the default user name, with
   * a null comment.
   */
  private static RevisionInfo getLocallyModifiedRevision()
  {
    return new RevisionInfo( "locally.modified", System.currentTimeMillis(),
                             GeneralPreferences.getDefaultUserName(), null );
  }

  /**
   * Reports source control error.
   * @param exception - exception received from the source control system
   * @param context - context to report problem to 
   */
  private static void reportSourceControlProblem( SourceControlException exception, IParasoftServiceContext context )
  {
    // The exception is wrapped as an authorship problem for the setup-problem report, and its
    // message is also logged.
    String sMessage = exception.getMessage();
    AuthorshipComputerException exc = new AuthorshipComputerException(Messages.SOURCE_CONTROL_PROBLEM, exception, null);
    SetupProblemsUtil.reportSourceControlProblem( exc, context );
    Logger.getLogger().warn( sMessage );
  }
}

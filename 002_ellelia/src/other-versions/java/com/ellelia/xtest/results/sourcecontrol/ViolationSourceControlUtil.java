/*
 * Resolves source-control attributes (revision name, date and comment, repository description,
 * repository path and branch) for a violation location, a single file, a list of files or a
 * directory. Each entry point finds the ISourceControl for the path through the IScmService and
 * checks that the file is controlled. It then picks a Revision and combines it with the repository
 * path and branch in getAttributes. A usable line range selects the newest annotated line inside
 * it; without one, the working revision is looked up in the file's history, and locally modified
 * files get a synthetic "locally.modified" revision. Source-control exceptions are reported as
 * setup problems and logged rather than thrown, and the caller receives the unknown attributes
 * instead.
 */
package com.ellelia.xtest.results.sourcecontrol;

import com.ellelia.xtest.common.IntRange;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.results.locations.IAttributedLocationOwner;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.scontrol.api.Difference;
import com.ellelia.xtest.scontrol.api.FileAnnotations;
import com.ellelia.xtest.scontrol.api.FilesStatuses;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IFileStatus;
import com.ellelia.xtest.scontrol.api.IFullFileStatus;
import com.ellelia.xtest.scontrol.api.IScmService;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scope.api.authorship.AuthorshipComputerException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Utility class for gathering violation attributed source control data.
 * 
 */
public final class ViolationSourceControlUtil {

  /**
   * Private so the class cannot be instantiated; every member is static.
   */
  private ViolationSourceControlUtil(){
  }

  /**
   * Gets source control attributes for the given violation.
   * 
   * @param locationOwner -
   *          <code>IAttributedLocationOwner</code> assumed to be a violation
   *          via <code>IAttributedLocationOwner.getTestableInput()</code>
   * @return <code>SourceControlAttributes</code> - never
   *         <code>null</code>
   */
  public static SourceControlAttributes getViolationInfo( IAttributedLocationOwner locationOwner,
                                                          IParasoftServiceContext ctx ) {
    // getLineRange gives a one-line range, or null when the location has no line number; the
    // range-based lookup then falls back to the file's working revision.
    IntRange range = getLineRange( locationOwner );
    return getViolationInfo( locationOwner, range, ctx );
  }

  /**
   * Gets source control attributes for the given violation.
   * 
   * @param locationOwner -
   *          <code>IAttributedLocationOwner</code> assumed to be a violation
   *          via <code>IAttributedLocationOwner.getTestableInput()</code>
   * @param range -
   *          location range of violation to gather source control info for (line
   *          number range)
   * @return <code>SourceControlAttributes</code> - never
   *         <code>null</code>
   */
  public static SourceControlAttributes getViolationInfo( IAttributedLocationOwner locationOwner,
                                                          IntRange range,
                                                          IParasoftServiceContext ctx ) {
    // toFile returns null when the owner has no testable input, and the File overload turns that
    // into unknown attributes.
    File file = toFile( locationOwner );
    return getViolationInfo( file, range, ctx );
  }

  /**
   * Gets source control attributes for the given file and range (line range).
   */
  public static SourceControlAttributes getViolationInfo( File file,
                                                          IntRange range,
                                                          IParasoftServiceContext ctx ) {
    // Null, missing or directory paths all fall through to unknown attributes; directories are
    // handled by getDirInfo instead.
    if( file != null && file.isFile() ) {
      ISourceControl sc = getSourceControl( file, ctx );
      if( sc == null ) {
        return SourceControlAttributes.getUnknownSourceControlInfo();
      }

      // Made absolute after the source-control lookup, so status, annotation and history calls and
      // log messages all receive the same full path.
      file = file.getAbsoluteFile();

      try {
        IFileStatus status = sc.getStatus( file );
        if( !status.isControlled() ) {
          return SourceControlAttributes.getUnknownSourceControlInfo();
        }

        // A null revision, for example from an empty history, makes getAttributes return the
        // unknown attributes.
        Revision revision = getRevision( sc, file, status, range );
        return getAttributes( sc, file, revision );
      } catch( SourceControlException sce ) {
        reportSourceControlProblem( sce, ctx );
        return SourceControlAttributes.getUnknownSourceControlInfo();
      }
    }

    return SourceControlAttributes.getUnknownSourceControlInfo();
  }

  /**
   * Gets source control attributes for the given directory.
   * 
   * @param dir -
   *          <code>File</code> directory to get source control info for
   * @return <code>SourceControlAttributes</code> - never
   *         <code>null</code>
   */
  public static SourceControlAttributes getDirInfo( File dir, IParasoftServiceContext ctx ) {
    ISourceControl sc = getSourceControl( dir, ctx );
    if( sc == null ) {
      return SourceControlAttributes.getUnknownSourceControlInfo();
    }
    // A directory has no per-file revision, so a placeholder with date 0 and an empty author and
    // comment is used; only the repository description, path and branch come from the source
    // control.
    Revision revision = new Revision( "unknown.revision", 0, "", "" );
    return getAttributes( sc, dir, revision );
  }

  /**
   * Gets source control attributes for the given file.
   * 
   * @param file -
   *          <code>File</code> file to get source control info for
   * @param bMinimalDetails -
   *          whether to provide minimal details for the gathered attributes or
   *          not. In case of full details requested, the last revision name,
   *          date and user will be properly set (if they were specified).
   * @return <code>SourceControlAttributes</code> - never
   *         <code>null</code>
   */
  public static SourceControlAttributes getFileInfo( File file,
                                                     IParasoftServiceContext ctx,
                                                     boolean bMinimalDetails ) {
    if( file != null ) {
      // Delegates to the batch method with a one-element list, so single files follow exactly the
      // same status and history rules.
      List<SourceControlAttributes> attrs = getFilesInfo( Arrays.asList( file ),
                                                          ctx,
                                                          bMinimalDetails );
      if( attrs.size() == 1 ) {
        return attrs.get( 0 );
      }
    }
    return SourceControlAttributes.getUnknownSourceControlInfo();
  }

  /**
   * Gets source control attributes for the given list of files.
   * 
   * @param files -
   *          <code>File</code>s to get source control info for
   * @param bMinimalDetails -
   *          whether to provide minimal details for the gathered attributes or
   *          not. In case of full details requested, the last revision name,
   *          date and user will be properly set (if they were specified).
   * @return <code>List<SourceControlAttributes></code> - never
   *         <code>null</code> and sized the same as the given list
   */
  public static List<SourceControlAttributes> getFilesInfo( List<File> files,
                                                            IParasoftServiceContext ctx,
                                                            boolean bMinimalDetails ) {
    // An empty input gives an empty result list, which keeps the output sized like the input.
    if( files.isEmpty() ) {
      return getUnknownAttributes( 0 );
    }
    // Only the first file's source control is resolved and then used for the whole batch, so all
    // files are queried through one repository; a null first file makes every result unknown.
    ISourceControl sc = files.get( 0 ) != null ? getSourceControl( files.get( 0 ), ctx ) : null;
    if( sc == null ) {
      return getUnknownAttributes( files.size() );
    }

    List<SourceControlAttributes> attributes = new ArrayList<SourceControlAttributes>();
    try {
      // A single batch status call covers every file, and the per-file statuses are read from it
      // in the loop below.
      FilesStatuses statuses = sc.getStatus( toArray( files ),
                                             EmptyProgressMonitor.getInstance() );
      Map<File, HistoryTree> historyMap = Collections.emptyMap();
      if( !bMinimalDetails ) {
        // Modified files are removed from the history request because getRevision returns the
        // locally modified revision for them without reading history.
        List<File> controlled = statuses.getControlled();
        controlled.removeAll( statuses.getModified() );
        if( !controlled.isEmpty() ) {
          // History is fetched in one call for the remaining controlled files; in minimal mode, or
          // when no unmodified controlled files remain, the map stays empty.
          historyMap = sc.getHistory( toArray( controlled ),
                                      EmptyProgressMonitor.getInstance() );
        }
      }

      for( File file : files ) {
        // Null entries and files with no status become unknown entries, so each output index
        // matches its input file.
        IFileStatus status = file != null ? statuses.getStatus( file ) : null;
        if( status != null && status.isControlled() ) {
          Revision revision = null;
          if( !bMinimalDetails ) {
            HistoryTree history = historyMap.get( file );
            // A file missing from the history map passes null history, and getRevision then logs
            // and returns null, giving an unknown entry.
            revision = getRevision( sc, file, history, status );
          } else {
            // Minimal mode skips history: only the revision name is known, so the revision gets
            // date 0, the current system user as author and an empty comment.
            String sRevision = getRevisionName( sc, file, status );
            if( sRevision != null ) {
              revision = new Revision( sRevision, 0, USystem.getUserName(), "" );
            }
          }
          attributes.add( getAttributes( sc, file, revision ) );
        } else {
          attributes.add( SourceControlAttributes.getUnknownSourceControlInfo() );
        }
      }

      return attributes;
    } catch( InterruptedException e ) {
      Logger.getLogger().warn( e );
    } catch( SourceControlException e ) {
      reportSourceControlProblem( e, ctx );
    }

    return getUnknownAttributes( files.size() );
  }

  /**
   * A null revision, or a repository path or branch that cannot be resolved, gives unknown
   * attributes. Otherwise the revision's name, date and comment are combined with the repository
   * description, path and branch; the revision's author is not passed on.
   */
  private static SourceControlAttributes getAttributes( ISourceControl sc,
                                                        File file,
                                                        Revision revision ) {
    if( revision == null ) {
      return SourceControlAttributes.getUnknownSourceControlInfo();
    }
    String sRepositoryPath = getRepositoryPath( sc, file );
    if( sRepositoryPath == null ) {
      return SourceControlAttributes.getUnknownSourceControlInfo();
    }
    String sBranchName = getBranchName( sc, file );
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

  private static String getBranchName( ISourceControl sc, File file ) {
    try {
      // Made absolute first so getParentFile works for a bare relative name: new File("A.java")
      // has a null parent, while its absolute form has the working directory as parent.
      if( !file.isAbsolute() ) {
        file = file.getAbsoluteFile();
      }
      // The branch is asked for the containing directory of a file, and for the path itself when
      // it is a directory; failures are logged and give null.
      File parentDir = file.isFile() ? file.getParentFile() : file;
      if( parentDir == null ) {
        parentDir = file;
      }
      return sc.getBranchName( parentDir );
    } catch( SourceControlException sce ) {
      Logger.getLogger().warn( sce );
    }
    return null;
  }

  private static String getRepositoryPath( ISourceControl sc, File file ) {
    try {
      // Failures are logged and give null, which makes getAttributes return unknown attributes.
      return sc.getRepositoryPath( file ).toExternalForm();
    } catch( SourceControlException sce ) {
      Logger.getLogger().warn( sce );
    }
    return null;
  }

  /**
   * Returns null when no SCM service is available. Otherwise it tries the containing directory
   * first and the path itself second. A SourceControlException is reported and gives null.
   */
  private static ISourceControl getSourceControl( File file, IParasoftServiceContext ctx ) {
    ISourceControl scontrol = null;
    try {
      IScmService scmService = ServiceUtil.getService( IScmService.class, ctx );
      if( scmService == null ) {
        return scontrol;
      }
      File parentDir = file.isFile() ? file.getParentFile() : file;
      if( parentDir != null ) {
        scontrol = scmService.getSourceControl( parentDir );
      }
      if( scontrol == null ) {
        scontrol = scmService.getSourceControl( file );
      }
    } catch( SourceControlException te ) {
      reportSourceControlProblem( te, ctx );
    }
    return scontrol;
  }

  private static File toFile( IAttributedLocationOwner locationOwner ) {
    ITestableInput input = locationOwner.getTestableInput();
    if( input == null ) {
      return null;
    }
    return TestableInputUtil.getFile( input );
  }

  private static File[] toArray( Collection<File> files ) {
    return files.toArray( new File[ files.size() ] );
  }

  /**
   * Builds a list of exactly size unknown entries, used wherever a batch must fail while staying
   * sized like its input.
   */
  private static List<SourceControlAttributes> getUnknownAttributes( int size ) {
    List<SourceControlAttributes> attributes = new ArrayList<SourceControlAttributes>( size );
    for( int i = 0; i < size; i++ ) {
      attributes.add( SourceControlAttributes.getUnknownSourceControlInfo() );
    }
    return attributes;
  }

  private static IntRange getLineRange( IAttributedLocationOwner locationOwner ) {
    ILocationAttributes locationAttributes = ResultLocationUtil.getLocationAttributes( locationOwner );
    if( locationAttributes != null ) {
      int line = locationAttributes.getLineNumber();
      if( line != -1 ) {
        return new IntRange( line, line );
      }
    }
    return null;
  }

  private static boolean isValidRange( IntRange range ) {
    if( range != null && range.getBegin() > 0 && range.getEnd() >= range.getBegin() ) {
      return true;
    }
    return false;
  }

  private static Revision getRevision( ISourceControl scontrol,
                                       File file,
                                       IFileStatus status,
                                       IntRange range ) throws SourceControlException {
    // Without a usable range, falls back to the working revision taken from the full history.
    if( !isValidRange( range ) ) {
      return getRevision( scontrol, file, status );
    }

    FileAnnotations annots = scontrol.getAnnotations( file );
    // Annotations describe committed content, so for a modified file the local diff is applied
    // first; this shifts line numbers to match the working copy and flags locally changed lines.
    if( !annots.isMergedWithLocalDiffs() && status.isModified() ) {
      List<Difference> diffList = scontrol.diff( file );
      annots.applyLocalDifferences( diffList );
    }

    long date = -1;
    Revision revision = null;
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
        long lineDate = annotationForLine.getDate();
        if( lineDate > date ) {
          sRevision = annotationForLine.getRevision();
          date = lineDate;
          sAuthor = annotationForLine.getAuthor();
        }
      } catch( IndexOutOfBoundsException e ) {
        Logger.getLogger()
            .warn( "Missing annotation for line: " + i + " Path=" + file.getAbsolutePath() );
      }

    }

    if( revision == null ) {
      // The winning revision is looked up in the history so that its comment is available. If it
      // is not found there, a revision is built from the annotation's name, date and author with
      // an empty comment.
      HistoryTree tree = scontrol.getHistory( file );
      revision = tree.getRevision( sRevision );
    }
    if( revision == null ) {
      revision = new Revision( sRevision, date, sAuthor, "" );// NOPMD
    }

    return revision;
  }

  private static Revision getRevision( ISourceControl sc, File file, IFileStatus status )
                                                                                         throws SourceControlException {
    HistoryTree history = sc.getHistory( file );
    return getRevision( sc, file, history, status );
  }

  /**
   * Modified files get the locally modified revision, and missing or empty history gives null. A
   * single-entry history returns that entry without asking for the working revision; otherwise the
   * working revision name is looked up in the history.
   */
  private static Revision getRevision( ISourceControl sc,
                                       File file,
                                       HistoryTree history,
                                       IFileStatus status ) throws SourceControlException {
    if( status.isModified() ) {
      return getLocallyModifiedRevision();
    }

    if( history == null || history.getCount() == 0 ) {
      Logger.getLogger().warn( "Empty history for file: " + file.getAbsolutePath() );
      return null;
    }
    if( history.getCount() == 1 ) {
      return history.getFirstRevision();
    }

    String sWorkingRevision = getRevisionName( sc, file, status );
    if( sWorkingRevision != null ) {
      return history.getRevision( sWorkingRevision );
    }

    Logger.getLogger().warn( "Cannot working revision for file: " + file.getAbsolutePath() );
    return null;
  }

  /**
   * The name is taken from three sources in order: the modified marker, a full status that already
   * carries the working revision, and finally a separate source-control query.
   */
  private static String getRevisionName( ISourceControl scontrol, File file, IFileStatus status )
                                                                                                throws SourceControlException {
    if( status.isModified() ) {
      return "locally.modified";
    }
    if( status instanceof IFullFileStatus ) {
      return ( (IFullFileStatus)status ).getWorkingRevision();
    }

    return scontrol.getWorkingRevision( file );
  }

  /**
   * A synthetic revision for uncommitted changes, stamped with the current time and the default
   * user name and having a null comment.
   */
  private static Revision getLocallyModifiedRevision() {
    return new Revision( "locally.modified", System.currentTimeMillis(),
                         GeneralPreferences.getDefaultUserName(), null );
  }

  /**
   * Wraps the exception under a fixed source-control message, registers it as a setup problem in
   * the given context, and logs the original message.
   */
  private static void reportSourceControlProblem( SourceControlException exception,
                                                  IParasoftServiceContext ctx ) {
    String sMessage = exception.getMessage();
    AuthorshipComputerException exc = new AuthorshipComputerException( Messages.SOURCE_CONTROL_PROBLEM,
                                                                       exception,
                                                                       null );
    SetupProblemsUtil.reportSourceControlProblem( exc, ctx );
    Logger.getLogger().warn( sMessage );
  }
}

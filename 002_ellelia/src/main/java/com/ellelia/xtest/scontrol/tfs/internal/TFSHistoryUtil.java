package com.ellelia.xtest.scontrol.tfs.internal;

import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.tfs.api.IChange;
import com.ellelia.xtest.scontrol.tfs.api.IChangeset;
import com.ellelia.xtest.scontrol.tfs.api.TFSChangeType;
import com.ellelia.xtest.scontrol.tfs.api.TFSRecursionType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the history of TFS items from their changesets.
 */
final class TFSHistoryUtil {

  private TFSHistoryUtil() {
  }

  /**
   * @param sMixedPath a local or server path of a file
   * @return the revisions (changesets) of the file
   */
  static HistoryTree getHistory( TFSSourceControl scontrol, String sMixedPath ) throws SourceControlException {
    List<Revision> revisions = new ArrayList<Revision>();
    // One query for the single item, with no recursion.
    for( IChangeset changeset : scontrol.queryHistory( sMixedPath, TFSRecursionType.None ) ) {
      boolean bDeleted = false;
      for( IChange change : changeset.getChanges() ) {
        // The revision is marked deleted when any change in the changeset is a delete.
        bDeleted |= change.getChangeType() == TFSChangeType.Delete;
      }
      revisions.add( toRevision( changeset, bDeleted ) );
    }
    return new HistoryTree( revisions );
  }

  /**
   * Reads the history of the files of one directory with one query of the directory.
   * 
   * @return the history of each of the files that has one, by the path of the file
   */
  static Map<String, HistoryTree> getHistory( TFSSourceControl scontrol, File dir, File[] files )
    throws SourceControlException {
    // server path (lower case, as the server compares) -> local path
    Map<String, String> paths = new HashMap<String, String>();
    for( File file : files ) {
      String sServerPath = scontrol.getRepositoryPath( file ).toExternalForm();
      // Files whose server paths differ only in case share one key, and the last one wins.
      paths.put( sServerPath.toLowerCase(), file.getPath() );
    }
    Map<String, List<Revision>> revisions = new HashMap<String, List<Revision>>();
    // One query for the whole directory instead of one per file. Changes to items not asked for
    // are skipped below.
    for( IChangeset changeset : scontrol.queryHistory( dir.getPath(), TFSRecursionType.OneLevel ) ) {
      for( IChange change : changeset.getChanges() ) {
        // Lower-cased to match the keys built above.
        String sPath = paths.get( change.getItem().getServerItem().toLowerCase() );
        if( sPath == null ) {
          continue;
        }
        List<Revision> fileRevisions = revisions.get( sPath );
        if( fileRevisions == null ) {
          fileRevisions = new ArrayList<Revision>();
          revisions.put( sPath, fileRevisions );
        }
        // A file's revisions keep the order in which the query returned the changesets.
        fileRevisions.add( toRevision( changeset, change.getChangeType() == TFSChangeType.Delete ) );
      }
    }
    // Files without changes have no entry. Keys are local paths as given by File.getPath.
    Map<String, HistoryTree> result = new HashMap<String, HistoryTree>();
    for( Map.Entry<String, List<Revision>> entry : revisions.entrySet() ) {
      result.put( entry.getKey(), new HistoryTree( entry.getValue() ) );
    }
    return result;
  }

  private static Revision toRevision( IChangeset changeset, boolean bDeleted ) {
    // The changeset id becomes the revision name, e.g. 1234 gives "1234".
    Revision revision = new Revision( String.valueOf( changeset.getChangesetId() ), changeset.getCreationDate(),
      changeset.getOwner(), changeset.getComment() );
    revision.setDeleted( bDeleted );
    return revision;
  }
}

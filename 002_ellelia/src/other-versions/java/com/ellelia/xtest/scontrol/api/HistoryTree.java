/*
 * Keeps the revisions of one file in a map by name and links them into chains through each
 * revision's prev and next pointers, with branch lists for branches. The list constructor sorts a
 * copy newest first with REVISION_COMPARATOR, then adds from oldest to newest, so each revision's
 * prev is the next older one. Queries walk those links: getHistory goes back through prev from a
 * named revision, and getHead and getOriginalPath go forward through next. toString prints the
 * chains that getBranches builds. add and addBranch change the Revision objects passed in, so
 * callers share them with the tree.
 */
package com.ellelia.xtest.scontrol.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents hierarchical structure of file history. Hierarchical means that
 * complex history trees are supported as well.
 */
public class HistoryTree implements Serializable
{
  /**
   * Keyed by revision name; a later add with the same name replaces the earlier entry.
   */
  private final Map<String,Revision> _revisionMap = new HashMap<String,Revision>();

  public HistoryTree() {
    // empty tree, use add() to fill it
  }

  public HistoryTree( List<Revision> history ) {
    if( history == null || history.isEmpty() ) {
      return;
    }

    // Sorting a copy leaves the caller's list in its own order.
    List<Revision> sortedHistory = new ArrayList<Revision>( history );
    Collections.sort( sortedHistory, REVISION_COMPARATOR );

    Revision revision;
    Revision prev = null;
    // Walks from the oldest end of the newest-first list, so dates 3,1,2 sort to 3,2,1 and are
    // chained 1, 2, 3 with 1 as the root.
    for( int i = sortedHistory.size() - 1; i >= 0; i-- ) {
      revision = sortedHistory.get( i );
      add( revision, prev );
      prev = revision;
    }
  }

  public int getCount()
  {
    return _revisionMap.size();
  }

  public Revision getFirstRevision()
  {
    Revision first = null;
    Collection<Revision> revisions = _revisionMap.values();
    for( Revision rev : revisions ) {
      // Only revisions without a predecessor are roots; among them the earliest date wins, and on
      // equal dates the first one met in map order is kept.
      if( rev.getPrev() == null &&
            ( first == null || rev.getDate() < first.getDate() ) ) {
        first = rev;
      }
    }
    return first;
  }

  public Revision getRevision( String sName )
  {
    return _revisionMap.get( sName );
  }

  public Iterator<Revision> iterator()
  {
    return _revisionMap.values().iterator();
  }

  public void add( Revision revision, Revision predecessor )
  {
    // Links both ways, then re-puts the predecessor so the map holds this instance under its name.
    revision.setPrev( predecessor );
    _revisionMap.put( revision.getName(), revision );
    if( predecessor != null ) {
      predecessor.setNext( revision );
      _revisionMap.put( predecessor.getName(), predecessor );
    }
  }

  public void addBranch( Revision branch, Revision predecessor )
  {
    // Unlike add, the predecessor records the branch in its branch list rather than as next, so
    // getHead and getChildren, which follow only next, never reach the branch from its
    // predecessor.
    branch.setPrev( predecessor );
    _revisionMap.put( branch.getName(), branch );
    if( predecessor != null ) {
      predecessor.addBranch( branch );
      _revisionMap.put( predecessor.getName(), predecessor );
    }
  }

  public List<Revision> getHistory( String sCurrent )
  {
    Revision current = _revisionMap.get( sCurrent );
    if( current == null ) {
      Logger.getLogger().warn( "Cannot find revision: " + sCurrent + " in history tree." );
      // An unknown name yields an immutable empty list rather than null.
      return Collections.emptyList();
    }

    List<Revision> history = new ArrayList<Revision>();
    Revision revision = current;
    // The result starts at the requested revision and ends at the root.
    while( revision != null ) {
      history.add( revision );
      revision = revision.getPrev();
    }
    return history;
  }

  public List<Revision> getHead()
  {
    Revision root = getFirstRevision();
    if( root == null ) {
      return Collections.emptyList();
    }
    List<Revision> history = new LinkedList<Revision>();
    Revision revision = root;
    while( revision != null ) {
      // Inserting at the front reverses the walk, so the list ends with the root: for a chain 1,
      // 2, 3 the result is 3, 2, 1.
      history.add( 0, revision );
      revision = revision.getNext();
    }
    return history;
  }

  /**
   * Gets original path of specified revision. If specified file wasn't renamed
   * null is returned.
   * @param sRevision revision identifier (name). Cannot be <code>null</code>.
   * @return original path of file or <code>null</code> if file has never been
   * renamed.
   * @see #getOriginalPath(Revision)
   */
  public String getOriginalPath( String sRevision )
  {
    Revision rev = getRevision( sRevision );
    if( rev == null ) {
      return null;
    }
    return getOriginalPath( rev );
  }

  /**
   * Gets original path of specified revision. If specified file wasn't renamed
   * null is returned.
   * @param rev revision. Cannot be <code>null</code>.
   * @return original path of file or <code>null</code> if file has never been
   * renamed.
   */
  public static String getOriginalPath( Revision rev )
  {
    String sRevision = rev.getName();
    String sPath = null;
    // Walks later revisions until one is marked renamed, whose previous path is the answer; the
    // walk also stops at a later revision with the same name as the start. For a chain a, b, c
    // where only c is renamed, the result is c's previous path.
    for( Revision next = rev.getNext(); next != null && !sRevision.equals( next.getName() ); next = next.getNext() ) {
      if( next.isRenamed() ) {
        sPath = next.getPrevPath();
        break;
      }
    }
    return sPath;
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    List<List<Revision>> branches = getBranches();
    for( List< Revision> branch : branches ) {
      int branchSize = branch.size();
      for( int i = 0; i < branchSize; i++ ) {
        Revision rev = branch.get( i );
        Revision prev = rev.getPrev();
        sb.append( rev.getName() );
        if( prev != null ) {
          sb.append( " (prev: " ).append( prev.getName() ).append( ')' );
        }
        sb.append( '\n' );
      }
    }
    return sb.toString();
  }

  protected void setPrev( Revision revision, Revision prev )
  {
    revision.setPrev( prev );
  }

  protected void setNext( Revision revision, Revision next )
  {
    revision.setNext( next );
  }

  private List<List<Revision>> getBranches()
  {
    List< List< Revision> > branches = new ArrayList<List<Revision>>();
    Set<Revision> grouped = new HashSet<Revision>();

    List<Revision> revisions = new ArrayList<Revision>( _revisionMap.values() );
    Collections.sort( revisions, REVISION_COMPARATOR );
    // Iterates oldest first, so each chain starts at the oldest revision not yet placed; revisions
    // already in an earlier chain are skipped.
    for( int i = revisions.size() - 1; i >= 0; i-- ) {
      Revision rev = revisions.get( i );
      if( !grouped.contains( rev ) ) {
        List<Revision> branch = getChildren( rev );
        branches.add( branch );
        grouped.addAll( branch );
      }
    }
    return branches;
  }

  private static List<Revision> getChildren( Revision root )
  {
    List<Revision> children = new ArrayList<Revision>();
    Revision child = root;
    while( child != null ) {
      children.add( child );
      child = child.getNext();
    }
    return children;
  }

  protected static final Comparator<Revision> REVISION_COMPARATOR = new RevisionComparator();
  private static final long serialVersionUID = 1L;

  /**
   * Orders newest first; equal dates fall back to position along the next links, then to names in
   * descending order.
   */
  private static final class RevisionComparator implements Comparator<Revision>
  {
    @SuppressWarnings("boxing")
    public int compare( Revision rev1, Revision rev2 )
    {
      long date1 = rev1.getDate();
      long date2 = rev2.getDate();
      if( date1 != date2 ) {
        return date2 < date1 ? -1 : 1;
      }

      // If rev1 lies on rev2's chain of next links it is the later one, so it sorts first.
      List<Revision> children2 = getChildren( rev2 );
      if( children2.contains( rev1 ) ) {
        return -1;
      }

      List<Revision> children1 = getChildren( rev1 );
      if( children1.contains( rev2 ) ) {
        return 1;
      }

      return rev2.getName().compareTo( rev1.getName() );
    }
  }
}

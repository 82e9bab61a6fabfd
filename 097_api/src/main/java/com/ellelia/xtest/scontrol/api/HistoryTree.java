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
 * Holds the history tree. It is be able to get a single path from the tree 
 * to the specified revision and vice a versa. This object's 
 * state can be serialized.<br>
 */
public class HistoryTree implements Serializable {
  
  public HistoryTree() {
    this(null);
  }
  /**
   * Constructs new object for the given history.
   * @param history a list of <code>Revision</code> objects. the entries does not require to be sorted
   * up properly, if necessary the revisions are sorted in method.
   */
  public HistoryTree(List<Revision> history) {
    // An empty or null history gives an empty tree.
    if ((history == null) || (history.isEmpty())) return;
    
    //first sort revisions from newest to oldest, so prev will point always to older revisions
    List<Revision> sortedHistory = new ArrayList<Revision>(history);
    Collections.sort(sortedHistory, REVISION_COMPARATOR);
    int size = sortedHistory.size();
    Revision  revision = null;
    // The list is sorted newest first, so walking it backwards links each revision to the next
    // older one as its predecessor.
    for (int i = size-1; i >= 0; i--) {
      Revision nextRevision = sortedHistory.get(i);
      add(nextRevision, revision);
      revision = nextRevision;
    }
  }

  /**
   * Gets the number of revisions in this history.
   */
  public int getCount() {
    return _revisionMap.size();
  }
  
  /**
   * Gets the very first(oldest) revision in this history. Only revisions on the main branch will be considered.
   * @return <code>Revision</code>.
   */
  public Revision getFirstRevision() {
    Revision first = null;
    Collection<Revision> revisions = _revisionMap.values();
    for (Revision rev : revisions) {
      // Revisions without a predecessor are roots; branch roots added with a null predecessor also
      // qualify, so the oldest by date is chosen.
      if (rev.getPrev() == null) {
        if (first == null || (rev.getDate() < first.getDate())) {
          first = rev;
        }
      }
    }
    return first;
  }
  
  /**
   * Gets the very last(newest) revision in this history.  Only revisions on the main branch will be considered.
   * @return <code>Revision</code>.
   */
  public Revision getLastRevision() {
    Revision last = null;
    Collection<Revision> revisions = _revisionMap.values();
    for (Revision rev : revisions) {
      if (rev.getNext() == null) {
        if (last == null || (rev.getDate() > last.getDate())) {
          last = rev;
        }
      }
    }
    return last;
  }
  
  /**
   * Gets a revision with the specified name.
   * @param sName revision name to retireve
   * @return revision with the given name, null if there is no such revision in this history.
   */
  public Revision getRevision(String sName) {
    return _revisionMap.get(sName);
  }
  
  /**
   * Gets iterator over the revisions in this history.
   */
  public Iterator<Revision> iterator() {
    return _revisionMap.values().iterator();
  }
  
  /**
   * Adds a revision to this history tree on the main branch.
   * @param revision
   *                <code>Revision</code> to add.
   * @param predecessor
   *                <code>Revision</code> which is coming before <code>revision</code>,
   *                or <code>null</code> if <code>revision</code> is the first one in this tree.
   */
  public void add(Revision revision, Revision predecessor) {
    // The predecessor is re-put so that the map holds this instance under its name even if another
    // equal-named instance was there.
    revision.setPrev(predecessor);
    _revisionMap.put(revision.getName(), revision);
    if (predecessor != null) {
      predecessor.setNext(revision);
      _revisionMap.put(predecessor.getName(), predecessor);
    }
  }
  
  /**
   * Adds a revision to this history tree on a new branch.
   *
   * @param branch
   *                <code>Revision</code> to add.
   * @param predecessor
   *                <code>Revision</code> which is coming before <code>revision</code>,
   *                or <code>null</code> if <code>revision</code> is the first one in this tree.
   */
  public void addBranch(Revision branch, Revision predecessor) {
    branch.setPrev(predecessor);
    _revisionMap.put(branch.getName(), branch);
    if (predecessor != null) {
      predecessor.addBranch(branch);
      _revisionMap.put(predecessor.getName(), predecessor);
    }
  }
  
  /**
   * Retrieves the history for the given revision <code>sCurrent</code>.
   * @param sCurrent
   *                revision name of the revision which history have to retrieved.
   * @return <code>List</code> containing history for revision <code>sCurrent</code> sorted
   *  so the newest revision is mapped to index 0
   */
  public List<Revision> getHistory(String sCurrent) {
    Revision current = _revisionMap.get(sCurrent);
    if (current == null) {
      // An unknown name is logged and answered with an empty list instead of null.
      Logger.getLogger().warn("Cannot find revision: " + sCurrent + " in history tree.");
      return Collections.emptyList();
    }

    List<Revision> history = new ArrayList<Revision>();

    Revision revision = current;
    while (revision != null) {
      history.add(revision);
      revision = revision.getPrev();
    }
    return history;
  }
  
  /**
   * Gets the history of the main branch from the oldest revision to the head.
   * 
   * @return <code>List</code> containing the newest revision as the first.
   */
  public List<Revision> getHead() {
    Revision root = getFirstRevision();
    if (root == null) {
      return Collections.emptyList();
    }
    List<Revision> history = new LinkedList<Revision>();
    Revision revision = root;
    while (revision != null) {
      // Inserting at the front reverses the walk, so the head comes first; LinkedList keeps that
      // insertion cheap.
      history.add(0, revision);
      revision = revision.getNext();
    }
    return history;
  }
  
  /**
   * Returns resource path before this resource was renamed.
   * @param sRevision revision where this resource is placed
   * @return original resource path for resource existing at the given revision
   * or null if this revision in not in this history tree or no renames into this resource
   * were done (original path is the same as the current path).
   * Remember to lookup for the revisions changeset action to realize if resource is deleted.
   */
  public String getOriginalPath(String sRevision){
    Revision rev = getRevision(sRevision);
    if(rev == null){
      return null;
    }
    return getOriginalPath(rev);
  }
  
  /**
   * @param rev revision of the path to check for origin
   * @return original resource path for resource existing at the given revision
   * or null if no renames into this resource were done (original path is the same as the current path).
   */
  public static String getOriginalPath(Revision rev){
    String sRevision= rev.getName(); // current revision
    Revision next = rev.getNext();
    // Stops if the walk returns to the starting name, guarding against a loop in the next links;
    // the first renamed successor gives the path.
    while(next != null && !sRevision.equals(next.getName())){
      if(next.isRenamed()){
        return next.getPrevPath();
      }
      next = next.getNext();
    }
    return null;
  }
  
  /**
   * Creates the <code>String</code> value of this history.
   * All branches in the history are returned.
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    List<List<Revision>> branches = getBranches();
    for (List<Revision> branch : branches) {
      int branchSize = branch.size();
      for (int i = 0; i < branchSize; i++) {
        Revision rev = branch.get(i);
        Revision prev = rev.getPrev();
        sb.append(rev.getName());
        if (prev != null) {
          sb.append(" (prev: ").append(prev.getName()).append(')');
        }
        sb.append('\n');
      }
    }
    return sb.toString();
  }
  
  /**
   * Allows to change the previous link in the given revision.
   */
  protected void setPrev(Revision revision, Revision prev){
    revision.setPrev(prev);
  }
  
  /**
   * Allows to change the next link in the given revision.
   */
  protected void setNext(Revision revision, Revision next){
    revision.setNext(next);
  }
  
  /**
   * Groups all revisions into branches. The revisions in a single branch are linearly
   * ordered, starting from the oldest one and following the next links.
   */
  private List<List<Revision>> getBranches() {
    List<List<Revision>> branches = new ArrayList<List<Revision>>();
    Set<Revision> grouped = new HashSet<Revision>();
    List<Revision> revisions = new ArrayList<Revision>(_revisionMap.values());
    Collections.sort(revisions, REVISION_COMPARATOR);
    int size = revisions.size();
    // Walking from oldest to newest starts each branch at its earliest ungrouped revision, so a
    // chain is listed once from its start.
    for (int i=size-1; i >= 0; i--) {
      Revision rev = revisions.get(i);
      if (grouped.contains(rev)) continue;
      
      List<Revision> branch = getChildren(rev);
      branches.add(branch);
      grouped.addAll(branch);
    }
    return branches;
  }
  
  /**
   * Gets the successors of the given revision together with this revision. 
   * All successors are connected by the next/prev link.
   */
  private static List<Revision> getChildren(Revision root) {
    List<Revision> children = new ArrayList<Revision>();
    Revision child = root;
    while (child != null) {
      children.add(child);
      child = child.getNext();
    }
    return children;
  }
   
  private static final class RevisionComparator implements Comparator<Revision>{

    /**
     * Compares two revisions according to their date and name, newest first.
     * If two revisions have the same date then a successor comes first,
     * otherwise they are compared by name with <code>String.compareTo(String)</code>.
     */
    @Override
    public int compare(Revision rev1, Revision rev2){
      
      long date1 = rev1.getDate();
      long date2 = rev2.getDate();
      if (date1 != date2) {
        // Later dates sort first.
        return (date2 < date1) ? -1 : 1;
      }
      // check if rev1 or rev2 is a child
      List<Revision> children2 = HistoryTree.getChildren(rev2);
      // For equal dates, a revision reachable by next links from the other is its successor and
      // sorts first.
      if (children2.contains(rev1)) {
        return -1;
      }
      List<Revision> children1 = HistoryTree.getChildren(rev1);
      if (children1.contains(rev2)) {
        return 1;
      }
      // Names are compared in reverse so ties also sort greater names first.
      return rev2.getName().compareTo(rev1.getName());
    }
  }

  /**
   * A map of revision names to revision objects.
   */
  private final Map<String, Revision> _revisionMap = new HashMap<String, Revision>();
  
  protected static final Comparator<Revision> REVISION_COMPARATOR = new RevisionComparator();
  
  private static final long serialVersionUID = 1L;
}

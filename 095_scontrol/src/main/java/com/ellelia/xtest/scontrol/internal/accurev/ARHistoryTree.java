package com.ellelia.xtest.scontrol.internal.accurev;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.Revision;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * History of AccuRev repository optimized for use withing the scope of one stream. 
 */
public class ARHistoryTree extends HistoryTree implements Serializable{
  
  private final HistoryTree _realTree;  
  
  private final Map<String, String> _promotions;
  private final Map<String, String> _streams;
  
  private final Map<String, String> _aliasses;
  
  public ARHistoryTree(){
    super();
    _realTree = new HistoryTree();
    _promotions = new HashMap<String, String>();
    _streams = new HashMap<String, String>();
    _aliasses = new HashMap<String, String>();
  }
  
  public HistoryTree getRealTree() {
    return _realTree;
  }
   
  @Override
  public Revision getRevision( String sRevisionName ) {
    // The lookup order is virtual revisions first, then real revisions mapped to their promotion,
    // then a retry after swapping a stream id for its name.
    Revision revision = super.getRevision( sRevisionName );
    if( revision != null ) {
      return revision;
    }  
    revision = _realTree.getRevision(sRevisionName);
    if( revision != null ) {
      // A real revision that was never promoted resolves to null, not to itself.
      return getPromotedToBackingStream( revision );      
    }
    try{
      String sStreamId = ARUtil.getStreamName( sRevisionName );
      String sStreamName = _streams.get(sStreamId);
      if( sStreamName == null ){
        return null;
      }
      // The stream id prefix is replaced by the stream name and the transaction suffix is kept.
      // For example "12/345" with stream "12" mapped to "Main" becomes "Main/345". The recursion
      // ends because the next lookup either finds the revision or meets a name that is not in
      // _streams.
      sRevisionName = sStreamName + sRevisionName.substring( sStreamId.length() );
      return getRevision( sRevisionName );
    }catch(SourceControlException e){
      Logger.getLogger().warn( e  );
      return null;
    }
  }
  
  /**
   * Gets history for particular branch.
   * 
   * @param sBranchName
   * 
   * @return list of revisions starting from the branch's latest one 
   */
  public List<Revision> getBranch( ISourceControl sourceControl, final String sBranchName )  {
    final ISourceControlHelper helper=new ARHelper();
    List<Revision> branch=new ArrayList<Revision>();
    Iterator<Revision> it=iterator();
    while( it.hasNext() ){
      Revision rev=it.next();
      final String sRevBranch=helper.getBranchName( rev.getName() );
      if( sBranchName.equals( sRevBranch ) ){
        branch.add( rev );
      }
    }
    // The later step logic needs the list sorted so that index i+1 is the next older revision of
    // the same branch.
    Collections.sort( branch, REVISION_COMPARATOR );
    
    try{
      // This assumes the control is an ARSourceControl; any other type throws ClassCastException.
      ARStreamsCache cache = ((ARSourceControl)sourceControl).getStreamsCache();
      final Set<String> parentStreams=new HashSet<String>( cache.getParents( sBranchName ) );
      parentStreams.add( sBranchName );
      
      // Prev links are set on copies, so the revisions shared with the tree keep their own links.
      List<Revision> branchCopy=new ArrayList<Revision>( branch.size() );
      for (Revision rev : branch) {
        branchCopy.add( new Revision( rev ) );
      }
      
      // 1st step: find prevs from "parent" branches
      // |  i <-- start at the latest in current branch 
      //   .
      //   .
      //   .
      // |  i+1 <-- this is latest in the next parent branch 
      //   .
      //   .
      //   .
      //    <-- every prev which is "more latest" then current branch shall be corrected
      // |  i2 
      //   .
      //   .
      //   .
      //    <-- prev to end of tree
      //
      // 2nd step: find "in branch" prevs
      // Correct prev revisions for branched revision by 
      // looking next prev revision down to branch head.
      // 
      //   | R(i) <-- start at the latest in current branch.   
      //   |
      //   .
      //   .
      //   .
      //   | b( i ) <-- for brancher search next prev in branch and set it if it's latest
      //   |     
      //   | R( i+1 ) <-- "main branch line" continues
      //  .
      //  .
      //  .
      //  | R( i2 )... 
      //   
      final int count=branch.size();
      for( int i=0; i<count; ++i ){
        Revision origRev = branch.get( i );
        Revision  prev = origRev.getPrev();
        // step 1
        while( prev != null ){
          final String sPrevName=prev.getName();
          // The search stops at the first predecessor from this branch or one of its parent
          // streams.
          if( parentStreams.contains( ARUtil.getStreamName(sPrevName) ) ){
            break;
          }
          // A revision from a foreign stream can stand in for one from an accepted stream through
          // an alias. The search jumps there and stops.
          String sAliasName = findAliasFromStream( sPrevName, parentStreams );
          if( sAliasName != null ) {
            prev = getRevision( sAliasName );
            break;
          }
          prev = prev.getPrev();
        }
        // step 2
        if( i+1 < count ){
          final Revision prevInSameBranch=branch.get( i+1 );
          // The older in-branch revision wins when the step 1 result is missing or is not newer
          // than it.
          if( prev == null || prev.getDate() <= prevInSameBranch.getDate() ) {
            prev=prevInSameBranch;
          }
        }
        Revision copy = branchCopy.get( i );
        setPrev( copy, prev );
      }
      Logger.getLogger().debug( "getBranch("+sBranchName+"): "+branchCopy.size() );
      return branchCopy;
    }catch( SourceControlException e ){
      Logger.getLogger().warn( e );
    }
    // When stream lookup fails, the sorted branch is returned without corrected prev links.
    return branch;
  }
  
  public void addPromotion( String sRealName, String sVirtName ){
    // The first mapping for a real revision wins and later ones are ignored.
    if( _promotions.containsKey( sRealName ) ){
      Logger.getLogger().warn( "Promotion already exists: "+sRealName+"-->"+sVirtName );
      return;
    }
    _promotions.put( sRealName, sVirtName );
  }
  
  public void addStreams( Map<String, String> streams ){
    _streams.putAll( streams );
  }
  
  public void addAliasses( Map<String, String> aliasses ){
    _aliasses.putAll( aliasses );
  }
  
  public Map<String, String> getAliasses(){
    return _aliasses;
  }
  
  public Revision getNextPromotion( String sRealRevision ){
    Revision real = _realTree.getRevision( sRealRevision );
    if( real == null ){
      Logger.getLogger().warn( "No such real revision found: "+sRealRevision );
      return null;
    }
    Revision virtual = null;     
    // The search walks forward through newer real revisions until one has been promoted. It
    // returns null if none has.
    while( real != null && virtual == null ){
      virtual = getPromotedToBackingStream( real );
      if( virtual ==  null ){
        real = real.getNext();
      }
    }
    return virtual;
  } 
  
  public Revision getPromotedToBackingStream( Revision real ){
    String sVirtName = _promotions.get( real.getName() );
    return sVirtName != null ? getRevision( sVirtName ) : null;
  }
  
  public String getPromotions(){
    StringBuffer sb=new StringBuffer(); 
    for( Map.Entry<String, String> entry: _promotions.entrySet() ){
      sb.append(entry.getKey());
      sb.append("-->");
      sb.append(entry.getValue());
      sb.append(IStringConstants.LINE_SEPARATOR);
    }    
    return sb.toString(); 
  }
  
  // virtual version name ChildStream/7033
  // real version name ParentStream/60976
  // alias ChildStream/60976->ChildStream/7033
  // stream ChildStream [ParentStream]
  // the above stream which matches virtual version name, stores real revision which is from same stream as virtual name but,
  // backing stream of the virtual name is different   
  private String findAliasFromStream( final String sVirtName, Set<String> acceptedStreams ) throws SourceControlException {
    // This is a linear scan over all aliases, and the first match in map order is returned.
    for( Map.Entry<String, String> alias : _aliasses.entrySet() ){
      if( sVirtName.equals( alias.getValue() )){
        final String sAlias=alias.getKey();
        if( acceptedStreams.contains( ARUtil.getStreamName( sAlias ) )){
          return sAlias;
        }        
      }
    }
    return null;
  }
  
  private static final long serialVersionUID = -2796462446297153301L;
}

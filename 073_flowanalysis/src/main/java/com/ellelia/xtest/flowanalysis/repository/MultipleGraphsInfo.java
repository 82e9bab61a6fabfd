/*
 * Method info for one method with several graphs, held only as an ordered array of graph
 * identifiers without duplicates. addCfg appends another info's identifiers that are not yet
 * present, keeping the existing ones first. getCfgs resolves them through the incremental analysis
 * manager's graphs repository on each call. With exactly one identifier the info is regular and
 * reports that graph's complexity; any other count reports Integer.MAX_VALUE - 1.
 */
package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.incremental.IncrementalAnalysisManager;

import java.util.ArrayList;
import java.util.Arrays;

public final class MultipleGraphsInfo implements IMethodInfo {

  private static final long serialVersionUID = -7364720979635922893L;

  /**
   * Starts empty so that the constructor's two addCfg calls can append to it.
   */
  private ICfgIdentifier[] _identifiers = ICfgIdentifier.EMPTY;

  /**
   * 
   * Interprocedural analysis might want to merge semantics
   * obtained from inlined method CFG's at different point.
   * If semantics for some parameter from CFG was reassigned,
   * then and parameter value (or semantics) from caller for
   * such parameter should not be merged by interprocedural
   * analysis.
   */
  public boolean[] getParametersReassigningInformation() {
    return null;
  }

  public MultipleGraphsInfo( IMethodInfo oldMethodInfo, IMethodInfo methodInfo ) {
    addCfg( oldMethodInfo );
    addCfg( methodInfo );
  }

  public void addCfg( IMethodInfo methodInfo ) {
    int oldLength = _identifiers.length;
    ICfgIdentifier[] newIdentifiers = methodInfo.getCfgIdentifiers();
    int newIdentifiersLength = newIdentifiers.length;
    // Duplicates are found with contains, i.e. equals: existing A, B plus new B, C gives A, B, C.
    ArrayList<ICfgIdentifier> identifiersList = new ArrayList<ICfgIdentifier>( oldLength + newIdentifiersLength );
    identifiersList.addAll( Arrays.asList( _identifiers ) );
    for( int i = 0; i < newIdentifiersLength; i++ ) {
      ICfgIdentifier id = newIdentifiers[ i ];
      if( !identifiersList.contains( id ) ) {
        identifiersList.add( id );
      }
    }
    _identifiers = identifiersList.toArray( new ICfgIdentifier[ identifiersList.size() ] );
  }

  public IMethodCfg[] getCfgs() {
    IMethodCfg[] graphs = new IMethodCfg[ _identifiers.length ];
    IAggregatedGraphsRepository repository = IncrementalAnalysisManager.getInstance().getGraphsRepository();
    for( int i = 0; i < graphs.length; i++ ) {
      graphs[ i ] = repository.retrieve( _identifiers[ i ] );
    }
    return graphs;
  }

  public ICfgIdentifier[] getCfgIdentifiers() {
    return _identifiers;
  }

  public boolean isRegular() {
    return _identifiers.length == 1;
  }

  public int getComplexity() {
    // If both constructor arguments carry the same single identifier, the array has one entry and
    // this branch applies.
    if( isRegular() ) {
      return getCfgs()[ 0 ].getComplexity();
    }
    return Integer.MAX_VALUE - 1;
  }
}

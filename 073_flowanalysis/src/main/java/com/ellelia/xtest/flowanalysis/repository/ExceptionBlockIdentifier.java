package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;

import java.io.Serializable;

/**
 * Identifier used to identify exception blocks.
 * <p>
 * An exception block is identified by its leader CFE and its nesting level, so it can be
 * serialized and later resolved against a graph repository.
 */
public final class ExceptionBlockIdentifier
implements Serializable
{

  /** Serialization ID */
  private static final long serialVersionUID = 1L;
  /**
   * The block is located again from its leader element and from how many levels of nesting lie
   * outward from that leader.
   */
  private final CfeIdentifier<IControlFlowElement> _leaderId;
  private final int _blockLevel;

  public ExceptionBlockIdentifier(IExceptionBlock exceptionBlock ) {
    IControlFlowElement leader = exceptionBlock.getLeader();
    if (leader == null) {
      throw new IllegalArgumentException("Cannot construct ExeptionBlockIdentifier for empty exception block");
    }
    
    _leaderId = CfeIdentifier.get(leader);
    // Level 0 means the innermost block containing the leader; each step adds one enclosing block.
    _blockLevel = getExceptionBlockLevel( leader, exceptionBlock );
  }

  /**
   * Returns the exception block based on the provided <b>graph repository</b>.
   * @param aggregatedGraphs the graph repository
   * @return exception block
   */
  public IExceptionBlock getExceptionBlock( IAggregatedGraphsRepository aggregatedGraphs )
  {
    // Walks outward the same number of levels as were counted at construction; this assumes the
    // graph from the repository has the same nesting.
    IControlFlowElement leader = _leaderId.getCfe( aggregatedGraphs );
    IExceptionBlock block = leader.getContainingBlock();
    for ( int i = 0 ; i < _blockLevel ; i++ ) {
      block = block.getContainingBlock();
    }

    return block;
  }

  @Override
  public boolean equals( Object obj )
  {
    if ( this == obj ) {
      return true;
    }
    if ( !(obj instanceof ExceptionBlockIdentifier) ) {
      return false;
    }
    ExceptionBlockIdentifier other = (ExceptionBlockIdentifier)obj;
    return _leaderId.equals( other._leaderId )
        && _blockLevel == other._blockLevel;
  }

  @Override
  public int hashCode()
  {
    // Operator precedence makes this (31 * leader hash) XOR level.
    return 31 * _leaderId.hashCode() ^ _blockLevel;
  }
  
  private static int getExceptionBlockLevel(IControlFlowElement leader, IExceptionBlock block){
    int i=0;
    IExceptionBlock containingBlock=leader.getContainingBlock();
    while ( containingBlock != null ) {
      if(block.equals(containingBlock)) {
        return i;
      }
      containingBlock=containingBlock.getContainingBlock();
      ++i;
    }
    
    // Reached when the block is not on the leader's containing-block chain.
    throw new IllegalStateException("Exception block leader is not contained in its exception block ");
  }
}

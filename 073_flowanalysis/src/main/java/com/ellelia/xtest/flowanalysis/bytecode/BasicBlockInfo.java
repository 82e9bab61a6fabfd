package com.ellelia.xtest.flowanalysis.bytecode;

import com.ellelia.xtest.flowanalysis.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.utils.UExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.NoOp;
import com.ellelia.xtest.flowanalysis.cfg.element.SimpleFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.SubCfg;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TypeRefinableTemporary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * BasicBlockInfo - stores information about a basic block in the bytecode control-flow-graph. Once a
 * block's body is completed, information pertaining to the block's end is passed in.
 */
public final class BasicBlockInfo {

  /**
   * Shared zero-length result for callers that need an empty block array.
   */
  public static final BasicBlockInfo[] EMPTY = {};

  private final IRWCfg _body;

  private BasicBlockEnd _basicBlockEnd = null;
  /**
   * Filled only by successors during finalizeBuilding; one entry per incoming edge, so a block can
   * be listed twice.
   */
  private final ArrayList<BasicBlockInfo> _predecessors = new ArrayList<BasicBlockInfo>();

  /**
   * The stack snapshot on entry to this block.
   */
  private TypeRefinableTemporary[] _stackSnapshot = null;

  /**
   * Set after successors are appended, so later calls return the body and skip the work.
   */
  private boolean _bSuccessorsAppended = false;
  /**
   * Set while this block's successors are being appended or searched, so a loop back into this
   * block stops instead of recursing forever.
   */
  private boolean _bAppending = false;

  /**
   * Exception blocks and their possible terminal basic blocks.
   */
  private final Map<IExceptionBlock, Collection<BasicBlockInfo>> _exceptionBlocksToTerminals =
    new LinkedHashMap<IExceptionBlock, Collection<BasicBlockInfo>>();

  private final List<IExceptionBlockFinalizer> _exceptionBlocksFinalizers =
    new ArrayList<IExceptionBlockFinalizer>();

  /**
   * Catch blocks that belong to the basic block.
   */
  private final Set<BasicBlockInfo> _catchBlocks = new LinkedHashSet<BasicBlockInfo>();

  /**
   * Finally block that belongs to the basic block. Without respect to the finally blocks for the
   * block (if it's a try block).
   */
  private BasicBlockInfo _finallyBlock = null;

  private SourceLocation _lastSourceLocation = null;

  /**
   * Created in finalizeBuilding; methods that read it must run after finalization or they hit a
   * null reference.
   */
  private NoOp _noOp = null;

  /**
   * Constructor
   */
  public BasicBlockInfo() {
    _body = new SubCfg();
  }

  /**
   * Begins the basic block by returning the body for this basic block. The body is added directly
   * to the flow graph being constructed so that targets for the basic block can be resolved.
   *
   * @return this basic block's body
   */
  public IRWCfg startBuilding() {
    if( !hasStackSnapshot() ) {
      // this basic block is not the target of any branches,
      // which means the stack is empty. Just assign to a
      // constant to avoid having to check for null
      _stackSnapshot = TypeRefinableTemporary.EMPTY;
    }
    return _body;
  }

  public void setStackSnapshot( TypeRefinableTemporary[] aStackSnapshot )
    throws InternalGraphCreationException {
    // The first caller fixes the snapshot; every later caller must pass an equal array, since
    // every path into a block must leave the same stack layout.
    if( !hasStackSnapshot() ) {
      // first time we are setting the snapshot
      _stackSnapshot = aStackSnapshot;
    }
    else if( !Arrays.equals( _stackSnapshot, aStackSnapshot ) ) {
      throw new InternalGraphCreationException( "Two stack snapshots are not the same" );
    }
  }

  public TypeRefinableTemporary[] getStackSnapshot() {
    return _stackSnapshot;
  }

  public boolean hasStackSnapshot() {
    return _stackSnapshot != null;
  }

  /**
   * Finalizes the basic block, linking to successors and predecessors in the process.
   *
   * @param basicBlockEnd the end of this basic block
   * @param builder builder used to create the NoOp of this block
   */
  public void finalizeBuilding( BasicBlockEnd basicBlockEnd, CfgBuilder builder )
    throws InternalGraphCreationException {
    if( isFinalized() ) {
      throw new InternalGraphCreationException( "Basic block has already been finalized" );
    }

    _basicBlockEnd = basicBlockEnd;
    // Every successor records this block as a predecessor now, before any body is linked.
    BasicBlockInfo[] succesors = basicBlockEnd.getSuccessors();
    for( int i = 0; i < succesors.length; ++i ) {
      succesors[ i ].addPredecessor( this );
    }

    // this NoOp is here just as a leader or terminal in case the
    // block doesn't have any control flow elements of its own.
    _noOp = builder.createNoOp( _lastSourceLocation );

    // An empty body gets the NoOp so it always has a leader for branches to target.
    if( _body.isEmpty() ) {
      _body.append( _noOp );
    }
  }

  /**
   * Return true if the basic block has been finalized, false otherwise.
   */
  public boolean isFinalized() {
    return _basicBlockEnd != null;
  }

  /**
   * Return the next basic block that follows this one in the flow.
   */
  public BasicBlockInfo getNextBlock() {
    return _basicBlockEnd != null ? _basicBlockEnd.getNextBlock() : null;
  }

  /**
   * Returns the body for this basic block.
   *
   * @return this basic block's body
   */
  public final IRWCfg getBody() {
    return _body;
  }

  /**
   * Determines if the basic block body is empty, or the body contains only a NoOp.
   *
   * @return if the block is empty or just has a NoOp
   */
  public boolean isEmptyOrNoOp() {
    // The NoOp counts as empty only when it leads the body and nothing follows it; this needs
    // finalizeBuilding to have set _noOp.
    return _body.isEmpty() ||
      _noOp.equals( _body.getLeader() ) && _noOp.getNextFlowElement() == null;
  }

  /**
   * Adds a catch block to the basic block.
   *
   * @param catchBlock catch block to add
   */
  public void addCatchBlock( BasicBlockInfo catchBlock ) {
    _catchBlocks.add( catchBlock );
  }

  /**
   * Sets the finally block for the basic block.
   *
   * @param finallyBlock finally block to add
   */
  public void setFinallyBlock( BasicBlockInfo finallyBlock ) {
    _finallyBlock = finallyBlock;
  }

  /**
   * Links basic blocks together.
   *
   * @param leadingBlock the first basic block
   * @return the resulting graph
   */
  public static IRWCfg bindBasicBlocks( BasicBlockInfo leadingBlock ) {
    BasicBlockInfo block = leadingBlock;
    // First pass finalizes every body, removing placeholder NoOps, so that leaders are fixed
    // before exception blocks look for them.
    do {
      block.finalizeBody();
      block = block.getNextBlock();
    }
    while( block != null );

    // Second pass runs the exception block finalizers, which rely on the bodies being final.
    block = leadingBlock;
    do {
      block.finalizeExceptionBlocks();
      block = block.getNextBlock();
    }
    while( block != null );

    // Terminals are collected before appendSuccessors links the bodies together.
    Collection<IPossibleTerminal> terminals = leadingBlock.findTerminals();
    IRWCfg result = leadingBlock.appendSuccessors();
    result.addTerminals( terminals );
    return result;
  }

  public ControlFlowElement findLeader( IExceptionBlock exceptionBlock ) {
    ControlFlowElement element = _body.getLeader();
    while( element != null ) {
      if( UExceptionBlock.contains( exceptionBlock, element ) ) {
        return element;
      }
      IControlFlowElement[] nextElements = element.getPossibleNextFlowElements();
      // Only the first possible successor is followed, so the search follows one straight path
      // through the body.
      element = nextElements.length > 0
        ? (ControlFlowElement)nextElements[ 0 ]
        : null;
    }
    return null;
  }

  public Collection<IPossibleTerminal> findTerminals( IExceptionBlock exceptionBlock ) {
    Collection<BasicBlockInfo> terminalBlocks = findTerminalBlocks( exceptionBlock );
    Collection<IPossibleTerminal> terminals = new LinkedHashSet<IPossibleTerminal>();
    for( final BasicBlockInfo terminalBlock : terminalBlocks ) {
      terminals.addAll( terminalBlock.getBody().getTerminalsCollection() );
    }

    Collection<IPossibleTerminal> result = new LinkedHashSet<IPossibleTerminal>();
    result.addAll( terminals );

    // Each terminal also adds the terminals of its innermost finally block that has terminals,
    // since control leaves through that finally code.
    for( final IPossibleTerminal terminal : terminals ) {
      ArrayList<IFinallyBlock> finallyBlocks =
        UExceptionBlock.getFinallyBlocks( terminal, exceptionBlock );
      Collection<IPossibleTerminal> finallyTerminals = getFinallyTerminals( finallyBlocks );
      if( finallyTerminals.size() > 0 ) {
        result.addAll( finallyTerminals );
      }
    }
    return result;
  }

  public void setLastSourceLocation( SourceLocation sourceLocation ) {
    _lastSourceLocation = sourceLocation;
  }

  public SourceLocation getLastSourceLocation() {
    return _lastSourceLocation;
  }

  public BasicBlockInfo[] getPredecessors() {
    return _predecessors.toArray( new BasicBlockInfo[ _predecessors.size() ] );
  }

  public BasicBlockInfo[] getSuccessors() {
    return _basicBlockEnd.getSuccessors();
  }

  public BasicBlockEnd getBasicBlockEnd() {
    return _basicBlockEnd;
  }

  public void addExceptionBlockFinalizer( IExceptionBlockFinalizer finalizer ) {
    _exceptionBlocksFinalizers.add( finalizer );
  }

  // \cond internal
  protected void addPredecessor( BasicBlockInfo predecessor ) {
    _predecessors.add( predecessor );
  }

  protected IRWCfg appendSuccessors() {
    if( isFinalized() && !_bSuccessorsAppended ) {
      // Reentry from a loop gets a temporary graph sharing only the leader, so the branch can
      // target this block without repeating the work.
      if( _bAppending ) {
        IRWCfg tmpCfg = new SubCfg();
        tmpCfg.setLeader( _body.getLeader() );
        return tmpCfg;
      }
      _bAppending = true;
      _basicBlockEnd.appendSuccesors( _body );
      _bAppending = false;
      _bSuccessorsAppended = true;

      // Catch and finally blocks are not successors of the end, so they are appended here.
      appendSuccessorsForCatchFinally();
    }
    return _body;
  }
  // \endcond

  /**
   * Append control flow for the basic block's body.
   */
  private void finalizeBody() {
    if( _basicBlockEnd != null ) {
      _basicBlockEnd.finalizeBuilding( _body );
    }

    if( _body.isEmpty() ) {
      _body.append( _noOp );
    }
    else {
      // A NoOp that has a following element is redundant and is spliced out; a NoOp alone in the
      // body is kept as its leader.
      if( _noOp.getNextFlowElement() != null ) {
        removeCfe( _noOp );
      }
    }
  }

  private void finalizeExceptionBlocks() {
    for( final IExceptionBlockFinalizer finalizer : _exceptionBlocksFinalizers ) {
      finalizer.apply( this );
    }
  }

  /**
   * Get all of the terminals for an exception block. This method returns only the terminals of the
   * first non-empty finally block, since all of the previous empty finally blocks can not throw
   * exceptions.
   *
   * @param finallyBlocks blocks to check
   * @return the collection of terminals for the first non-empty block, or an empty collection if
   *         all finally blocks are empty (can not throw exceptions)
   */
  private Collection<IPossibleTerminal> getFinallyTerminals(
    ArrayList<IFinallyBlock> finallyBlocks ) {
    Collection<IPossibleTerminal> result = new LinkedHashSet<IPossibleTerminal>();

    // Goes from the last element backwards and stops at the first one with terminals; if no block
    // has terminals the result is empty.
    for( int i = finallyBlocks.size() - 1; i >= 0; --i ) {
      IFinallyBlock finallyBlock = finallyBlocks.get( i );
      IPossibleTerminal[] finallyTerminals = finallyBlock.getTerminals();
      if( finallyTerminals.length > 0 ) {
        result.addAll( Arrays.asList( finallyTerminals ) );
        break;
      }
    }
    return result;
  }

  /**
   * Append the successors of the catch and finally blocks.
   */
  private void appendSuccessorsForCatchFinally() {
    for( final BasicBlockInfo catchBlock : _catchBlocks ) {
      catchBlock.appendSuccessors();
    }
    if( _finallyBlock != null ) {
      _finallyBlock.appendSuccessors();
    }
  }

  private void removeCfe( SimpleFlowElement cfe ) {
    ControlFlowElement next = (ControlFlowElement)cfe.getNextFlowElement();
    IControlFlowElement[] prev = cfe.getPreviousFlowElements();

    if( next != null ) {
      next.removePreviousElement( cfe );
    }

    for( int i = 0; i < prev.length; ++i ) {
      SimpleFlowElement element = (SimpleFlowElement)prev[ i ];
      // Each predecessor now points past the removed element, or to null if it was last.
      element.setNextFlowElement( next );
    }

    if( cfe.equals( _body.getLeader() ) ) {
      _body.setLeader( next );
    }

    Collection<IPossibleTerminal> terminals = _body.getTerminalsCollection();
    // If the removed element was a terminal, its predecessors become terminals in its place.
    if( terminals.remove( cfe ) ) {
      for( int i = 0; i < prev.length; ++i ) {
        SimpleFlowElement element = (SimpleFlowElement)prev[ i ];
        ( (Collection)terminals ).add( element );
      }
    }
    // Clears the removed element's links so nothing reaches the body through it.
    cfe.setPreviousFlowElements( IControlFlowElement.EMPTY );
    cfe.setNextFlowElement( null );
  }

  private Collection<IPossibleTerminal> findTerminals() {
    if( _body.isEmpty() ) {
      return Collections.emptySet();
    }
    IExceptionBlock exceptionBlock = _noOp.getContainingBlock();
    IExceptionBlock containingBlock;
    // Climbs to the outermost exception block, so the search covers the whole method.
    while( ( containingBlock = exceptionBlock.getContainingBlock() ) != null ) {
      exceptionBlock = containingBlock;
    }
    return findTerminals( exceptionBlock );
  }

  public Collection<BasicBlockInfo> findTerminalBlocks( IExceptionBlock exceptionBlock ) {
    if( !isWithin( exceptionBlock ) ) {
      return Collections.emptySet();
    }
    Collection<BasicBlockInfo> terminals = _exceptionBlocksToTerminals.get( exceptionBlock );
    if( terminals == null ) {
      terminals = new LinkedHashSet<BasicBlockInfo>();
      BasicBlockInfo[] successors = _basicBlockEnd.getSuccessors();
      // A block with no successors, or with one successor outside the block, is itself a terminal
      // of the exception block.
      if( successors.length == 0 || !areAllWithin( exceptionBlock, successors ) ) {
        terminals.add( this );
      }
      else if( !_bAppending ) {
        _bAppending = true;
        for( int i = 0; i < successors.length; ++i ) {
          terminals.addAll( successors[ i ].findTerminalBlocks( exceptionBlock ) );
        }
        _bAppending = false;
      }
      for( final BasicBlockInfo catchBlock : _catchBlocks ) {
        terminals.addAll( catchBlock.findTerminalBlocks( exceptionBlock ) );
      }
      // The result is cached for each exception block; a result cut short by a loop is cached as
      // well.
      _exceptionBlocksToTerminals.put( exceptionBlock, terminals );
    }
    return terminals;
  }

  private static boolean areAllWithin(
    IExceptionBlock exceptionBlock,
    BasicBlockInfo[] basicBlocks ) {
    for( int i = 0; i < basicBlocks.length; ++i ) {
      if( basicBlocks[ i ].isWithin( exceptionBlock ) == false ) {
        return false;
      }
    }
    return true;
  }

  private boolean isWithin( IExceptionBlock exceptionBlock ) {
    // An empty body has no NoOp inside any exception block, so it counts as outside every one.
    if( _body.isEmpty() ) {
      return false;
    }
    return UExceptionBlock.contains( exceptionBlock, _noOp.getContainingBlock() );
  }

  @Override
  public boolean equals( Object obj ) {
    return super.equals( obj );
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

}

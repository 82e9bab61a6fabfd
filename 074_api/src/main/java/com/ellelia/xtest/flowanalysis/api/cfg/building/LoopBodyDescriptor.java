package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.GraphCreationException;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IIfStatement;
import com.ellelia.xtest.flowanalysis.api.cfg.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.UCfeFlags;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.dumping.SourceUtil;
import com.ellelia.xtest.language.api.LanguageModelException;

import java.util.Iterator;

/**
 * Builds the graph for a loop from its init, condition, body and update parts, linked as init,
 * condition, if, body, update, then back to the condition.
 */
public final class LoopBodyDescriptor {

  private ControlFlowElement _loopUpdateLeader = null;

  private IRWCfg _loopGraph = null;

  /**
   * Creates graph - loop descriptor.
   * @param builder 
   * @param initSubCfg
   * @param controlValue
   * @param controlValueSubCfg
   * @param updateSubCfg
   * @param bodySubCfg
   * @param elseEmptyBlock
   * @param srcLocation
   * @param bPreConditionLoop
   * @throws GraphCreationException
   * @throws LanguageModelException
   */
  public LoopBodyDescriptor(  CfgBuilder builder,
                              IRWCfg initSubCfg,
                              ISimpleExpression controlValue,
                              IRWCfg controlValueSubCfg,
                              IRWCfg updateSubCfg,
                              IRWCfg bodySubCfg,
                              NoOp elseEmptyBlock,
                              SourceLocation srcLocation,
                              boolean bPreConditionLoop ) throws GraphCreationException, LanguageModelException {
    this( builder, initSubCfg, controlValue, controlValueSubCfg, updateSubCfg,
      bodySubCfg, elseEmptyBlock, srcLocation, bPreConditionLoop, DUMMY_VARIABLE_FINALIZER );
  }

  public LoopBodyDescriptor(  CfgBuilder builder,
                              IRWCfg initSubCfg,
                              ISimpleExpression controlValue,
                              IRWCfg controlValueSubCfg,
                              IRWCfg updateSubCfg,
                              IRWCfg bodySubCfg,
                              NoOp elseEmptyBlock,
                              SourceLocation srcLocation,
                              boolean bPreConditionLoop,
                              IConditionVariableFinalizer conditionVariableFinalizer )
    throws GraphCreationException, LanguageModelException {

    // Mark Elements
    markElements( initSubCfg.getTerminalsCollection().iterator(), UCfeFlags.LOOP_ENTERING );
    // Flags tag each element with its part of the loop: init terminals 1, body 512, update 4096,
    // condition 32; bits are ORed in, so earlier flags stay.
    markElements( bodySubCfg.iterator(), UCfeFlags.LOOP_BODY );
    markElements( updateSubCfg.iterator(), UCfeFlags.LOOP_UPDATE );
    markElements( controlValueSubCfg.iterator(), UCfeFlags.LOOP_CONDITION );

    // A pre-condition loop is placed on the first source line and a post-condition loop on the
    // last, where its condition is written.
    srcLocation = bPreConditionLoop ? SourceUtil.getFirstLineSourceLocation(srcLocation)
        : SourceUtil.getLastLineSourceLocation( srcLocation );

    IRWCfg bodyBranchGraph = UCfgBuilder.createIfStatement( controlValue, bodySubCfg,
                                                                             builder.createOneElementGraph(elseEmptyBlock),
                                                                             builder,
                                                                             srcLocation , true, bPreConditionLoop, false);
    // Loop exit is left out here so closing the loop does not link it back to the start; it is
    // added again after the self-append.
    bodyBranchGraph.getTerminalsCollection().remove( elseEmptyBlock ); //exit must be put to loop.
    IRWCfg loopBodyGraph = new RWCfg( builder );

    //get then-else graphs
    ControlFlowElement bodyBranchLeader = bodyBranchGraph.getLeader();
    // With an empty condition graph, the if statement itself is where the loop starts over.
    ControlFlowElement loopConditionLeader = controlValueSubCfg.getLeader() == null ?
                                                                            bodyBranchLeader :
                                                                            controlValueSubCfg.getLeader();

    // loop is: condition -> if ( thenElement, elseElement ) -> thenElement == body -> update -> condition
    loopBodyGraph.append( controlValueSubCfg );
    loopBodyGraph.append( bodyBranchGraph );
    // Read before appending, because append may change the update graph's leader.
    _loopUpdateLeader = updateSubCfg.getLeader();
    loopBodyGraph.append( updateSubCfg );

    // closing the loop by appending the graph to itself
    loopBodyGraph.append( loopBodyGraph );
    ControlFlowElement loopBodyLeader = null;
    loopBodyGraph.addTerminal( elseEmptyBlock ); // the loop exit is added only after the graph is closed

    // Safe cast only because createIfStatement puts the if statement first; its then branch is the
    // first body element.
    loopBodyLeader = (ControlFlowElement)( (IIfStatement)bodyBranchLeader ).getThenFlowElement(); //leader of the branch graph is IIfStatement (createIf..)

    // With an empty update, a continue jumps straight to the condition.
    if( _loopUpdateLeader == null ) {
      _loopUpdateLeader = loopConditionLeader;
    }
    // loop graph is: init, then loopBodyGraph
    _loopGraph = new RWCfg( builder );
    _loopGraph.append( initSubCfg );
    //if loop is post-conditional loop, then start loop body at loop body - to avoid condition at first loop iteration. If loop is preconditional, then
    //initially loop condition should be tested.
    if( !bPreConditionLoop ) {
      // A post-condition loop enters at the body, so the first iteration runs without testing the
      // condition.
      loopBodyGraph.setLeader( loopBodyLeader );
    }

    LoopDescriptor loopDescriptor = new LoopDescriptor(  (IIfStatement)bodyBranchLeader );
    for (IControlFlowElement element : loopBodyGraph) {
    	// Elements already tagged by an inner loop keep their descriptor, so the innermost loop
    	// wins.
    	if ( element.getLoopDescriptor() == null ){
    		element.setLoopDescriptor( loopDescriptor );
    	}
    }
    _loopGraph.append( loopBodyGraph );

    // Runs last, on the full graph including init.
    conditionVariableFinalizer.execute( _loopGraph );
  }

  /**
   * Gets loop graph.
   * 
   * @return loop graph
   */
  public IRWCfg getLoopGraph() {
    return _loopGraph;
  }

  /**
   * Gets loop update leader.
   * 
   * @return loop update leader
   */
  public ControlFlowElement getLoopUpdateLeader() {
    return _loopUpdateLeader;
  }

  /**
   * Marks elements with flag, so it is possible to distinguish to which part of loop it belongs to.
   */
  static private void markElements( Iterator<? extends IControlFlowElement> iterator, long flag ) {
    while( iterator.hasNext() ) {
      ControlFlowElement element = (ControlFlowElement)iterator.next();
      element.setFlags( element.getFlags() | flag );
    }
  }

  /**
   * Finalizer that does nothing, used by the shorter constructor.
   */
  public static final IConditionVariableFinalizer DUMMY_VARIABLE_FINALIZER =
    new IConditionVariableFinalizer() {
      @Override
      public void execute( IRWCfg subCfg ) throws LanguageModelException {
      }
    };

  public interface IConditionVariableFinalizer {
    public void execute( IRWCfg subCfg ) throws GraphCreationException, LanguageModelException;
  }

}

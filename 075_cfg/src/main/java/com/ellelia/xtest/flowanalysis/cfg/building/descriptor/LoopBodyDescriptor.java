/*
 * Assembles a loop's control flow graph from separately built init, condition, update and body
 * subgraphs. The constructor tags each part's elements with a loop flag. It then wraps the body in
 * an if on the control value, whose other branch is the exit no-op, and chains condition, branch
 * and update into a body graph. Finally it appends init and that body graph into _loopGraph. Body
 * elements without a loop descriptor receive one built on the branch's if statement, and the
 * finalizer hook runs last on the complete graph.
 */
package com.ellelia.xtest.flowanalysis.cfg.building.descriptor;

import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.RWCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.building.UCfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.NoOp;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceUtil;
import com.ellelia.xtest.language.api.LanguageModelException;

import java.util.Iterator;

/**
 * Utility class which creates the following block(loop body)
 * 
 *  <pre>
 *     condition 
 *     if(condition) {
 *       body 
 *       update 
 *       if(condition) {
 *         ...
 *       }
 *     }
 *     return
 *   </pre>
 */
public final class LoopBodyDescriptor {

  /**
   * Interface for conditional variable hook, run on the finished loop graph.
   */
  public static interface IConditionVariableFinalizer {

    /**
     * @throws GraphCreationException
     * @throws LanguageModelException
     */
    void execute(IRWCfg subCfg) throws GraphCreationException, LanguageModelException;
  }

  /**
   * No-op finalizer used by the shorter constructor.
   */
  public static final IConditionVariableFinalizer DUMMY_VARIABLE_FINALIZER = new IConditionVariableFinalizer() {
    @Override
    public void execute(IRWCfg subCfg) throws LanguageModelException {
      /* do nothing */
    }
  };

  public LoopBodyDescriptor(CfgBuilder builder, IRWCfg initSubCfg, ISimpleExpression controlValue, IRWCfg controlValueSubCfg,
      IRWCfg updateSubCfg, IRWCfg bodySubCfg, NoOp bodyExitPoint, SourceLocation srcLocation, boolean bPreConditionLoop)
      throws GraphCreationException, LanguageModelException {
    this(builder,
        initSubCfg,
        controlValue,
        controlValueSubCfg,
        updateSubCfg,
        bodySubCfg,
        bodyExitPoint,
        srcLocation,
        bPreConditionLoop,
        DUMMY_VARIABLE_FINALIZER);
  }

  public LoopBodyDescriptor(CfgBuilder builder, IRWCfg initSubCfg, ISimpleExpression controlValue, IRWCfg controlValueSubCfg,
      IRWCfg updateSubCfg, IRWCfg bodySubCfg, NoOp bodyExitPoint, SourceLocation srcLocation, boolean bPreConditionLoop,
      IConditionVariableFinalizer conditionVariableFinalizer)
      throws GraphCreationException, LanguageModelException {
    // tag elements of each loop part with its flag
    markElements(initSubCfg.getTerminalsCollection().iterator(), UCfeFlags.LOOP_ENTERING);
    // Init gets LOOP_ENTERING only on its terminals, the elements that lead into the loop, while
    // the other parts are marked on every element.
    markElements(bodySubCfg.iterator(), UCfeFlags.LOOP_BODY);
    markElements(updateSubCfg.iterator(), UCfeFlags.LOOP_UPDATE);
    markElements(controlValueSubCfg.iterator(), UCfeFlags.LOOP_CONDITION);

    // Pre-condition loops tie the branch to the first source line, and post-condition loops to the
    // last line, where their condition is written.
    srcLocation = bPreConditionLoop ? SourceUtil.getFirstLineSourceLocation(srcLocation)
        : SourceUtil.getLastLineSourceLocation(srcLocation);
    // The then branch is the body, and the else branch is a graph holding only bodyExitPoint.
    IRWCfg bodyBranchGraph = UCfgBuilder.createIfStatement(controlValue,
        bodySubCfg,
        builder.createOneElementGraph(bodyExitPoint),
        builder,
        srcLocation,
        true,
        bPreConditionLoop,
        false);
    // The exit point is dropped from the terminals here and added back only after the body graph
    // is appended to itself.
    bodyBranchGraph.getTerminalsCollection().remove(bodyExitPoint);

    IRWCfg loopBodyGraph = new RWCfg(builder);
    ControlFlowElement bodyBranchLeader = bodyBranchGraph.getLeader();
    // When the condition subgraph is empty, its leader is null and the condition effectively
    // starts at the if element itself.
    ControlFlowElement loopConditionLeader = (controlValueSubCfg.getLeader() == null ? bodyBranchLeader
        : controlValueSubCfg.getLeader());

    loopBodyGraph.append(controlValueSubCfg);
    loopBodyGraph.append(bodyBranchGraph);

    // Captured before appending; this is null when there is no update part.
    _loopUpdateLeader = updateSubCfg.getLeader();
    loopBodyGraph.append(updateSubCfg);
    // loop body graph
    loopBodyGraph.append(loopBodyGraph);
    ControlFlowElement loopBodyLeader = null;
    // make sure loop body exit point is an additional terminal
    loopBodyGraph.addTerminal(bodyExitPoint);
    // The cast relies on createIfStatement producing a graph whose leader is the if statement; its
    // then element is where the body starts.
    loopBodyLeader = (ControlFlowElement) ((IIfStatement) bodyBranchLeader).getThenFlowElement();

    // Example: a loop with no update leaves updateSubCfg's leader null, so the condition leader
    // (or the if element) is used instead.
    if (_loopUpdateLeader == null) {
      // ensure not null in case of missing update expression
      _loopUpdateLeader = loopConditionLeader;
    }

    // add everything to loop graph
    _loopGraph = new RWCfg(builder);
    _loopGraph.append(initSubCfg);
    // For a post-condition loop the body graph starts at the body, not at the condition, so the
    // first pass runs the body before any test.
    if (!bPreConditionLoop) {
      loopBodyGraph.setLeader(loopBodyLeader);
    }

    // All elements share one descriptor; elements that already carry one, such as those of an
    // inner loop built earlier, keep it.
    LoopDescriptor loopDescriptor = new LoopDescriptor((IIfStatement) bodyBranchLeader);
    for (IControlFlowElement element : loopBodyGraph) {
      if (element.getLoopDescriptor() == null) {
        element.setLoopDescriptor(loopDescriptor);
      }
    }

    _loopGraph.append(loopBodyGraph);

    // Runs after descriptors are assigned and init is included, so the hook sees the finished
    // graph.
    conditionVariableFinalizer.execute(_loopGraph);
  }

  public IRWCfg getLoopGraph() {
    return _loopGraph;
  }

  /**
   * @return loop update leader, or the loop condition leader if there is no update part.
   */
  public ControlFlowElement getLoopUpdateLeader() {
    return _loopUpdateLeader;
  }

  private ControlFlowElement _loopUpdateLeader = null;

  /**
   * Flags are ORed in, keeping any existing flags; the cast requires every element to be a
   * ControlFlowElement.
   */
  private static void markElements(Iterator<? extends IControlFlowElement> iterator, long flag) {
    while (iterator.hasNext()) {
      ControlFlowElement element = (ControlFlowElement) iterator.next();
      element.setFlags(element.getFlags() | flag);
    }
  }

  private IRWCfg _loopGraph = null;
}

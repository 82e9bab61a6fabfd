package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FollowingElementsBuilder;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener for registering path which result in violation of rule.
 * 
 *
 */
public class ValueNotUsedPathBuilderListener extends PathBuilderListener{

  /**
   * The dummy root node as a predecessor for other nodes.
   */
  private Node _root =  new Node();
  
  /**
   * Returns holder for first path element.
   */
  public Node getRoot(){
    return _root;
  }

  /**
   * Resets state for new method.
   */
  public void reset(){
    // Replacing the root drops every path recorded so far, so call it before a new method's paths
    // arrive; holders taken from getRoot() earlier keep the old tree.
    _root = new Node();
  }
  
  @Override
  public void pathFinished(FinishedFlowPath path){
    super.pathFinished(path);
    addFinishedPath(path);
  }
  
  @Override
  public void pathCancelled(FlowPath path, IPathGrowthListener cancellingValidator, 
      PathBuildingInstruction cancellingStatus){
    super.pathCancelled(path, cancellingValidator, cancellingStatus);
    addCancelledPath(path, cancellingStatus);
  }
  
  @Override
  public void pathBuildingCancelled(IPathGrowthListener cancellingValidator, 
      PathBuildingInstruction cancellingStatus, List<FlowPath> cancelledPaths){
    super.pathBuildingCancelled(cancellingValidator, cancellingStatus, cancelledPaths);
    if (cancelledPaths == null){
      // A null list means building stopped without naming paths, so only the root is marked
      // cancelled and no path is added.
      _root._isCancel = true;
    } else{
      for (FlowPath cancelPath : cancelledPaths){
        addCancelledPath(cancelPath, cancellingStatus);
      }
    }
  }
  
  /**
   * Holder for path element and information about cancellation. There is 'isCancel' or 
   * 'isFinish' marker if the node is a terminal node for cancelled or finished path.
   * List of 'next' nodes does not contain duplicated values. 
   */
  public static class Node{
    
    private IPathElement _element;
    private List<Node> _nextNodes =  new ArrayList<Node>();
    private boolean _isCancel = false;
    private boolean _isFinish = false;
    
    public IPathElement getElement(){
      return _element;
    }
    
    public List<Node> getNextNodes(){
      return _nextNodes;
    }
    
    public boolean isCancel(){
      return _isCancel;
    }
    
    public boolean isFinish(){
      return _isFinish;
    }
    
    /**
     * Adds path elements as holders to the tree.
     * @param flowPath the path to add
     * @return the terminal holder
     */
    public Node addPath(FlowPath flowPath){
      Node actNode = this;
      IMethodCfg baseCfg = flowPath.getFirstPathElement().getCfgElement().getCfg();
      for (IPathElement element : flowPath){
        // Only elements from the same CFG as the path's first element are stored, so steps inside
        // called methods are skipped and the tree stays within one method.
        if (!element.getCfgElement().getCfg().equals(baseCfg)){
          continue;
        }
        boolean foundNext = false;
        // Reuses an existing child holding an equal element, so paths with a common prefix share
        // nodes and each child list stays free of duplicates.
        for (Node node : actNode._nextNodes){
          if (node._element.equals(element)){
            actNode = node;
            foundNext = true;
            break;
          }
        }
        if (!foundNext){
          Node newNode = new Node();
          newNode._element = element;
          actNode._nextNodes.add(newNode);
          actNode = newNode;
        }
      }
      // For an empty path this returns the starting node itself, so the marker lands on the root.
      return actNode;
    }
  }
  
  /**
   * Adds finished path to the path holder.
   * @param path the path
   */
  public void addFinishedPath(FinishedFlowPath path){
    Node actNode = _root.addPath(path.getFlowPath());
    // Terminator-finished paths are stored in the tree but their end node is not flagged as
    // finished.
    if (!FollowingElementsBuilder.FinishedPathIndicator.TERMINATORS.contains(path.getFinishingIndicator())){
      actNode._isFinish = true;
    }
  }

  /**
   * Adds cancelled path to the path holder.
   * @param path the path
   */
  public void addCancelledPath(FlowPath path, PathBuildingInstruction cancellingStatus){
    Node actNode = _root.addPath(path);
    actNode._isCancel = true;
  }
}

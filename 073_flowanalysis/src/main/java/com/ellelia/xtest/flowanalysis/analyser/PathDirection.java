/*
 * Lets path-building code run the same logic in either direction over a FlowPath. FORWARD treats
 * the path's first element as the first one added and moves via getNext. BACKWARD mirrors this,
 * starting from the last element and moving via getPrevious. Each direction keeps its own building
 * context on the path and updates a call stack in the opposite sense to the other. The concrete
 * initializer is abstract, while the two final overloads pick the starting element and a default
 * call stack before calling it.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.backward.BackwardPathBuildingContext;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardPathBuildingContext;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.UnknownForwardEHContext;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;

public abstract class PathDirection 
{
  public abstract IFlowPathIterator getIterator( FlowPath path );
  
  public abstract IFlowPathElementPointer getNextAdded( IFlowPathElementPointer pathElement );
  
  public abstract IFlowPathElementPointer getPreviousAdded( IFlowPathElementPointer pathElement );
  
  public abstract IFlowPathElementPointer getFirstAdded( FlowPath path );
  
  public abstract IFlowPathElementPointer getLastAdded( FlowPath path );
  
  public abstract PathBuildingContext getPathBuildingContext( FlowPath path );
  
  public abstract void updateCallStack( CallStack callStack, IPathElement currentElement );
  
  public abstract void initializePathBuildingContext( FlowPath path, IPathElement cfe, CallStack initialCallStack );
  
  /**
   * Uses a freshly constructed CallStack when the caller supplies none.
   */
  public final void initializePathBuildingContext( FlowPath path )
  {
    initializePathBuildingContext( path, new CallStack() );
  }
  
  public final void initializePathBuildingContext( FlowPath path, CallStack initialCallStack )
  {
    // The start element depends on direction: the path's first element for FORWARD, its last for
    // BACKWARD.
    IPathElement cfe = getFirstAdded( path ).getPathElement();
    initializePathBuildingContext( path, cfe, initialCallStack );
  }
  
  public static final PathDirection FORWARD = new PathDirection(){
    
    @Override public IFlowPathIterator getIterator( FlowPath path ){ return path.iterator(); };
    
    @Override public IFlowPathElementPointer getFirstAdded( FlowPath path ){ return path.getFirstElementPointer(); }
    
    @Override public IFlowPathElementPointer getLastAdded( FlowPath path ){ return path.getLastElementPointer(); }
    
    @Override public IFlowPathElementPointer getNextAdded( IFlowPathElementPointer pathElement ){ return pathElement.getNext(); }
    
    @Override public IFlowPathElementPointer getPreviousAdded( IFlowPathElementPointer pathElement ){ return pathElement.getPrevious(); }
    
    @Override
    public void updateCallStack( CallStack callStack, IPathElement currentElement )
    {
      // Moving forward, entering a method adds a frame and exiting removes one. For example, enter
      // A, enter B, exit B makes two add calls and then one popElement call. Other element types
      // leave the stack untouched.
      if( currentElement instanceof MethodEntering ) {
        callStack.add( (MethodEntering)currentElement );
      } else if ( currentElement instanceof MethodExit ) {
        callStack.popElement();
      }
    }

    @Override
    public void initializePathBuildingContext( FlowPath path, IPathElement cfe,
                                               CallStack initialCallStack )
    {
      // Forward contexts start with UnknownForwardEHContext.INSTANCE, while BACKWARD starts with
      // FlowPathContext.INSTANCE instead.
      path.initialize( new ForwardPathBuildingContext( cfe, initialCallStack, UnknownForwardEHContext.INSTANCE ));
    }
    
    @Override
    public PathBuildingContext getPathBuildingContext( FlowPath path )
    {
      return path.getForwardContext();
    }
    
  };
  
  public static final PathDirection BACKWARD = new PathDirection(){
    
    @Override public IFlowPathIterator getIterator( FlowPath path ){ return path.backwardIterator(); }
    
    @Override public IFlowPathElementPointer getFirstAdded( FlowPath path ){ return path.getLastElementPointer(); }
    
    @Override public IFlowPathElementPointer getLastAdded( FlowPath path ){ return path.getFirstElementPointer(); }
    
    @Override public IFlowPathElementPointer getNextAdded( IFlowPathElementPointer pathElement ){ return pathElement.getPrevious(); }
    
    @Override public IFlowPathElementPointer getPreviousAdded( IFlowPathElementPointer pathElement ){ return pathElement.getNext(); }
    
    @Override
    public void updateCallStack( CallStack callStack, IPathElement currentElement )
    {
      // Mirror of FORWARD: walking backward, an exit is met before its matching entry, so the exit
      // adds a frame and the entry removes it.
      if( currentElement instanceof MethodEntering ) {
        callStack.popElement();
      } else if ( currentElement instanceof MethodExit ) {
        callStack.add( (MethodExit)currentElement );
      }
    }

    @Override
    public void initializePathBuildingContext( FlowPath path, IPathElement cfe,
                                               CallStack initialCallStack )
    {
      path.initialize( new BackwardPathBuildingContext( cfe, initialCallStack, FlowPathContext.INSTANCE ) );
    }
    
    @Override
    public PathBuildingContext getPathBuildingContext( FlowPath path )
    {
      return path.getBackwardContext();
    }
    
  };
}

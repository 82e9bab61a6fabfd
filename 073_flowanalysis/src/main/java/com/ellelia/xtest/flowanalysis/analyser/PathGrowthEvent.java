/*
 * Describes one growth step of a FlowPath: the path, whether it grew forward or backward, and
 * whether it exited to an unknown call point, which is false unless given. Its helpers turn
 * "previously added" and "last added" into concrete next or previous links according to that
 * direction. Listeners can therefore walk back from the newest element without branching on
 * direction themselves.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;

public final class PathGrowthEvent
{
  private final FlowPath _path;
  private final Type _type;
  private final boolean _exitedToUnknownCallPoint;
  
  // PUBLIC //////////////////////////////////////////////////////////////////
  
  public PathGrowthEvent( FlowPath path, Type type, boolean bExitedToUnknownCallPoint )
  {
    _path = path;
    _type = type;
    _exitedToUnknownCallPoint = bExitedToUnknownCallPoint;
  }
  
  public PathGrowthEvent( FlowPath path, Type type )
  {
    this( path, type, false );
  }
  
  public FlowPath getPath()
  {
    return _path;
  }
  
  public IFlowPathElementPointer getPreviousAddedElement( IFlowPathElementPointer element )
  {
    // Any type other than FORWARD is handled as backward. The private Type constructor keeps
    // FORWARD and BACKWARD as the only instances declared here.
    if( _type == Type.FORWARD ) {
      return element.getPrevious();
    } else {
      return element.getNext();
    }
  }
  
  public IFlowPathIterator getIteratorToPreviouslyAddedElements( IFlowPathElementPointer element )
  {
    if( _type == Type.FORWARD ) {
      return element.backwardIterator();
    } else {
      return element.iterator();
    }
  }
  
  public Type getGrowthType()
  {
    return _type;
  }

  public IFlowPathElementPointer getLastAdded()
  {
    if( _type == Type.FORWARD ) {
      return _path.getLastElementPointer();
    } else {
      return _path.getFirstElementPointer();
    }
  }
  
  public boolean exitedToUnknownCallPoint()
  {
    return _exitedToUnknownCallPoint;
  }
  
  public static abstract class Type
  {
    public static final Type FORWARD = new Type(){
      @Override
      public String toString()
      {
        return "FORWARD";
      }

      // Push and pop are the reverse of PathDirection.FORWARD.updateCallStack. This fits walking
      // from the newest element toward older ones, as getIteratorToPreviouslyAddedElements does:
      // going back, an exit is met before its entry.
      @Override
      public boolean isStackPush( IPathElement element )
      {
        return element instanceof MethodExit;
      }

      @Override
      public boolean isStackPop( IPathElement element )
      {
        return element instanceof MethodEntering;
      }

      @Override
      public CallStack getCallStack( FlowPath path )
      {
        return path.getForwardContext().getCallStack();
      }
    };
    
    public static final Type BACKWARD = new Type(){
      @Override
      public String toString()
      {
        return "BACKWARD";
      }

      @Override
      public boolean isStackPop( IPathElement element )
      {
        return element instanceof MethodExit;
      }

      @Override
      public boolean isStackPush( IPathElement element )
      {
        return element instanceof MethodEntering;
      }

      @Override
      public CallStack getCallStack( FlowPath path )
      {
        return path.getBackwardContext().getCallStack();
      }
    };
    
    /**
     * Private, so no code outside PathGrowthEvent can add further types.
     */
    private Type(){}
    
    public abstract boolean isStackPush( IPathElement element );
    public abstract boolean isStackPop( IPathElement element );
    public abstract CallStack getCallStack( FlowPath path );
  }
}

package com.ellelia.xtest.testassist.api.flow;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.testassist.api.flow.grouping.INodesGroup;
import com.ellelia.xtest.testassist.api.flow.info.ClassInfo;
import com.ellelia.xtest.testassist.api.flow.info.ExceptionInfo;
import com.ellelia.xtest.testassist.api.flow.info.IArgValue;
import com.ellelia.xtest.testassist.api.flow.info.LocationInfo;
import com.ellelia.xtest.testassist.api.flow.info.MethodInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Description of a single call of a method or constructor collected from flow of an executed test
 * consisting of representation analogous to abstract composite tree structure.
 */
public abstract class MethodCall extends FlowTreeNode {

  protected final long _classId;
  protected final long _methodId;
  protected final int _line;
  /** Tree representation of sub-node calls and actions performed by this call. */
  protected final List<FlowTreeNode> _children = new ArrayList<FlowTreeNode>();
  /** Identification code of call instance, or negative integer if the method is static. */
  protected long _instanceId = -1L;
  /** Identification code of an exception occurred during call, or negative integer in case
   * of normal method return. */
  protected long _exceptionId = -1;
  /**
   * Value returned by an actual call, <code>null</code> if there is no return value or
   * exception was thrown during an actual call.
   */
  protected Object _result = null;
  /** Arguments being actually passed into a method during an actual call. */
  protected IArgValue[] _args = null;
  /** Type of the method call. */
  protected CallType _callType = CallType.Test;
  /** Cached call location. */
  private LocationInfo _callLocation = null;

  /**
   * Creates initialized node.
   */
  protected MethodCall( long id, long classId, long methodId, int line, FlowTreeNode parent, FlowTreeInputData inputData ) {
    super( id, parent, inputData );
    _classId = classId;
    _methodId = methodId;
    _line = line;
  }

  /**
   * Returns the actual class of the object on which the method is executed.
   *
   * @return Actual class for executed method.
   */
  public ClassInfo getActualClassInfo() {
    return _inputData.getClassInfo( _classId );
  }

  /**
   * Returns method being actually executed.
   * @return Method being actually executed.
   */
  public MethodInfo getMethodInfo() {
    return _inputData.getMethodInfo( _methodId );
  }

  /**
   * Returns information for an exception that occurred during this method call.
   * @return Information for an exception that occurred during this method call or
   * <code>null</code> if there is no exception for this method call.
   */
  public ExceptionInfo getExceptionInfo() {
    // Only negative ids mean no exception, following the negative-only rule in the field comment.
    if( _exceptionId < 0 ) {
      return null;
    }
    return _inputData.getExceptionInfo( _exceptionId );
  }

  /**
   * Returns a parent call for this method call.
   * @return Parent node or <code>null</code> if this node has no enclosing method call.
   */
  public MethodCall getParentCall() {
    FlowTreeNode candidate = _parent;
    while( candidate != null ) {
      // Group nodes are skipped so grouping does not hide the real calling method.
      if( candidate instanceof FlowTreeGroupNode ) {
        candidate = candidate.getParent();
      } else if( candidate instanceof MethodCall ) {
        return (MethodCall)candidate;
      } else {
        // Any other node type, such as a test or thread, ends the search, so top level calls have
        // no parent call.
        break;
      }
    }
    return null;
  }

  /**
   * Returns all sub calls for this method call.
   * @return Sub calls or empty array if there is no such. Array elements are
   * objects of class {@link MethodCall}.
   */
  public MethodCall[] getSubCalls() {
    List<MethodCall> subCalls = new ArrayList<MethodCall>( _children.size() );
    for( FlowTreeNode child : _children ) {
      if( child instanceof MethodCall ) {
        subCalls.add( (MethodCall)child );
      } else if( child instanceof FlowTreeGroupNode ) {
        // Members of group nodes are flattened in place, so grouping does not hide sub calls.
        subCalls.addAll( Arrays.asList( ((FlowTreeGroupNode)child).getSubCalls() ) );
      }
    }
    return subCalls.toArray( new MethodCall[0] );
  }

  /**
   * Returns tree structure of both sub calls and events that occurred between
   * a start and end of this method, but not including the call to this method itself.
   * @return Children of this method call. Array elements are objects of class
   * {@link FlowTreeNode}. Even there are no such it is never null.
   */
  public FlowTreeNode[] getChildren() {
    return _children.toArray( new FlowTreeNode[0] );
  }

  /**
   * Implements a method from a parent class.
   * Returns location of an identified as source of this call.
   */
  @Override
  public LocationInfo getLocation() {
    return _inputData.getMethodLocation( _methodId );
  }

  /**
   * Calculates the location of identified executed method at executed test run for this call.
   * <p>
   * The location isn't a method of recorded method, but the place of executed recorded method from
   * a parent recorded method.
   * </p>
   * @return Location of identified executed method at location from where this call was performed.
   * Note that this location may point the same file as {@link #getLocation()}, but line may be different.
   * <code>null</code> returned if a line of the call isn't known, there is no parent call
   * or there is no file corresponding to the calling method.
   * @see #getLocation()
   */
  public LocationInfo getCallLocation() {
    if( _callLocation == null ) {
      // A null result is not cached, so an unresolved location is computed again on each call.
      _callLocation = initCallLocation();
    }
    return _callLocation;
  }

  /**
   * Returns <code>true</code> if a source line, in which the method is called, is known.
   * @return Flag informing that a source line, in which the method is called, is known.
   * @see #getCallLine()
   */
  public boolean hasCallLine() {
    return _line >= 0 ? true: false;
  }

  /**
   * Returns source line in the calling method from where this method is called.
   * @return Source line in which this method is called.
   * If a source line isn't known then returned value is negative.
   * @see #hasCallLine()
   */
  public int getCallLine() {
    return _line;
  }

  /**
   * Returns type of this method call.
   * @return Type of this method call.
   */
  public CallType getCallType() {
    return _callType;
  }

  /**
   * Checks if this call is top level, that means if it is independent call without any parent call.
   */
  public boolean isTopCall() {
    // Equivalent to getParentCall() == null, since instanceof is false for null.
    return !( getParentCall() instanceof MethodCall );
  }

  /**
   * Checks if this call is done to a constructor.
   */
  abstract public boolean isConstructor();

  /**
   * Checks if this call is done to a static initializer.
   */
  abstract public boolean isStaticInitializer();

  /**
   * Returns an id of catched exception or negative number if this call hadn't finished with exception.
   * @return An id of catched exception, negative if no exception was thrown.
   */
  public long getExceptionId() {
    return _exceptionId;
  }

  /**
   * Returns the id of an associated instance.
   * @return The instance id associated to this call.
   */
  public long getInstanceId() {
    return _instanceId;
  }

  /**
   * Returns return value of this method call or <code>null</code> if this call doesn't return a value.
   * In case of void methods <code>null</code> is returned.
   */
  public Object getResult() {
    return _result;
  }

  /**
   * Return <code>true</code> if max depth or number of calls has been reached during the recording.
   */
  public abstract boolean limitsReached();

  /**
   * Returns array of arguments passed to method being executed.
   * Empty array is returned if this method has no arguments.
   */
  public IArgValue[] getArguments() {
    // A shared empty array stands in for missing arguments, so callers never get null.
    return _args != null ? _args : NO_ARGS;
  }

  /**
   * Changes tree representation of this call. All children nodes matching to the given group are replaced by
   * a new single node representing the original group.
   * @param group Group of nodes to be arranged.
   */
  public void applyGrouping( INodesGroup<MethodCall> group ) {
    // Find where to insert nodes
    MethodCall[] nodes = group.getGroupedNodes();
    // The group must hold at least one node, otherwise this throws ArrayIndexOutOfBoundsException.
    long callId = nodes[0].getId();
    int index = -1;
    for( int i = 0; i < _children.size(); i++ ) {
      FlowTreeNode child = _children.get( i );
      // Only the first node's id is matched; the following nodes are assumed to be the group
      // members in order.
      if( (child instanceof MethodCall) && child.getId() == callId ) {
        index = i;
        break;
      }
    }
    // The change is made only when the whole run fits in the list; otherwise the tree stays
    // unchanged.
    if( index >= 0 && index + nodes.length <= _children.size() ) {
      // Replace nodes at insertion index
      FlowTreeGroupNode<MethodCall> groupNode = new FlowTreeGroupNode<MethodCall>( group, this );
      // subList is a view, so clear() below removes these nodes from _children itself.
      List<FlowTreeNode> nodesSubList = _children.subList( index, index + nodes.length );
      for( FlowTreeNode node : nodesSubList ) {
        // Members are re-parented before removal so their parent calls still resolve through the
        // group node.
        node.setParent( groupNode );
      }
      nodesSubList.clear();
      // For a delete group the members are dropped and no group node is inserted in their place.
      if( !group.isDelete() ) {
        _children.add( index, groupNode );
      }
    }
  }

  private LocationInfo initCallLocation() {
    if( !hasCallLine() ) {
      return null;
    }
    FlowTreeNode parent = getParentCall();
    if( parent == null ) {
      return null;
    }
    // The cast always holds, since getParentCall() only returns MethodCall; a missing caller
    // method info throws NullPointerException.
    MethodInfo callerMethodInfo = ((MethodCall)parent).getMethodInfo();
    ClassInfo callerClassInfo = _inputData.getClassInfo( callerMethodInfo.getClassId() );
    if( callerClassInfo == null ) {
      return null;
    }
    IFile file = callerClassInfo.getFile();
    if( file == null ) {
      return null;
    }
    // _line is a line in the caller's source, so the file comes from the caller's class, not this
    // method's class.
    ISourceRange sourceRange = new SourceRange( _line );
    return new LocationInfo( file, sourceRange );
  }

  /**
   * Enumeration that represents type of a method call.
   */
  public enum CallType {
    BeforeClass, Before, Test, After, AfterClass, OtherThread
  }

  private static final IArgValue[] NO_ARGS = new IArgValue[0];
}

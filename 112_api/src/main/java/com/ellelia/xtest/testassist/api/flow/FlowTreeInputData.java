package com.ellelia.xtest.testassist.api.flow;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.testassist.api.TestAssistInputData;
import com.ellelia.xtest.testassist.api.flow.info.ClassInfo;
import com.ellelia.xtest.testassist.api.flow.info.CoverageInfo;
import com.ellelia.xtest.testassist.api.flow.info.ExceptionInfo;
import com.ellelia.xtest.testassist.api.flow.info.IInputDataInfoDisplay;
import com.ellelia.xtest.testassist.api.flow.info.InstanceInfo;
import com.ellelia.xtest.testassist.api.flow.info.LocationInfo;
import com.ellelia.xtest.testassist.api.flow.info.MethodInfo;
import com.ellelia.xtest.testassist.api.objectstate.ObjectStateRootNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An input data passed to Test Assist library during flow tree processing.
 * <p>
 * It contains all information required by the library for building the flow tree
 * nodes. It is responsibility of third-party public interface implementation to
 * collect this information and pass it. This particular model distinguishes two
 * categories of input data:
 * <ul>
 *   <li>
 *   Executed test structure for organization of flow tree nodes.
 *   </li>
 *   <li>
 *   Database of collected data being comprised of set of infos on collected
 *   classes, exceptions, methods, and call instances.
 *   </li>
 * </ul>
 */
public abstract class FlowTreeInputData extends TestAssistInputData {

  /**
   * Attached executed tests organized by suites.
   */
  protected Suite[] _suites = new Suite[0];

  private final Map<Long, ClassInfo> _classes = new HashMap<Long, ClassInfo>();
  /**
   * Maps a class name to its id; a second class with the same name replaces the earlier mapping.
   */
  private final Map<String, Long> _classesByName = new HashMap<String, Long>();
  private final Map<Long, MethodInfo> _methods = new HashMap<Long, MethodInfo>();
  private final Map<Long, InstanceInfo> _instances = new HashMap<Long, InstanceInfo>();
  private final Map<Long, ExceptionInfo> _exceptions = new HashMap<Long, ExceptionInfo>();
  private final Map<Long, CoverageInfo> _coverage = new HashMap<Long, CoverageInfo>();
  private final List<ObjectStateRootNode> _objectStateTrees = new ArrayList<ObjectStateRootNode>();

  /**
   * Returns interface implementation for formatting collected data into
   * a readable form suitable for user interface.
   */
  public abstract IInputDataInfoDisplay getInfoDisplay();
  
  /**
   * Returns <code>true</code> if there is any execution data loaded.
   */
  public boolean hasData() {
    for( Suite suite : getSuites() ) {
      if( suite.hasData() ) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns all suites attached to this input data ordered according to
   * being defined in tested application.
   */
  public Suite[] getSuites() {
    return _suites;
  }

  /**
   * Returns all top level suites attached to this input data ordered according
   * to being defined in tested application.
   * <p>
   * A <i>top level suite</i> is the one defined directly in tested application
   * scope without enclosing suite.
   * </p>
   */
  public Suite[] getTopLevelSuites() {
    List<Suite> list = new ArrayList<Suite>();
    for( Suite suite : _suites ) {
      if( suite.getParent() == null ) {
        list.add( suite );
      }
    }
    // Keeps the order of _suites, so top level suites appear in definition order.
    return list.toArray( new Suite[list.size()] );
  }

  /**
   * Returns information on a class identified by given full qualified type name of an object.
   * @param sQName Full qualified type name of an object that can be actual type of instance
   * in the executed program.
   * @return Information on a class identified by given full qualified type name of an object or
   * <code>null</code> if there is no such information in the set of collected data.
   */
  public ClassInfo getClassInfo( String sQName ) {
    // A two-step lookup: name to id, then id to info. A name whose id has no info gives null.
    Long classId = _classesByName.get( sQName );
    if( classId == null ) {
      return null;
    }
    return _classes.get( classId );
  }
  
  /**
   * Returns information on a class identified by given unique object identifier.
   * @param classId Unique object identifier that can be actual type of instance
   * in the executed program.
   * @return Information on a class identified by given unique object identifier or
   * <code>null</code> if there is no such information in the set of collected data.
   */
  public ClassInfo getClassInfo( long classId ) {
    // The long is boxed to Long for the map lookup, so keys must be stored as Long too.
    return _classes.get( classId );
  }

  /**
   * Returns information on a method identified by given unique object identifier.
   * @param methodId Unique object identifier of an executed method being a
   * result of type information lookup.
   * @return Information on a method identified by given unique object identifier or
   * <code>null</code> if there is no such information in the set of collected data.
   */
  public MethodInfo getMethodInfo( long methodId ) {
    return _methods.get( methodId );
  }

  /**
   * Returns information on a call instance with given unique object identifier.
   * @param instanceId A unique object identifier of a running object in the
   * executed program.
   * @return Information on a call instance with given unique object identifier
   * or <code>null</code> if there is no such information in the set of collected data.
   */
  public InstanceInfo getInstanceInfo( long instanceId ) {
    return _instances.get( instanceId );
  }

  /**
   * Returns information on a call instances with matched type name of an object.
   * @param sNamePattern A pattern representation of a target type's name.
   * @return A list of call instances of matched type name
   */
  @SuppressWarnings( "boxing" )
  public List<InstanceInfo> getInstanceInfoMatchedType( String sNamePattern ) {
    Iterator<Map.Entry<Long, InstanceInfo>> it = _instances.entrySet().iterator();
    List<InstanceInfo> matchedInstances = new ArrayList<InstanceInfo>();
    while( it.hasNext() ) {
      Map.Entry<Long, InstanceInfo> entry = it.next();
      InstanceInfo instance = entry.getValue();
      // Throws NullPointerException if an instance has a null type.
      String sType = instance.getType();
      // Plain substring match, not a regex or wildcard: the pattern "List" matches
      // "java.util.ArrayList".
      if( sType.contains( sNamePattern ) ) {
        matchedInstances.add( instance );
      }
    }
    // HashMap iteration, so the order of the results is not defined.
    return matchedInstances;
  }

  /**
   * Returns information on a catched exception with given unique object identifier.
   * @param exceptionId A unique object identifier of a catched exception.
   */
  public ExceptionInfo getExceptionInfo( long exceptionId ) {
    return _exceptions.get( exceptionId );
  }

  /**
   * Returns location information on a class with given unique object identifier.
   * @param classId Unique object identifier of a class executed
   * in the program.
   * @return Location information on a class with given unique object identifier
   * or <code>null</code> if there is no such information in the set of collected data
   * or location information cannot be resolved.
   */
  public LocationInfo getClassLocation( long classId ) {
    IFile classFile = getClassFile( classId );
    if( classFile == null ) {
      return null;
    }
    return new LocationInfo( classFile );
  }
  
  /**
   * Returns location information on a method with given unique object identifier.
   * @param methodId Unique object identifier of a method executed in the program.
   * @return Location information on a method with given unique object identifier
   * or <code>null</code> if there is no such information in the set of collected data
   * or location information cannot be resolved.
   */
  public LocationInfo getMethodLocation( long methodId ) {
    MethodInfo methodInfo = _methods.get( methodId );
    if( methodInfo == null ) {
      return null;
    }
    IFile classFile = getClassFile( methodInfo.getClassId() );
    if( classFile == null ) {
      return null;
    }
    int iLine = methodInfo.getLine();
    // A negative line means the line is unknown, so the location covers the whole file.
    if( iLine < 0 ) {
      return new LocationInfo( classFile );
    }
    ISourceRange sourceRange = new SourceRange( iLine );
    return new LocationInfo( classFile, sourceRange );
  }

  /**
   * Returns all collected object state tree nodes.
   */
  public List<ObjectStateRootNode> getObjectStateTrees() {
    // Returns the live internal list, not a copy; changes made through it affect this object.
    return _objectStateTrees;
  }

  /**
   * Returns all collected exceptions.
   * @return Unmodifiable collection containing all registered exceptions.
   */
  public Collection<ExceptionInfo> getExceptions() {
    return Collections.unmodifiableCollection( _exceptions.values() );
  }

  /**
   * Returns all collected object states for a given method call.
   */
  public List<ObjectStateRootNode> getObjectStateTrees( MethodCall methodCall ) {
    List<ObjectStateRootNode> result = new ArrayList<ObjectStateRootNode>();
    for( ObjectStateRootNode state : _objectStateTrees ) {
      // Ids are compared as primitive longs, so each tree is matched by value to the call's node
      // id.
      if( state.getCallId() == methodCall.getId() ) {
        result.add( state );
      }
    }
    return result;
  }
  
  /**
   * Returns the set consisting of all classes having coverage information.
   * @return The set of classes having coverage information.
   */
  public Set<Long> getCoveredClassIds() {
    // A live key view; it changes as coverage is added, and removing from it removes entries.
    return _coverage.keySet();
  }
  
  /**
   * Returns coverage information for a given class identifier or
   * <code>null</code> if there is no information for such class.
   */
  public CoverageInfo getCoverageInfo( long classId ) {
    return _coverage.get( classId );
  }
  
  /**
   * Updates exception registry with given exception.
   */
  protected void add( ExceptionInfo exceptionInfo ) {
    _exceptions.put( exceptionInfo.getId(), exceptionInfo );
  }

  /**
   * Updates instance registry with given instance.
   */
  protected void add( InstanceInfo instanceInfo ) {
    _instances.put( instanceInfo.getId(), instanceInfo );
  }

  /**
   * Updates method registry with given method.
   */
  protected void add( MethodInfo methodInfo ) {
    _methods.put( methodInfo.getId(), methodInfo );
  }

  /**
   * Updates class registry with given class.
   */
  protected void add( ClassInfo classInfo ) {
    _classes.put( classInfo.getId(), classInfo );
    // Both maps must be updated together so getClassInfo(String) and getClassInfo(long) stay
    // consistent.
    _classesByName.put( classInfo.getName(), classInfo.getId() );
  }

  /**
   * Adds new state trees for collected object information. 
   */
  protected void add( List<ObjectStateRootNode> objectStateTrees ) {
    _objectStateTrees.addAll( objectStateTrees );
  }

  /**
   * Updates coverage registry with given class coverage information.
   * @param coverageInfo Class coverage information.
   */
  protected void add( CoverageInfo coverageInfo ) {
    // A later coverage entry for the same class replaces the earlier one.
    _coverage.put( Long.valueOf( coverageInfo.getClassId() ), coverageInfo );
  }
  
  /**
   * Returns the source file where the class had been defined.
   */
  private IFile getClassFile( long classId ) {
    ClassInfo clazz = _classes.get( classId );
    if( clazz == null ) {
      return null;
    }
    return clazz.getFile();
  }
}

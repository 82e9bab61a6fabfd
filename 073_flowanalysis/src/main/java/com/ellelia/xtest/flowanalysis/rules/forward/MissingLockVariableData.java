package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Usages of one shared variable (a global or a field of the object a thread runs on) found by the
 * missing lock rule: for every set of locks held at a usage, the usages made with exactly that set.
 * Two data objects are equal when they describe the same variable.
 */
public class MissingLockVariableData implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Lock whose object could not be identified; a variable used under it is not reported.
   */
  public static final ILValueString FAKE = new ILValueString( null, "?" ); //$NON-NLS-1$

  private final ILValue _variable;
  private final FlowPath _presentation;
  private final List<UsagesData> _usagesData = new ArrayList<UsagesData>();

  /**
   * @param variable the shared variable
   * @param path path on which the variable was used; its elements are kept for presenting the
   *          usage
   */
  public MissingLockVariableData( ILValue variable, FlowPath path ) {
    _variable = variable;
    // The elements are copied into a new path, so appending to the caller's path later does not
    // change the presentation. A null or empty path gives a null presentation.
    _presentation = copyElements( path );
  }

  public MissingLockVariableData( ILValue variable ) {
    this( variable, null );
  }

  public ILValue getVariable() {
    return _variable;
  }

  public FlowPath getPresentation() {
    return _presentation;
  }

  public List<UsagesData> getUsagesData() {
    return _usagesData;
  }

  /**
   * Records a usage of the variable at the element with the given locks held.
   */
  public void usedInCriticalSection( Collection<ILValueString> lockingObjects, IPathElement element ) {
    UsagesData usage = new UsagesData( lockingObjects, element );
    // indexOf relies on UsagesData equality, which compares lock sets. A usage under a lock set
    // already recorded joins it and raises its count by one.
    int index = _usagesData.indexOf( usage );
    if( index < 0 ) {
      _usagesData.add( usage );
    } else {
      _usagesData.get( index ).addPathElements( usage );
      _usagesData.get( index ).addUsages( usage.getUsages() );
    }
  }

  /**
   * Adds the usages of the other data (of the same variable).
   */
  public void merge( MissingLockVariableData other ) {
    for( UsagesData otherUsage : other._usagesData ) {
      int index = _usagesData.indexOf( otherUsage );
      if( index < 0 ) {
        // A fresh copy belongs to this data, so getVariableData answers this data and not the
        // other. With no element its count starts at 0, and the other's count is then added.
        UsagesData copy = new UsagesData( otherUsage.getLockingObjects(), null );
        copy.addPathElements( otherUsage );
        copy.addUsages( otherUsage.getUsages() );
        _usagesData.add( copy );
      } else {
        _usagesData.get( index ).addPathElements( otherUsage );
        _usagesData.get( index ).addUsages( otherUsage.getUsages() );
      }
    }
  }

  /**
   * @return the variable at the root of the access: <code>g</code> for <code>g.f[i]</code>
   */
  public static ILValue getTopMostVariable( ILValue value ) {
    // For g.f[i] the loop goes from g.f[i] to g.f to g. A dereference without a pointer is
    // returned as the root.
    ILValue current = value;
    while( true ) {
      if( current instanceof FieldAccess ) {
        current = ((FieldAccess)current).getParent();
      } else if( current instanceof ArrayElementAccess ) {
        current = ((ArrayElementAccess)current).getArray();
      } else if( current instanceof PointerDeref ) {
        ILValue pointer = ((PointerDeref)current).getPointer();
        if( pointer == null ) {
          return current;
        }
        current = pointer;
      } else {
        return current;
      }
    }
  }

  @Override
  public boolean equals( Object obj ) {
    return obj instanceof MissingLockVariableData && _variable != null
           && _variable.equals( ((MissingLockVariableData)obj)._variable );
  }

  @Override
  public int hashCode() {
    return _variable == null ? 0 : _variable.hashCode();
  }

  @Override
  public String toString() {
    return _variable + " " + _usagesData; //$NON-NLS-1$
  }

  private static FlowPath copyElements( FlowPath path ) {
    if( path == null || path.getSize() == 0 ) {
      return null;
    }
    FlowPath copy = null;
    for( IPathElement element : path ) {
      if( copy == null ) {
        copy = new FlowPath( element );
      } else {
        copy.appendLast( element );
      }
    }
    return copy;
  }

  /**
   * A lock: the locking object and its presentation. Locks are compared by their presentation, so
   * the same lock is recognized in different methods.
   */
  public static final class ILValueString implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The locking object is not serialized and is null afterwards. Equality uses only the
     * presentation, so it still works after serialization.
     */
    private final transient ILValue _value;
    private final String _sPresentation;

    public ILValueString( ILValue value, String sPresentation ) {
      _value = value;
      _sPresentation = sPresentation;
    }

    public ILValue getValue() {
      return _value;
    }

    public String getPresentation() {
      return _sPresentation;
    }

    @Override
    public boolean equals( Object obj ) {
      // String.valueOf makes two null presentations equal.
      return obj instanceof ILValueString && String.valueOf( _sPresentation )
        .equals( String.valueOf( ((ILValueString)obj)._sPresentation ) );
    }

    @Override
    public int hashCode() {
      return String.valueOf( _sPresentation ).hashCode();
    }

    @Override
    public String toString() {
      return _sPresentation;
    }
  }

  /**
   * Usages of the variable made with one set of locks held: their number and their elements.
   * Usages are equal when their lock sets are.
   */
  public class UsagesData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<ILValueString> _lockingObjects;
    private final List<IPathElement> _pathElements = new ArrayList<IPathElement>();
    private int _usages;

    /**
     * @param element element of the usage, or <code>null</code> for a lock set with no usage yet
     */
    public UsagesData( Collection<ILValueString> lockingObjects, IPathElement element ) {
      // Copying into a set drops duplicate locks. Set equality ignores order, so the same locks
      // listed in any order form one usages entry. Null means no lock held.
      _lockingObjects = lockingObjects == null ? new LinkedHashSet<ILValueString>()
                                               : new LinkedHashSet<ILValueString>( lockingObjects );
      if( element != null ) {
        _pathElements.add( element );
        _usages = 1;
      }
    }

    public Collection<ILValueString> getLockingObjects() {
      return Collections.unmodifiableSet( _lockingObjects );
    }

    public Collection<ILValueString> getLockingObject() {
      return getLockingObjects();
    }

    public int getUsages() {
      return _usages;
    }

    public void addUsages( int usages ) {
      _usages += usages;
    }

    /**
     * Adds the elements of the other usages not present yet.
     */
    public void addPathElements( UsagesData other ) {
      for( IPathElement element : other._pathElements ) {
        // Elements are compared by equals, so an element already listed is not added twice.
        if( !_pathElements.contains( element ) ) {
          _pathElements.add( element );
        }
      }
    }

    public List<IPathElement> getAllPathElements() {
      return Collections.unmodifiableList( _pathElements );
    }

    /**
     * UsagesData is an inner class: each instance is tied to the data that created it, and
     * serializing it also serializes that data.
     */
    public MissingLockVariableData getVariableData() {
      return MissingLockVariableData.this;
    }

    @Override
    public boolean equals( Object obj ) {
      return obj instanceof UsagesData && _lockingObjects.equals( ((UsagesData)obj)._lockingObjects );
    }

    @Override
    public int hashCode() {
      return _lockingObjects.hashCode();
    }

    @Override
    public String toString() {
      return _lockingObjects + " x" + _usages; //$NON-NLS-1$
    }
  }

  /**
   * Orders usages from the most frequent; among equally frequent ones, those holding more locks
   * come first.
   */
  public static class UsagesDataComparator implements Comparator<UsagesData>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare( UsagesData first, UsagesData second ) {
      // The second is compared with the first to get descending order: 5 usages come before 3, and
      // on a tie 2 locks come before 1.
      int result = Integer.compare( second.getUsages(), first.getUsages() );
      if( result == 0 ) {
        result = Integer.compare( second.getLockingObjects().size(), first.getLockingObjects().size() );
      }
      return result;
    }
  }
}

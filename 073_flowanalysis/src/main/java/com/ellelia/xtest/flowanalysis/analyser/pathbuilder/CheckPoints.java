/*
 * Tracks a path's progress through an ordered list of required path elements using a single cursor
 * that only moves forward. Each element added to a path is offered to visitNextPathElement, which
 * advances the cursor when it matches the next check point. The path has passed them all once
 * hasNext turns false. Equality, hashing and cloning cover both the list and the cursor, so copies
 * advance independently.
 */
package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.cfg.dumper.CfeDumper;
import com.ellelia.xtest.flowanalysis.cfg.dumper.LocalizedTmpVarDumper;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelReferenceMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class CheckPoints implements Cloneable {

  private ArrayList<IPathElement> _checkPointList;
  private int _nextCheckPointIndex = 0; // index of next check point or list size when none remain

  public CheckPoints( Collection<IPathElement> checkPointList ) {
    _checkPointList = new ArrayList<>( checkPointList );
    _nextCheckPointIndex = 0;
  }

  public CheckPoints( CheckPoints checkPointsList ) {
    _checkPointList = new ArrayList<>( checkPointsList._checkPointList );
    _nextCheckPointIndex = checkPointsList._nextCheckPointIndex;
  }

  /**
   * Returns the most recently matched check point, or null while none has been matched.
   */
  public IPathElement current() {
    if( _nextCheckPointIndex == 0 ) {
      return null;
    }
    return _checkPointList.get( _nextCheckPointIndex - 1 );
  }

  /**
   * Has no bound check; callers test hasNext first.
   */
  public void moveNext() {
    ++_nextCheckPointIndex;
  }

  /**
   * Needs hasNext to be true; on an exhausted list ArrayList.get throws.
   */
  public IPathElement next() {
    return _checkPointList.get( _nextCheckPointIndex );
  }

  public boolean hasNext() {
    return _nextCheckPointIndex < _checkPointList.size();
  }

  public void visitNextPathElement( IPathElement toBeAdded ) {
    if( !hasNext() ) {
      return;
    }
    if( compareWithNext( toBeAdded ) ) {
      moveNext();
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    return prime * _nextCheckPointIndex + _checkPointList.hashCode();
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj == null || obj.getClass() != CheckPoints.class ) {
      return false;
    }
    CheckPoints other = (CheckPoints)obj;
    return this._nextCheckPointIndex == other._nextCheckPointIndex &&
      this._checkPointList.equals( other._checkPointList );
  }

  @Override
  public CheckPoints clone() {
    try {
      CheckPoints copy = (CheckPoints)super.clone();
      // The list is copied so that adding to the clone leaves this one unchanged; the elements
      // themselves are shared.
      copy._checkPointList = new ArrayList<>( _checkPointList );
      return copy;
    } catch( CloneNotSupportedException e ) {
      throw new ParasoftRuntimeException( e ); // not possible
    }
  }

  @Override
  public String toString() {
    return dump(new CfeDumper(new LocalizedTmpVarDumper()));
  }

  /**
   * True when exactly one check point remains, for example cursor 2 in a three-element list.
   */
  public boolean isNextTheLast() {
    return _checkPointList.size() - _nextCheckPointIndex == 1;
  }

  public String dump( CfeDumper cfeDumper ) {
    return cfeDumper.dumpCollection(_checkPointList);
  }

  /**
   * Calculates the call stack size of the already visited check points, taking into account
   * that some calls may have been already completed (with exit of the method).
   * @return call stack size taking into account completed calls
   */
  public int getCheckPointsStackSize() {
    int callStackSize = 0;
    // Example: matched [entering A, entering B, exit, x] gives 1, 2, 1, 1. An exit at count zero
    // is ignored, so the count never goes negative.
    for( int i = 0; i < _nextCheckPointIndex; i++ ) { // up to current is considered
      IPathElement pe = _checkPointList.get( i );
      if( pe instanceof MethodEntering ) {
        ++callStackSize;
      } else if( pe instanceof MethodExit && callStackSize > 0 ) {
        --callStackSize;
      }
    }
    return callStackSize;
  }

  public void add( IPathElement pe ) {
    _checkPointList.add( pe );
  }

  /**
   * Read-only view backed by the live list, so later add calls show through it.
   */
  public List<IPathElement> getList() {
    return Collections.unmodifiableList( _checkPointList );
  }

  /**
   * Method call elements match on method call plus target method; any other pair falls back to
   * equals.
   */
  private boolean compareWithNext( IPathElement toBeAdded ) {
    IPathElement nextCheckPoint = next();
    if( nextCheckPoint instanceof MethodCallPathElement && toBeAdded instanceof MethodCallPathElement ) {
      MethodCallPathElement nextCheckPointCall = (MethodCallPathElement)nextCheckPoint;
      MethodCallPathElement toBeAddedCall = (MethodCallPathElement)toBeAdded;
      IMethodCall nextCheckPointMethodCall = nextCheckPointCall.getMethodCall();
      boolean sameMethodCalls = nextCheckPointMethodCall.equals( toBeAddedCall.getMethodCall() );
      IModelMethod toBeAddedTarget = toBeAddedCall.getTargetMethod();
      // This stricter rule applies only to the final check point, and only when the candidate's
      // target is not a reference method.
      if( isNextTheLast() && !(toBeAddedTarget instanceof IModelReferenceMethod) ) {
        // the last check point is matched by call and element class when its target is the called method
        IModelMethod nextCheckPointTarget = nextCheckPointCall.getTargetMethod();
        IModelMethod nextCheckPointMethodCallTarget = nextCheckPointMethodCall.getTargetMethod();
        // If the check point's target is the one its own call names, any element of the same class
        // with the same call matches; otherwise the whole element must be equal.
        if( UObject.equals( nextCheckPointTarget, nextCheckPointMethodCallTarget ) ) {
          return sameMethodCalls && nextCheckPointCall.getClass() == toBeAddedCall.getClass();
        } else {
          return toBeAdded.equals( nextCheckPoint );
        }
      }
      IModelMethod nextCheckPointTarget = nextCheckPointCall.getTargetMethod();
      return sameMethodCalls && UObject.equals( nextCheckPointTarget, toBeAddedTarget );
    }
    return toBeAdded.equals( nextCheckPoint );
  }

}

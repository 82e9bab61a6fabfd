package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

/**
 * A cursor into a FlowPath that can be moved both ways. Element numbers count from 0 at either
 * end, so for a path of 5 elements the element at position 1 has 3 as its number from the end.
 */
public interface IFlowPathElementPointer extends Iterable<IPathElement> {

  /**
   * The method should return control flow element at position of this object.
   * 
   * @return control flow element at position of this object.
   */
  IPathElement getPathElement();

  /**
   * The method should return previous FlowPathElementPointer.
   * 
   * @return object of IFlowPathElementPointer representing previous path element.
   */
  IFlowPathElementPointer getPrevious();

  /**
   * The method should determine, whether there is previous FlowPathElementPointer.
   * 
   * @return true if is previous FlowPathElementPointer.
   */
  boolean hasPrevious();

  /**
   * The method should return next FlowPathElementPointer.
   * 
   * @return object of IFlowPathElementPointer representing next path element.
   */
  IFlowPathElementPointer getNext();

  /**
   * The method should determine, whether there is next FlowPathElementPointer.
   * 
   * @return true if is next FlowPathElementPointer.
   */
  boolean hasNext();

  /**
   * The method should return the element number (counting from 0) of this path element.
   * 
   * @return value of path elements number
   */
  int getElementNumber();

  /**
   * The method should return the element number (counting from 0) of this path element counting from end with
   * reverse ordering.
   * 
   * @return value of path elements number in backward order
   */
  int getElementNumberFromEnd();

  /**
   * Get iterator about elements which comes after element referenced by this object including this element or
   * empty iterator if this is last element.
   * 
   * @return iterator about elements which comes after element referenced by this object including this element
   *         or empty iterator if this is last element.
   */
  public IFlowPathIterator iterator();

  /**
   * Get iterator about elements which comes before element referenced by this object including this element or
   * empty iterator if this is first element.
   * 
   * @return iterator about elements which comes before element referenced by this object including this element
   *         or empty iterator if this is first element.
   */
  public IFlowPathIterator backwardIterator();

  /**
   * @return collection of path elements in reverse order iterator. Does not include current element.
   */
  public Iterable<IPathElement> backward();

  /**
   * Get flow path to which actual Element Pointer belongs to
   * 
   * @return flow path
   */
  public FlowPath getFlowPath();

}

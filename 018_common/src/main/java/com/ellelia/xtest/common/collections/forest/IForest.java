package com.ellelia.xtest.common.collections.forest;

import java.util.Set;

/**
 * Represents a general forest.  Elements of the forest are any nonnull, Objects.
 * <p><b>Note:</b> for convenience the forest root is not considered to be at some level: IForest and IModifiableForest methods that 
 * include a depth parameter always result in the same behavior whether invoked on the forest root or the forest that results from 
 * calling IForest.subForest(Object[]) with the same depth parameter.
 */
public interface IForest
{
  /**
   * Returns this forest's depth.
   * @return this forest's depth
   */
  public int getDepth();

  /**
   * Returns whether this forest is empty.
   * @return true, if this forest is empty
   */
  public boolean isEmpty();

  /**
   * Returns whether the path of elements is a member of this sparse forest.
   * @return true, if the path of elements is a member of this sparse forest
   */
  public boolean contains(Object[] path);

  /**
   * Returns whether this forest contains the given element at depth 1.
   * @param element1 at depth 1
   * @return true, if this forest contains the given element at depth 1
   */
  public boolean contains(Object element1);

  /**
   * Returns whether this forest contains the given 2-element path.
   * @param element1 at depth 1
   * @param element2 at depth 2
   * @return true, if this forest contains the given 2-element path
   */
  public boolean contains(Object element1, Object element2);

  /**
   * Returns the elements that are strictly at level 0 of the forest.
   * @return the elements that are strictly at level 0 of the forest
   */
  public Set get();

  /**
   * Returns the elements that are at level <i>prefixPath.length</i> of the forest and are children of the path of <i>prefixPath</i>.  Same as {@link #getAll(int, Object[]) getAll( prefixPath.length, prefixPath )}.
   * @param prefixPath component elements for the path of children returned
   * @return the elements that are at level <i>prefixPath.length</i> of the forest and are children of the path of <i>prefixPath</i>
   */
  public Set get(Object[] prefixPath);

  /**
   * Returns the elements that are strictly at level 1 of the forest.
   * @param element at level 0
   * @return the elements that are strictly at level 1 of the forest
   */
  public Set get(Object element);

  /**
   * Returns the elements that are strictly at level <i>depth</i> of the forest.
   * @param depth &gt;=0 level
   * @return the elements that are strictly at level <i>depth</i> of the forest
   */
  public Set getAll(int depth);

  /**
   * Returns the elements that are strictly at level <i>depth</i> of the forest and are children of the path of <i>prefixPath</i>.
   * @param depth &gt;=0 level
   * @param prefixPath component elements for the path of children returned
   * @return the elements that are strictly at level <i>depth</i> of the forest and are children of the path of <i>prefixPath</i>
   */
  public Set getAll(int depth, Object[] prefixPath);

  /**
   * Returns the elements that are strictly at level <i>depth</i> of the forest and are children of the path of 1 element.
   * @param depth &gt;=0 level
   * @param parentElement element at level 0
   * @return the elements that are strictly at level <i>depth</i> of the forest and are children of the path of 1 element
   */
  public Set getAll(int depth, Object parentElement);

  /**
   * Returns the sub-forest that contains the given prefix of elements.  If a relative root for the
   * forest is needed, note that prefixPath.length + getDepth() equals the original forest's depth.
   * @param prefixPath the elements prefix
   * @return the sub-forest that contains the given prefix of elements
   */
  public IForest subForest(Object[] prefixPath);

}

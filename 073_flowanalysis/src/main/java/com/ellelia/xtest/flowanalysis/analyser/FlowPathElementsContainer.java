package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;

/**
 * Container for flow paths. 
 * Path consists of elements added by addFirst() and addLast() methods.
 * Order of elements corresponds to path sequence. 
 */
public class FlowPathElementsContainer 
{
  /** 
   * Class-indexer to use instead of an <code>FlowPathElement</code>. Indexer 
   * does not allow developer to control container's content - it allows only to
   * read and move through the path. The container is passed to each movement,
   * so the indexer itself holds no reference to it. 
   */
  public static final class Indexer {
    /**
     * Global index of the element, the same numbering as the container's; it goes negative for
     * HEAD elements and may step one past either end of the path.
     */
    private int _index;
    /**
     * Chunk index relative to the container, so the array slot is this value plus the container's
     * _pathChunksOffset.
     */
    private int _currentPathChunk;
    private IPathChunk _chunk;
    
    /* The first and last element fields are redundant with the _chunk field and are an optimization of Indexer's movement:
     * they save dereferencing _chunk on every step. */
    private FlowPathElement _element;
    private FlowPathElement _firstElementOfCurrentChunk;
    private FlowPathElement _lastElementOfCurrentChunk;
    
    /**
     * Creates Indexer pointing at specified position of the path.
     */
    public Indexer(int globalIndex, FlowPathElementsContainer container) {
      _index = globalIndex;
      Pair<Integer, Integer> positionInChunks = container.getElementPositionInPathChunks(_index);
      _currentPathChunk = positionInChunks.getFirst();
      updateCurrentChunk(container.getPathChunk(_currentPathChunk));
      _element = _chunk != null? _chunk.get(positionInChunks.getSecond()) : null;
    }

    /**
     * Creates Indexer from an already resolved position. 
     */ 
    private Indexer(int globalIndex, int pathChunk, IPathChunk chunk, FlowPathElement element) {
      _index = globalIndex;
      _currentPathChunk = pathChunk;
      updateCurrentChunk(chunk);
      _element = element;
    }
    
    /**
     * Returns another Indexer object initialized to same position as self. 
     */
    public Indexer getCopy() {
      return new Indexer(_index, _currentPathChunk, _chunk, _element);
    }
    
    /**
     * Returns another Indexer object pointing at the position one element
     * after self position. 
     */
    public Indexer createNext(FlowPathElementsContainer container) {
      Indexer result = this.getCopy();
      result.moveForward(container);
      return result;
    }

    /**
     * Returns another Indexer object pointing at the position one element
     * before self position. 
     */
    public Indexer createPrevious(FlowPathElementsContainer container) {
      Indexer result = this.getCopy();
      result.moveBackward(container);
      return result;
    }
    
    /**
     * Returns current Indexer's path global index.
     */
    public int index(){
      return _index;
    }
    
    /**
     * Returns true if there is element before current position (self points at
     * any except first element of the path). 
     */
    public final boolean hasPrevious(FlowPathElementsContainer container) {
      return _index > container.getFirstElementIndex();
    }
    
    /**
     * Returns true if there is element after current position (self points at
     * any except last element of the path). 
     */
    public final boolean hasNext(FlowPathElementsContainer container) {
      return _index < container.getNextAfterLastElementIndex() - 1;
    }
    
    /**
     * Move Indexer one element ahead. 
     */
    public final void moveForward(FlowPathElementsContainer container) {
      // Steps inside a chunk follow the linked nodes; only the chunk's last node switches to the
      // next chunk, which keeps a shared chunk's links into other paths from being followed.
      if (_lastElementOfCurrentChunk != _element) {
        _element = _element.next();
      }
      else {
        _currentPathChunk++;
        if (_currentPathChunk <= container._lastNonEmptyChunk) {
          _chunk = container._pathChunks[_currentPathChunk + container._pathChunksOffset]; 
          _firstElementOfCurrentChunk = _chunk.getFirst();
          _lastElementOfCurrentChunk = _chunk.getLast();
          _element = _firstElementOfCurrentChunk;
        } 
        else if (_currentPathChunk == container._lastNonEmptyChunk + 1) {
          _chunk = null;
          _firstElementOfCurrentChunk = null;
          _lastElementOfCurrentChunk = null;
          _element = null;
        }
        else {
          throw new IllegalStateException("Trying to move forward from the place outside of the path which does not allow such movement.");
        }
      }
      _index++;
    }
    
    /**
     * Move Indexer one element back. 
     */
    public final void moveBackward(FlowPathElementsContainer container) {
      // Mirror of moveForward: only the chunk's first node switches to the previous chunk, so a
      // shared chunk is never walked past its start.
      if (_firstElementOfCurrentChunk != _element) {
        _element = _element.previous();
      }
      else {
        _currentPathChunk--;
        if (_currentPathChunk >= container._firstNonEmptyChunk) {
          _chunk = container._pathChunks[_currentPathChunk + container._pathChunksOffset];
          _firstElementOfCurrentChunk = _chunk.getFirst();
          _lastElementOfCurrentChunk = _chunk.getLast();
          _element = _lastElementOfCurrentChunk;
        }
        else if (_currentPathChunk == container._firstNonEmptyChunk - 1) {
          _chunk = null;
          _firstElementOfCurrentChunk = null;
          _lastElementOfCurrentChunk = null;
          _element = null;
        }
        else {
          throw new IllegalStateException("Trying to move backward from the place outside of the path which does not allow such movement.");
        }        
      }        
      _index--;
    }
        
    /**
     * Returns path element (<code>IPathElement</code>) to which indexer points.
     * The indexer has to be inside the path. 
     */
    public final IPathElement getReferenced() {
      // Throws NullPointerException when isInsideThePath() is false.
      return _element.getElement();
    }
    
    /**
     * Returns true if there is path element pointed by indexer. 
     */
    public final boolean isInsideThePath() {
      return _element != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object other) {
      if (other == null || other.getClass() != this.getClass()) {
        return false;
      }
      // Identity of the list node, not the global index, decides equality, so indexers on
      // different paths sharing a chunk can compare equal.
      return ((Indexer)other)._element == _element;      
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
      return _element == null? 0: _element.hashCode();
    }
    
    private void updateCurrentChunk(IPathChunk chunk) {
      // An empty or null chunk is treated as no chunk, so an indexer never keeps first and last
      // nodes of an empty chunk.
      if (chunk == null || chunk.size() <= 0) {
        _chunk = null;
        _firstElementOfCurrentChunk = null;
        _lastElementOfCurrentChunk = null;
      } else {
        _chunk = chunk;
        _firstElementOfCurrentChunk = chunk.getFirst();
        _lastElementOfCurrentChunk = chunk.getLast();
      }
    }
  }

  /** The path content. */  
  private int _pathChunksOffset;
  /**
   * Slot 0 is always HEAD, then the non-empty middle chunks, then TAIL when present, then the
   * appended chunks.
   */
  private IPathChunk[] _pathChunks;
  /**
   * Chunk indices are relative: slot = chunk index + _pathChunksOffset. HEAD is at
   * -_pathChunksOffset, so with a middle path the middle's own chunk numbers stay valid here.
   */
  private int _firstNonEmptyChunk;
  private int _lastNonEmptyChunk;

  /** 
   * The number of elements stored in the path (its size). It differs from the
   * index of the element after the last of the path, as the elements added 
   * to the head of the path get negative indices. 
   */
  private int _size;

  private int _firstElementIndex;
  private int _nextAfterLastElementIndex;
  /**
   * Global index of each slot's first element, filled in slot order;
   * getElementPositionInPathChunks searches it.
   */
  private int[] _pathChunksFirstIndices;
  private final IPathChunk _headElements;
  private final FlowPathElementsContainer _middleElements;
  private final IPathChunk _tailElements;
  private int _middleSize;
  private boolean _additionalChunksAppended;
  
  /**
   * Creates New empty path. 
   */
  public FlowPathElementsContainer() {
    this(null);
  }
  
  /**
   * Creates new path which shares the elements of the given middle path.
   */
  public FlowPathElementsContainer(FlowPathElementsContainer middleElements) {
    _pathChunksOffset = 0;
    _additionalChunksAppended = false;
    /* Elements added before the middle part go to the HEAD, elements added after it go to the TAIL. */ 
    _headElements = new SimplePathChunk();
    _middleElements = middleElements;
    _tailElements = new SimplePathChunk();

    refreshCaches(null, null);
  }

  /**
   * Adds element to the beginning of this path.
   */
  public void addFirst(IPathElement element) {
    _headElements.addFirst(element);
    // Only slot 0's start moves; the other slots keep their indices because HEAD grows toward
    // negative numbers.
    _pathChunksFirstIndices[0]--;
    _firstElementIndex--;
    // HEAD is now non-empty, so it becomes the first non-empty chunk.
    _firstNonEmptyChunk = -_pathChunksOffset;   
    if (_size == 0) {
      // On a path that was empty, HEAD is also the last non-empty chunk.
      _lastNonEmptyChunk = -_pathChunksOffset;
    }
    _size++;
  }

  /**
   * Adds element to the end of this path.
   */
  public void addLast(IPathElement element) {
    if(_additionalChunksAppended) {
      throw new IllegalStateException("There are some elements appended to this path.");
    }
    _tailElements.addLast(element);
    _nextAfterLastElementIndex++;
    // TAIL is the last slot, as no additional path is appended at this point.
    _lastNonEmptyChunk = _pathChunks.length - 1 - _pathChunksOffset;   
    _size++;
  }

  /** 
   * Returns the first element of the path. 
   */
  public IPathElement getFirst() {
    return _pathChunks[_firstNonEmptyChunk + _pathChunksOffset].getFirst().getElement();
  }

  /** 
   * Returns the last element of the path. 
   */
  public IPathElement getLast() {
    return _pathChunks[_lastNonEmptyChunk + _pathChunksOffset].getLast().getElement();
  }

  /**
   * Returns element on the specified position in the path.
   */
  public IPathElement get(int index) {
    Pair<Integer, Integer> positionInChunks = getElementPositionInPathChunks(index);
    // An index outside the path gives a chunk just outside the non-empty range and a position of
    // -1, which fails in the array or in get().
    int chunkInternalIndex = positionInChunks.getFirst() + _pathChunksOffset;
    return _pathChunks[chunkInternalIndex].get(positionInChunks.getSecond()).getElement();
  }
  
  /** 
   * Returns the number of elements in the path.
   */
  public int size() { return _size; }

  /** 
   * Returns the index of the first element of the path.<br>
   * 
   * Elements added to the HEAD part of the path get negative indices: if the HEAD part
   * has 4 elements, they have indices -4, -3, -2 and -1 relative to the first index of the
   * middle part. 
   */
  public int getFirstElementIndex(){ return _firstElementIndex; }
  
  /** Returns the index following the last element of the path. See getFirstElementIndex(). */
  public int getNextAfterLastElementIndex(){ return _nextAfterLastElementIndex; }
  
  /**
   * Returns indexer positioned at the first element of the path.
   */
  public Indexer getFirstElementIndexer() {
    IPathChunk chunk = getPathChunk(_firstNonEmptyChunk);
    // Throws NullPointerException on an empty path, as no non-empty chunk exists.
    return new Indexer(_firstElementIndex, _firstNonEmptyChunk, chunk, chunk.getFirst());
  }

  /**
   * Returns indexer positioned at the last element of the path.
   */
  public Indexer getLastElementIndexer() {
    IPathChunk chunk = getPathChunk(_lastNonEmptyChunk);
    return new Indexer(_nextAfterLastElementIndex - 1, _lastNonEmptyChunk, chunk, chunk.getLast());
  }

  public Indexer createIndexer(int index) {
    return new Indexer(index, this);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object other) {
    if (other == null || this.getClass() != other.getClass()) {
      return false;
    }
    FlowPathElementsContainer otherContainer = (FlowPathElementsContainer)other;
    int otherSize = otherContainer.size();
    int size = this.size();
    if (otherSize != size) {
      return false;
    }
    else {
      Indexer firstIndexer = this.getFirstElementIndexer();
      Indexer secondIndexer = otherContainer.getFirstElementIndexer();
      // Sizes are equal, so both indexers leave the path on the same step.
      while(firstIndexer.isInsideThePath()) {
        if (!firstIndexer.getReferenced().equals(secondIndexer.getReferenced())) {
          return false;
        }
        firstIndexer.moveForward(this);
        secondIndexer.moveForward(otherContainer);
      }
      return true;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    int result = 17;
    Indexer indexer = this.getFirstElementIndexer();
    // Stops on the last element without adding it, so the last element never affects the hash; an
    // empty path throws NullPointerException.
    while (indexer.hasNext(this)) {
      result = 37 * result + indexer.getReferenced().hashCode();
      indexer.moveForward(this);
    }
    return result;
  }
  
  /**
   * Returns all path elements separated by LINE_SEPARATOR.
   */
  @Override
  public String toString() {
    Indexer indexer = this.getFirstElementIndexer();
    StringBuilder result = new StringBuilder();
    while (indexer.isInsideThePath()) {
      IPathElement referenced = indexer.getReferenced();
      result.append(referenced.toString()).append(IStringConstants.LINE_SEPARATOR);
      indexer.moveForward(this);
    }
    return result.toString();
  }

  /**
   * Appends to this path the elements of the source container, starting from the given position.
   * Only one additional path can be appended at a time.
   * 
   * @param sourceContainer
   * @param startingElementIndexer starting position on the source container. 
   */
  public void appendAdditionalPath(FlowPathElementsContainer sourceContainer, Indexer startingElementIndexer) {
    if(_additionalChunksAppended) {
      throw new IllegalStateException("There already are some elements appended to this path.");
    }
    // The chunk array is rebuilt from HEAD, the middle and TAIL, so only one appended path at a
    // time can fit.
    refreshCaches(sourceContainer, startingElementIndexer);
    _additionalChunksAppended = true;
  }
  
  /**
   * Removes the elements appended by appendAdditionalPath().
   */
  public void dropAdditionalPath() {
    refreshCaches(null, null);
    _additionalChunksAppended = false;
  }

  private IPathChunk getPathChunk(int index) {
    // Gives null for an empty or out-of-range chunk, the state the Indexer treats as outside the
    // path.
    return index >= _firstNonEmptyChunk && index <= _lastNonEmptyChunk? _pathChunks[index + _pathChunksOffset]: null;
  }

  private Pair<Integer, Integer> getElementPositionInPathChunks(int elementIndex) {
    if (elementIndex < _pathChunksFirstIndices[0]) {
      // Before the path: the chunk before the first non-empty one, matching the outside state
      // moveBackward reaches.
      return new Pair<Integer, Integer>(_firstNonEmptyChunk - 1, -1);
    } else if (elementIndex - getFirstElementIndex() >= size()) {
      return new Pair<Integer, Integer>(_lastNonEmptyChunk + 1, -1);
    } else {
      int chunk = 0;
      int size = _pathChunksFirstIndices.length;
      // Linear scan for the last slot starting at or before the index; an empty slot shares its
      // start with the next one, so the scan passes over it.
      while (chunk < size - 1 && _pathChunksFirstIndices[chunk + 1] <= elementIndex){
        chunk++;
      }
      return new Pair<Integer, Integer>(chunk - _pathChunksOffset, elementIndex - _pathChunksFirstIndices[chunk]);
    }
  }

  private void refreshCaches(FlowPathElementsContainer additionalContainer, Indexer startingElementIndexer) {
    int additionalChunksCount = 0;
    if(additionalContainer != null) {
      // Chunks from the indexer's chunk up to the source's last non-empty chunk, counted with the
      // source's own relative numbering.
      additionalChunksCount = additionalContainer._lastNonEmptyChunk - startingElementIndexer._currentPathChunk + 1;
    }
    int middleChunkCount = _middleElements != null && _middleElements.size() > 0? _middleElements._lastNonEmptyChunk - _middleElements._firstNonEmptyChunk + 1: 0;
    int totalChunksCount = 1 + middleChunkCount + additionalChunksCount;
    // With appended chunks an empty TAIL is left out, so the appended chunks follow the middle
    // directly.
    boolean shouldAddTail = additionalChunksCount == 0 || _tailElements.size() > 0;
    if(shouldAddTail) {
      totalChunksCount++;
    }
    _pathChunks = new IPathChunk[totalChunksCount];
    _pathChunks[0] = _headElements;
    int currentlyVacatedIndex = 1;
    if(middleChunkCount > 0) {
      // An empty middle HEAD is skipped, so only its non-empty chunks are shared; its last chunk
      // may still be an empty TAIL.
      int startingIndexInMiddle = _middleElements._headElements.size() > 0? 0: 1;
      System.arraycopy(_middleElements._pathChunks, startingIndexInMiddle, _pathChunks, 1, middleChunkCount);  
      currentlyVacatedIndex += middleChunkCount;
    }
    if(shouldAddTail) {
      _pathChunks[currentlyVacatedIndex] = _tailElements;
      currentlyVacatedIndex ++;
    }
    int additionalSize = 0;
    if(additionalChunksCount > 0) {
      FlowPathElement startingElement = startingElementIndexer._element;
      // Starting mid-chunk: the tail of that chunk is wrapped in a PathChunkRange rather than
      // shared whole.
      if (startingElement != startingElementIndexer._firstElementOfCurrentChunk) {
        IPathChunk pathChunk = additionalContainer.getPathChunk(startingElementIndexer._currentPathChunk);
        if (pathChunk != null) {
          _pathChunks[currentlyVacatedIndex] = new PathChunkRange(pathChunk, startingElement);
          additionalSize += _pathChunks[currentlyVacatedIndex].size();
          currentlyVacatedIndex++;
          additionalChunksCount--;
        }
      }
      if(additionalChunksCount > 0) {
        // Array slot of the first whole chunk still to copy; its size is the span from that slot's
        // first index to the source's end.
        int startingArrayPosition = additionalContainer._lastNonEmptyChunk + additionalContainer._pathChunksOffset - additionalChunksCount + 1;
        additionalSize += additionalContainer.getNextAfterLastElementIndex() -  additionalContainer._pathChunksFirstIndices[startingArrayPosition];
        System.arraycopy(additionalContainer._pathChunks, startingArrayPosition, _pathChunks, currentlyVacatedIndex, additionalChunksCount);  
      }
    }
    // Offset that keeps the middle's first non-empty chunk at relative index 1 and HEAD at its
    // relative index.
    _pathChunksOffset = _middleElements == null? 1: 1 - _middleElements._firstNonEmptyChunk;
   
    if (_middleElements == null) {
      _middleSize = 0;
      _firstElementIndex = -_headElements.size();
      _nextAfterLastElementIndex = _tailElements.size() + additionalSize;
    } else {
      _middleSize = _middleElements.size();
      // Indices stay continuous with the middle path, e.g. HEAD of 2 and middle starting at -3
      // gives a first index of -5.
      _firstElementIndex = -_headElements.size() + _middleElements.getFirstElementIndex();
      _nextAfterLastElementIndex = _tailElements.size() + _middleElements.getNextAfterLastElementIndex() + additionalSize;
    }
    _size = _headElements.size() + _middleSize + _tailElements.size() + additionalSize;

    _pathChunksFirstIndices = new int[_pathChunks.length];
    int _previousIndex = _firstElementIndex;
    int _previousSize = 0;
    for(int i = 0; i < _pathChunksFirstIndices.length; i++){
      // Each slot starts where the previous ended, e.g. starting at -2 with sizes 2, 3, 0 gives
      // -2, 0, 3.
      int index = _previousIndex + _previousSize;
      _previousIndex = index;
      _pathChunksFirstIndices[i] = index;
      _previousSize = _pathChunks[i].size(); 
    }

    if (_size > 0 && _pathChunks.length > 0)  {
      // Only the end slots are checked, as inner chunks copied from a middle path are non-empty.
      _firstNonEmptyChunk = _pathChunks[0].size() != 0? -_pathChunksOffset: 1 - _pathChunksOffset;
      int chunkIndex = _pathChunks.length - 1;
      _lastNonEmptyChunk = _pathChunks[chunkIndex].size() != 0? chunkIndex - _pathChunksOffset: chunkIndex - 1 - _pathChunksOffset;
    } else  {
      // On an empty path both bounds are 0, so a chunk lookup finds the chunk at relative index 0
      // and yields no element.
      _firstNonEmptyChunk = 0;
      _lastNonEmptyChunk = 0;
    }
  }
  
  /**
   * <code>IPathChunk</code> is a part of a path represented as list of elements. 
   * <code>FlowPathElementsContainer</code> consists of two or more 
   * <code>IPathChunks</code>, which are shared between paths instead of
   * copying their elements. 
   */
  public interface IPathChunk {
    int size();
    FlowPathElement get(int index);
    FlowPathElement getFirst();
    FlowPathElement getLast();
    void addFirst(IPathElement element);
    void addLast(IPathElement element);
    boolean hasNext(FlowPathElement currentElement);
    boolean hasPrevious(FlowPathElement currentElement);
  }

  /**
   * Node of a doubly linked list of path elements: each {@link FlowPathElement} object
   * has references to its neighbors and the path element itself {@link #_element}. 
   */
  private static class FlowPathElement {
    private FlowPathElement _previous;
    private FlowPathElement _next;
    private final IPathElement _element;
    
    /**
     * Creates new object of <code>FlowPathElement</code> linked between the given
     * previous and next objects (either of them may be null). 
     */
    public FlowPathElement(IPathElement element, FlowPathElement previous, FlowPathElement next) {
      _element = element;
      _previous = previous;
      if (_previous != null) {
        // Linking rewrites the neighbours' pointers, so adding to a chunk also changes the nodes
        // any sharing path sees.
        _previous._next = this;
      }
      _next = next;
      if (_next != null) {
        _next._previous = this;
      }
    }
    
    public final IPathElement getElement() {
      return _element;
    }
    
    public final FlowPathElement next() {
      return _next;
    }
    
    public final FlowPathElement previous() {
      return _previous;
    }
  }
  
  /*
   * Abstract class used to store part (chunk) of the path as described by list of
   * path elements. 
   */
  private static abstract class PathChunk implements IPathChunk {
    protected FlowPathElement _first = null;
    protected FlowPathElement _last = null;
    protected int _size = 0;

    @Override
    public final int size() {
      return _size;
    }
    
    @Override
    public final FlowPathElement getFirst() {
      return _first;
    }
    
    @Override
    public final FlowPathElement getLast() {
      return _last;
    }
    
    @Override
    public final boolean hasNext(FlowPathElement element) {
      return element != _last;
    }
    
    @Override
    public final boolean hasPrevious(FlowPathElement element) {
      return element != _first;
    }
    
    /**
     * Returns element with specified position in the chunk. It is time consuming
     * as it navigates element by element from the first one.
     */
    @Override
    public FlowPathElement get(int index) {
      // Walks from the first node, O(index).
      if(index < _size && index >= 0) {
        FlowPathElement result = _first;
        for(int i = 0; i < index; i++) {
          result = result.next();
        }
        return result;
      } 
      else {
        throw new IndexOutOfBoundsException("Index is " + index + ", should be between 0 and " + (_size - 1));   
      }
    }
  }
  
  private static final class SimplePathChunk extends PathChunk {
    private SimplePathChunk() {
      super();
    }
    
    @Override
    public void addFirst(IPathElement element) {
      if(_first == null) {
        createOneElementPath(element);
      } else {
        // Hands _size and the empty case to createOneElementPath.
        _first = new FlowPathElement(element, null, _first);
        _size++;
      }
    }
    
    @Override
    public void addLast(IPathElement element) {
      if(_last == null) {
        createOneElementPath(element);
      } else {
        _last = new FlowPathElement(element, _last, null);
        _size++;
      }
    }
    
    private void createOneElementPath(IPathElement element) {
      _first = new FlowPathElement(element, null, null);
      _last = _first;
      _size = 1;
    }
  }

  /**
   * Unmodifiable chunk covering the given chunk from the given element to its end. 
   */
  private static class PathChunkRange extends PathChunk {
    public PathChunkRange(IPathChunk chunk, FlowPathElement firstElement) {
      super();
      _first = firstElement;
      _last = chunk.getLast();
      FlowPathElement temp = chunk.getFirst();
      int offset = 0;
      // Counts the nodes before firstElement; firstElement has to belong to the chunk, otherwise
      // the loop runs off the end and fails on null.
      while(temp != _first) {
        temp = temp.next();
        offset++;
      }
      _size = chunk.size() - offset;
    }
    
    @Override
    public void addFirst(IPathElement element) {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public void addLast(IPathElement element) {
      throw new UnsupportedOperationException();
    }
  }
}

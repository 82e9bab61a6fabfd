/*
 * Represents one execution path as an ordered container of path elements, with optional forward
 * and backward building contexts, a rule state, and symbolic simulation data. Paths grow at either
 * end through addFirst, addLast and the append methods. The add methods swap in a new building
 * context but carry over the check points or the depth indicator of the old one. Pointers and
 * iterators are inner classes that hold a container indexer and resolve positions through the
 * owning path's live container, so they follow later growth at the front. Cloning deep-copies
 * state and simulation context through one shared identity map. Dump and cut helpers derive text
 * or shorter paths from an existing path.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CheckPoints;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.backward.BackwardPathBuildingContext;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardEHContext;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward.ForwardPathBuildingContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.cfg.dumper.CfeDumper;
import com.ellelia.xtest.flowanalysis.cfg.dumper.LocalizedTmpVarDumper;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.id.IIdentifiable;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.rules.State;
import com.ellelia.xtest.language.api.UFlags;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An execution path in the code.
 */
public final class FlowPath implements IIdentifiable, Cloneable, Iterable<IPathElement> {
   
   private ForwardPathBuildingContext     _forwardContext            = null;
   private BackwardPathBuildingContext    _backwardContext           = null;
   private IFlowPathElementPointer        _violationBeginningPointer = null;
   /**
    * Replaced by a container built from the source path in the cloning constructor, and filled by
    * the other constructors with their first element.
    */
   private FlowPathElementsContainer      _elements                  = new FlowPathElementsContainer(null);
   private State                          _state                     = null;
   private ISimulationContext             _simulationContext         = null;
   private PathSimulationState            _simulationState           = null;

   /**
    * Created lazily by backward() and reused afterwards. Each call to its iterator() still gives a
    * fresh iterator starting at the last element.
    */
   private Iterable<IPathElement>         _backwardIterable          = null;
   
   /**
    * Starts at 0 and is changed only through the increase and reset methods below. Cloning copies
    * it unchanged.
    */
   private int                            _distanceToTheOutermostMethodStart;
   
   /**
    * @param elementNumber number of the element starting from the a beginning of the path (the first element number is 0)
    * @return a pointer to the element with the given number
    */
   public IFlowPathElementPointer getElementPointer(int elementNumber) {
       // Container indexes are absolute and the first index can be nonzero, so the relative number
       // is shifted. Example: with first index 5, element number 2 maps to index 7.
       return new FlowPathElementPointer(elementNumber + _elements.getFirstElementIndex());
   }
   
   /**
    * @param elementNumber number of the element counting from the end of the path (the last element number is 0)
    * @return a pointer to the element with the given number
    */
   public IFlowPathElementPointer getElementPointerFromEnd(int elementNumber) {
       // Example: if the next-after-last index is 10, element number 0 maps to index 9, the last
       // element.
       return new FlowPathElementPointer(_elements.getNextAfterLastElementIndex() - 1 - elementNumber);
   }
   
   /**
    * @param elementNumber number of the element starting from the end of the path (the last element number is 0)
    * @return a path element with the given number or <code>null</code> if there is no such element
    */
   public IPathElement getPathElementFromEnd(int elementNumber) {
       // Unlike the pointer methods, this indexes the container by size, with no first-index
       // offset.
       return _elements.get(_elements.size() - 1 - elementNumber);
   }
   
   public IPathElement getFirstPathElement() {
      return _elements.getFirst();
   }

   public IPathElement getLastPathElement() {
      return _elements.getLast();
   }

   /**
    * @return a pointer that allows to browse the path from the beginning.
    */
   public IFlowPathElementPointer getFirstElementPointer() {
      return new FlowPathElementPointer(_elements.getFirstElementIndexer());
   }
   
   /**
    * @return a pointer that allows to browse the path from the end.
    */
   public IFlowPathElementPointer getLastElementPointer() {
      return new FlowPathElementPointer(_elements.getLastElementIndexer());
   }
   
   public IFlowPathIterator iterator() {
      // Each call starts a new forward iterator at the current first element.
      return new ForwardFlowPathIterator(_elements.getFirstElementIndexer());
   }
   
   /**
    * Allows to iterate through elements starting from the last one (forward in terms of points flow, not a direction of iteration).
    */
   public Iterable<IPathElement> backward() {
      if (_backwardIterable == null) {
         _backwardIterable = new Iterable<IPathElement>() {
            
            @Override
            public Iterator<IPathElement> iterator() {
               return backwardIterator();
            }
         };
      }

      return _backwardIterable;
   }

   public IFlowPathIterator backwardIterator() {
      return new BackwardFlowPathIterator(_elements.getLastElementIndexer());
   }

   /**
    * @return the context required to proceed to forward during the path building (<code>null</code> if the path was not initialized by the forward path builder)
    */
   public BackwardPathBuildingContext getBackwardContext() {
      return _backwardContext;
   }

   public ForwardPathBuildingContext getForwardContext() {
      return _forwardContext;
   }
   
   /**
    * @return a unique number for the path
    */
   public int getId () {
      // Folds element ids in path order with factor 31, so equal ids in a different order usually
      // give a different value. Example: ids 2 then 5 give 1*31+2=33, then 33*31+5=1028. An empty
      // path gives 1.
      int ret = 1;
      Iterator<IPathElement> iterator = iterator();
      while (iterator.hasNext()) {
          IPathElement element = iterator.next();
          ret = 31 * ret + element.getId();
      }
      return ret;
   }

   public PathSimulationState getSimulationState () {
      return _simulationState;
   }

   /**
    * @return a context of this path, required by a path simulator (<code>null</code> if there was no simulation)
    */
   public ISimulationContext getSimulationContext () {
      return _simulationContext;
   }
   
   /**
    * @return the number of elements on this path 
    */
   public int getSize() {
      return _elements.size();
   }
   
   public State getState() {
      return _state;
   }

   public void setViolationBeginningPointer (IFlowPathElementPointer violationBeginningPointer) {
      _violationBeginningPointer = violationBeginningPointer;
   }

   public IFlowPathElementPointer getViolationBeginningPointer() {
      return _violationBeginningPointer;
   }

   @Override
   public int hashCode() {
      // Starts from the element-based id, then mixes in whichever building contexts are present,
      // so paths with the same elements but different contexts tend to hash apart.
      int result  = getId();
      if (_forwardContext != null) {
         result = result * 31 + _forwardContext.hashCode();
      }
      if (_backwardContext != null) {
         result = result * 31 * _backwardContext.hashCode();
      }
      return result;
   }
   
   /**
    * Removes the context required for building the path during analysis to save some memory.
    */
   public void removePathBuildingContext() {
      // Afterwards addFirst, addLast and the context-update helpers can no longer be used, because
      // they dereference these contexts.
      _forwardContext  = null;
      _backwardContext = null;
   }

   public void setBackwardContext (BackwardPathBuildingContext backwardContext) {
      _backwardContext = backwardContext;
   }

   public void setSimulationState (PathSimulationState simulationState) {
      _simulationState = simulationState;
   }
   
   public void setSimulationContext (ISimulationContext context) {
      _simulationContext = context;
   }
   
   public void setState (State state) {
      _state = state;
   }
   
   /**
    * Diagnostic method.
    */
   public String toString(){
      try{
         // Any Throwable raised while dumping is turned into a short message, so printing a path
         // never throws.
         return dumpPath(this, new CfeDumper(new LocalizedTmpVarDumper()));
      }
      catch (Throwable t){
         return "FlowPath dump failed: " + t.getMessage();
      }
   }
   
   /**
    * Every public constructor reaches this one or the cloning constructor, so the violation
    * beginning pointer is never null. equals depends on that.
    */
   private FlowPath (IPathElement element, PathSimulationState simulationState) {
      _simulationState = simulationState;
      _elements.addLast(element);
      // The first element is the default start of a violation until a caller sets otherwise.
      setViolationBeginningPointer(new FlowPathElementPointer(_elements.getFirstElementIndexer()));
   }

   public FlowPath (FlowPath clonedPath, PathSimulationState simulationState) {
      // Uses the given simulation state as it is. Only the remaining members go through the deep
      // cloning below, with a fresh identity map.
      this(clonedPath, simulationState, new IdentityHashMap());
   }
   
   public FlowPath (IPathElement element) {
      this(element, new PathSimulationState());
   }
   
   public void addFirst (BackwardPathBuildingContext context) {
      // Needs an existing backward context, whose depth indicator is moved into the new one before
      // the element is prepended.
      updatePathBuildingContext(context);
      appendFirst(context.getElement());
   }

   /**
    * Adds the element to the path and updates the path building context
    * @param context context corresponding to the element to be added
    */
   public void addLast (ForwardPathBuildingContext context) {
      // Needs an existing forward context, whose check points are moved into the new one before
      // the element is appended.
      updatePathBuildingContext(context);
      appendLast(context.getElement());
   }
   
   public void addLast(IPathElement pathElement) {
      // The forward context's call stack is updated in place for the new element, then reused with
      // the old exception-handling context in a fresh forward context. This overload therefore
      // works only on a path that has a forward context.
      final CallStack callStack = getForwardContext().getCallStack();
      PathDirection.FORWARD.updateCallStack(callStack, pathElement);
      ForwardEHContext ehContext = getForwardContext().getEHContext();
      updatePathBuildingContext(new ForwardPathBuildingContext(pathElement, callStack, ehContext));
      appendLast(pathElement);
   }
   
   public FlowPath (IPathElement element, CallStack callStack, PathDirection pathDirection) {
      this(element);
      // The given call stack is used as it is. The direction sets up the building context for this
      // path.
      pathDirection.initializePathBuildingContext(this, element, callStack);
   }

   public FlowPath(final IPathElement startingElement, final PathDirection pathDirection) {
      this(startingElement);
      // Builds a fresh call stack and lets the direction account for the starting element before
      // the building context is set up.
      final CallStack callStack = new CallStack();
      pathDirection.updateCallStack(callStack, startingElement);
      pathDirection.initializePathBuildingContext(this, startingElement, callStack);
   }

   public FlowPath clone() {
      _PATH_CLONE_PROFILER.start();
      try {
         // The same identity map is used to copy the simulation state and the remaining members.
         // An object reached from both is then copied once and shared by the clone, just as it was
         // shared by the original.
         IdentityHashMap alreadyCopied = new IdentityHashMap();
         return new FlowPath(this, 
                             UDeepCloning.getClone(alreadyCopied, _simulationState),
                             alreadyCopied);
      }
      catch (CloneNotSupportedException e) {
         throw new ParasoftRuntimeException(e);
      }
      finally {
         _PATH_CLONE_PROFILER.stop();
      }
   }
   
   public FlowPath cloneForLockExtension(ISimulationListener unitsModuleSimulationListener) {
      // The listener is visible through the thread-local only on this thread and only while the
      // copy is made. The finally block clears it so later clones on the thread do not see it.
      SIMULATION_LISTENER_FOR_LOCK_EXTENSION_CLONE.set(unitsModuleSimulationListener);
      _PATH_CLONE2_PROFILER.start();
      try {
         IdentityHashMap alreadyCopied = new IdentityHashMap();
         return new FlowPath(this, 
                             UDeepCloning.getClone(alreadyCopied, _simulationState),
                             alreadyCopied);
      }
      catch (CloneNotSupportedException e) {
         throw new ParasoftRuntimeException(e);
      }
      finally {
         _PATH_CLONE2_PROFILER.stop();
         SIMULATION_LISTENER_FOR_LOCK_EXTENSION_CLONE.set(null);
      }
   }
   
   private FlowPath(
         FlowPath clonedPath, 
         PathSimulationState simulationState,
         IdentityHashMap alreadyCloned) {
        
        _simulationState = simulationState;
        
        try {
           // Both the clone and the source get containers built from the source's container, so
           // the source no longer keeps the one it had before cloning.
           if (clonedPath._elements.size() > 0) {
               _elements = new FlowPathElementsContainer(clonedPath._elements);
               clonedPath._elements = new FlowPathElementsContainer(clonedPath._elements);
           } else {
               _elements = new FlowPathElementsContainer();
           }
           // The violation start is carried over by its relative element number, so the new
           // pointer refers to this path's container and not the source's.
           setViolationBeginningPointer(getElementPointer(clonedPath._violationBeginningPointer.getElementNumber()));
           if (clonedPath._forwardContext != null) {
              _forwardContext    = clonedPath._forwardContext.clone();
           }
           if (clonedPath._backwardContext != null) {
              _backwardContext   = (BackwardPathBuildingContext)clonedPath._backwardContext.clone();
           }
           // Registering source to clone in the identity map lets the deep copies of state and
           // simulation context map any reference to the source path onto this clone.
           alreadyCloned.put(clonedPath, this);
           // A deep-cloneable state is copied through the shared map. Any other non-null state
           // uses its own clone(), and a null state stays null.
           if (clonedPath._state instanceof IDeepCloneable) {
              _state = (State)UDeepCloning.getClone(alreadyCloned,(IDeepCloneable)clonedPath._state);
           }
           else {
              if (clonedPath._state != null) {
                 _state = (State)clonedPath._state.clone();
              }
           }
           if (clonedPath._simulationContext != null) {
              // The simulation context is assumed to be deep-cloneable. A context that is not will
              // fail the cast.
              _simulationContext = 
                 (ISimulationContext)UDeepCloning.getClone(alreadyCloned, (IDeepCloneable)clonedPath._simulationContext);
           }
           
           _distanceToTheOutermostMethodStart = clonedPath._distanceToTheOutermostMethodStart;
        }
        catch (CloneNotSupportedException e) {
           throw new ParasoftRuntimeException(e);
        }
   }
   
   public boolean equals(Object obj) {
      if (obj == null){
         return false;
      }
      // Exact class comparison, so only plain FlowPath instances can be equal.
      if (obj.getClass() != FlowPath.class){
         return false;
      }
      
      FlowPath pathToCompare = (FlowPath) obj;
      
      // quick comparison
      if (pathToCompare.getSize() != getSize()){
         return false;
      }
      if (!_violationBeginningPointer.getPathElement().equals(pathToCompare._violationBeginningPointer.getPathElement())) {
         return false;
      }

      return _elements.equals(pathToCompare._elements) 
         && UObject.equals(_forwardContext, pathToCompare._forwardContext)
         && UObject.equals(_backwardContext, pathToCompare._backwardContext);
   }
   
   public class FlowPathElementPointer implements IFlowPathElementPointer {
      private volatile Iterable<IPathElement> _backward = null;
      private final FlowPathElementsContainer.Indexer _indexer;
      
      /**
       * @param elementIndex index of the element in the elements container of the path
       */
      public FlowPathElementPointer(int elementIndex) {
         // Wraps an absolute container index, as produced by getElementPointer, in an indexer of
         // the path's current container.
         this(_elements.createIndexer(elementIndex));
      }
      
      public FlowPathElementPointer(FlowPathElementsContainer.Indexer indexer) {
          _indexer = indexer;
      }

      public IPathElement getPathElement() {
         return _indexer.getReferenced();
      }
  
      public int getElementNumber() {
         // Converts the absolute index back to a number relative to the path's current first
         // element. The result therefore shifts if elements are later added at the front.
         return _indexer.index() - _elements.getFirstElementIndex();
      }

      public int getElementNumberFromEnd() {
         return _elements.getNextAfterLastElementIndex() - 1 - _indexer.index();
      }

      public IFlowPathElementPointer getNext() {
         if (hasNext()) {
            // Returns null rather than a pointer past either end, so callers walk until null, as
            // the dump and cut methods do.
            return new FlowPathElementPointer(_indexer.createNext(_elements));
         }
         else {
            return null;
         }
      }

      public boolean hasNext () {
         return _indexer.hasNext(_elements);
      }

      public IFlowPathElementPointer getPrevious () {
         if (hasPrevious()) {
            return new FlowPathElementPointer(_indexer.createPrevious(_elements));
         }
         else {
            return null;
         }
      }

      public boolean hasPrevious () {
         return _indexer.hasPrevious(_elements);
      }

      public boolean equals(Object obj) {
         if (obj == null || obj.getClass() != getClass()) {
            return false;
         }
         FlowPathElementPointer objAsPointer = (FlowPathElementPointer)obj;
         // Pointers are equal only if their indexers match and both belong to the same path
         // object, so equal positions on two equal paths still differ.
         return objAsPointer._indexer.equals(_indexer) && (objAsPointer.getFlowPath() == getFlowPath());
      }

      public int hashCode() {
         return getPathElement().hashCode();
      }
      
      public Iterable<IPathElement> backward() {
         if (_backward == null) {
            // Double-checked creation on a volatile field, so concurrent callers share a single
            // Iterable instance.
            synchronized (this) {
               if (_backward == null)
               _backward = new Iterable<IPathElement>() {
                  
                  public Iterator<IPathElement> iterator() {
                     return backwardIterator();
                  }
               };
            }
         }

         return _backward;
      }
      
      public IFlowPathIterator backwardIterator() {
         // Iterators get a copy of the indexer, so moving them never moves this pointer.
         return new BackwardFlowPathIterator(_indexer.getCopy());
      }

      public IFlowPathIterator iterator() {
         return new ForwardFlowPathIterator(_indexer.getCopy());
      }

      public String toString() {
         return UPathElement.elementToString(getPathElement());
      }

      public FlowPath getFlowPath() {
         return FlowPath.this;
      }
   }
   
   private static abstract class FlowPathIterator implements IFlowPathIterator {
      
      /**
       * Index of the element to be returned by this iterator on next call to {@link #next()}
       */
      protected final FlowPathElementsContainer.Indexer _indexer;

      public FlowPathIterator (FlowPathElementsContainer.Indexer elementToReturnIndexer) {
         _indexer = elementToReturnIndexer;
      }

      public void remove() {
         throw new UnsupportedOperationException();
      }
   
      public boolean hasNext() {
         return _indexer.isInsideThePath();
      }
   }

   private class ForwardFlowPathIterator extends FlowPathIterator {

      public ForwardFlowPathIterator(FlowPathElementsContainer.Indexer targetElementIndexer) {
         super(targetElementIndexer);
      }

      public IPathElement next() {
         if (hasNext()) {
            IPathElement toReturn = _indexer.getReferenced();
            // Advances after reading, so the indexer always points at the next element to return.
            _indexer.moveForward(_elements);
            return toReturn;
         }
         else {
            throw new NoSuchElementException(); 
         }
      }

      public IFlowPathElementPointer getPointerToLastReturned () {
         // After next() the indexer is already one step ahead, so the last returned element is the
         // previous one.
         return new FlowPathElementPointer(_indexer.createPrevious(_elements));
      }
   }
   
   private class BackwardFlowPathIterator extends FlowPathIterator {

      public BackwardFlowPathIterator(FlowPathElementsContainer.Indexer targetElementIndexer) {
         super(targetElementIndexer);
      }

      public IPathElement next() {
         if (hasNext()) {
            IPathElement toReturn = _indexer.getReferenced();
            // Moves toward the start of the path, yielding elements from last to first.
            _indexer.moveBackward(_elements);
            return toReturn;
         }
         else {
            throw new NoSuchElementException(); 
         }
      }

      public IFlowPathElementPointer getPointerToLastReturned () {
         // Moving backward left the indexer one step before the last returned element, so that
         // element is the next one.
         return new FlowPathElementPointer(_indexer.createNext(_elements));
      }
   }

   void initialize (BackwardPathBuildingContext context) {
      _backwardContext = context;
   }

   void initialize (ForwardPathBuildingContext context) {
      _forwardContext = context;
   }
   
   /**
    * Adds the last element on this path. If the path was split previously, and thus consists of multiple parts, the last part 
    * will be extended to contain the given element.
    * @param pathElement an element to be added as the last one
    */
   public void appendLast(IPathElement pathElement) {
      _elements.addLast(pathElement);
   }
   
   /**
    * Inserts the specified element at the beginning.
    * @param pathElement an element to be added as the first one
    */
   public void appendFirst(IPathElement pathElement) {
      _elements.addFirst(pathElement);
      // Prepending moves the violation start to the new first element, replacing any pointer set
      // earlier.
      setViolationBeginningPointer(new FlowPathElementPointer(_elements.getFirstElementIndexer()));
   }

   public void appendAdditionalPath(IFlowPathElementPointer startingElement) {
      // The pointer must be a FlowPathElementPointer. Its indexer and its own path's container
      // tell this container where the added elements begin.
      _elements.appendAdditionalPath(startingElement.getFlowPath()._elements, 
                                     ((FlowPathElementPointer)startingElement)._indexer);
   }

   public void dropAdditionalPath() {
      _elements.dropAdditionalPath();
   }

   private void updatePathBuildingContext (BackwardPathBuildingContext context) {
      // The depth indicator must survive replacing the context, and it is read before the old
      // context is dropped.
      int depthIndicator = _backwardContext.getDepthIndicator();
      _backwardContext = context;
      _backwardContext.setDepthIndicator(depthIndicator);
   }
   
   private void updatePathBuildingContext (ForwardPathBuildingContext context) {
      // Check points gathered so far are moved to the replacing forward context, so they are kept
      // across additions.
      CheckPoints checkPoints = _forwardContext.getCheckPoints();
      _forwardContext = context;
      _forwardContext.setCheckPoints(checkPoints);
   }
   
   public void increaseMinimalDistanceForViolationCompletion (int addedSize) {
      _distanceToTheOutermostMethodStart = _distanceToTheOutermostMethodStart + addedSize;
   }
   
   public int getElementCountForCompletion () {
      return _distanceToTheOutermostMethodStart;
   }
   
   public void resetMinimalDistanceForViolationCompletion (int newMinimumDistance) {
      _distanceToTheOutermostMethodStart = newMinimumDistance;
   }
   
   public static String dumpPath (FlowPath path, 
                                  CfeDumper cfeDumper, 
                                  IFlowPathElementPointer beginningElementPointer, 
                                  IFlowPathElementPointer endElementPointer) {
      try {
         _DUMP_PATH_PROFILER.start();
         
         StringBuilder sbResult = new StringBuilder();
         sbResult.append("ID: ");
         sbResult.append(path.getId());
         sbResult.append(IStringConstants.LINE_SEPARATOR);
         sbResult.append("ELEMENTS:");
         sbResult.append(IStringConstants.LINE_SEPARATOR);
         Iterator<IPathElement> iterator = path.iterator();
         // The starting indent is remembered so the dumper can be returned to it at the end.
         int indentLvlBeforeDump = cfeDumper.getIndentLevel();
         // we want correct indentation level when dumping only a fragment of the path
         {
            // First pass: a MethodExit with no earlier matching MethodEntering means the path
            // starts inside a callee, so the indent is raised once for it. Example: elements X,
            // MethodExit, Y raise it once, so X prints one level deeper than Y and the later
            // decrease cannot go below the start.
            int countedIndentLevel = 0;
            while (iterator.hasNext()) {
               IPathElement current = iterator.next();
               if (current instanceof MethodExit) {
                  if (countedIndentLevel == 0) {
                     cfeDumper.increaseIndentLevel();
                  }
                  else {
                     --countedIndentLevel;
                  }
               }
               else if (current instanceof MethodEntering) {
                  ++countedIndentLevel;
               }
            }
         }
         IFlowPathElementPointer current = path.getFirstElementPointer();
         while (current != null) {
            StringBuilder markings = new StringBuilder();
            IPathElement currentElement = current.getPathElement();
            if (currentElement instanceof MethodExit){
               // The indent is lowered before an exit is printed and raised after an entering is
               // printed, so a callee body sits one level deeper than its entering and exit lines.
               cfeDumper.decreaseIndentLevel();
            }
            
            // 'C' marks the beginning pointer and 'P' the end pointer. A null pointer never
            // matches, because pointer equals returns false on null.
            if (current.equals(beginningElementPointer)) {
               markings.append('C');
            }
            if (current.equals(endElementPointer)) {
               markings.append('P');
            }
            
            sbResult.append(cfeDumper.dumpAnnotated(currentElement, markings.toString()));
            sbResult.append(IStringConstants.LINE_SEPARATOR);
            if (currentElement instanceof MethodEntering) {
               cfeDumper.increaseIndentLevel();
            }
            current =  current.getNext();
         }
         // Undoes the net indent left by unmatched enterings so the dumper is back at its original
         // level.
         int indentLvlToRestore = cfeDumper.getIndentLevel() - indentLvlBeforeDump;
         while (indentLvlToRestore-- > 0){
            cfeDumper.decreaseIndentLevel();
         }
         if (path._forwardContext != null) {
            sbResult.append("[FORWARD CONTEXT]");
            sbResult.append(IStringConstants.LINE_SEPARATOR);
            sbResult.append(path._forwardContext.dump(cfeDumper));
         }
         if (path._backwardContext != null) {
            sbResult.append("[BACKWARD CONTEXT]");
            sbResult.append(IStringConstants.LINE_SEPARATOR);
            sbResult.append(path._backwardContext.dump(cfeDumper));
         }
         return sbResult.toString();
      }
      finally {
         _DUMP_PATH_PROFILER.stop();
      }
   }

   public static String dumpPath (FlowPath path, CfeDumper cfeDumper){
      return dumpPath(path, cfeDumper, null, null);
   }

   public static FlowPath getCutFlowPath (FlowPath flowPath) {
      // result holds the start index of the trailing run of elements that declare thrown types, or
      // -1. Scope ends and anything inside a destructor call do not break the run.
      int result = -1;
      int count = 0;
      int inDestructor = 0;
      Iterator<IPathElement> iter = flowPath.iterator();
      while (iter.hasNext()) {
         IPathElement current = iter.next();
         if (current instanceof MethodEntering && 
             UFlags.isDestructor(((MethodEntering)current).getTargetMethod().getFlags())) {
            ++inDestructor;
         }
         if (current.getThrownTypes().length > 0) {
            if (result == -1){
               result = count;
            }
         } else {
            // A non-throwing element resets the run unless it is a scope end or lies inside a
            // destructor. Example: A(no throw), B(throws), C(scope end), D(throws) gives result 1.
            if (!(current instanceof IScopeEnd) && inDestructor== 0) {
               result = -1;
            }
         }
         if (current instanceof MethodExit &&
             UFlags.isDestructor(((MethodExit)current).getTargetMethod().getFlags())) {
            --inDestructor;
         }
         count++;
      }
      // With no such run the same path object is returned, not a copy.
      if (result == -1){
         return flowPath;
      }
      
      // The cut path keeps elements 0 through result, so the example above yields A and B. It is
      // built with appendLast only and gets no state and no building context.
      FlowPath revertedPath = new FlowPath(flowPath.getFirstPathElement());
      IFlowPathElementPointer resCount = flowPath.getFirstElementPointer();
      for (int i = 1; i <= result; i++) {
         resCount = resCount.getNext();
         revertedPath.appendLast(resCount.getPathElement());
      }
      
      return revertedPath;
   }
   
   public IFlowPathElementPointer getLastPointerWithSourceLocation(){
      IFlowPathElementPointer lastPointerWithSource = null;
      IFlowPathElementPointer currentPointer = getFirstElementPointer();
      while (currentPointer != null){
         // Exits are skipped even when they carry a source location. The whole path is scanned so
         // the last match wins.
         if (!(currentPointer.getPathElement() instanceof MethodExit) &&
             currentPointer.getPathElement().getCfgElement().getSourceLocation() != null){
            lastPointerWithSource = currentPointer;
         }
         currentPointer = currentPointer.getNext();
      }
      return lastPointerWithSource;
   }
   
   public FlowPath cutPathToLastElementWithSourceLocation(){
      IFlowPathElementPointer newLastPointer = getLastPointerWithSourceLocation();
      if (newLastPointer == null){
         return this;
      }
      IFlowPathElementPointer cause = getFirstElementPointer();
      // The rebuilt path starts a fresh forward context from the first element. It shares the same
      // State object rather than a copy.
      FlowPath resultPath = new FlowPath(cause.getPathElement(), PathDirection.FORWARD);
      resultPath.setState(getState());
      // If the first element is already the last one with a source location, the result holds only
      // that element.
      IFlowPathElementPointer pointer = cause.equals(newLastPointer) ? null : cause.getNext();
      while (pointer != null){
         // Goes through addLast(IPathElement) so the call stack follows each method entering and
         // exit as the path is rebuilt.
         resultPath.addLast(pointer.getPathElement());
         if (pointer.equals(newLastPointer)){
            break;
         }
         pointer = pointer.getNext();
      }
      return resultPath;
   }
   
   private static final PerformanceMeter                   _DUMP_PATH_PROFILER                        = UProfiler.getMeter("FlowPath.dumpPath");
   private static final PerformanceMeter                   _PATH_CLONE_PROFILER                       = UProfiler.getMeter("FlowPath.clone");
   private static final PerformanceMeter                   _PATH_CLONE2_PROFILER                      = UProfiler.getMeter("FlowPath.clone2");
   
   /**
    * Null by default on every thread. cloneForLockExtension sets it only for the time of one
    * clone.
    */
   public final static ThreadLocal<ISimulationListener> SIMULATION_LISTENER_FOR_LOCK_EXTENSION_CLONE = new ThreadLocal<ISimulationListener>(){
      /**
       * @see java.lang.ThreadLocal#initialValue()
       */
      protected ISimulationListener initialValue () {
         return null;
      }          
      
   };
}

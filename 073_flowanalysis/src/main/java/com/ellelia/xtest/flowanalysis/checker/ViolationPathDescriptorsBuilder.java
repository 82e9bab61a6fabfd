package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathIterator;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.OneElementChecker;
import com.ellelia.xtest.flowanalysis.checker.internal.FAViolationElementDescriptor;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;

/**
 * This class provide creation of violation path descriptors. To create path
 * descriptors it traverse path of corresponding violation
 * {@link PathTraversor}.
 *
 */
public class ViolationPathDescriptorsBuilder {

   private static final String _SOURCELESS_DESCRIPTOR_DETECTED = "Element descriptor of sourceless violation detected."; //$NON-NLS-1$

   /**
    * Constructor
    */
   public ViolationPathDescriptorsBuilder() {
      // empty
   }

   /**
    * Creates path descriptors. Descriptors are ordered in the same way
    * as elements of corresponding path.
    * @param flowPath violation path
    * @param presentationProvider strategy for creating element presentations
    * @return array of descriptors.
    * 
    * @throws PresentationException if exception during building presentations occurs
    */
   public static FAViolationElementDescriptor[] createPathDescriptors( FlowPath flowPath,
      IPresentationProvider presentationProvider ) throws PresentationException {
      return createPathDescriptors( flowPath, presentationProvider, null );
   }

   /**
    * Creates path descriptors. Descriptors are ordered in the same way
    * as elements of corresponding path.
    * @param flowPath violation path
    * @param presentationProvider strategy for creating element presentations
    * @param descriptorTypeChangeListener listener notified when descriptor types come in the path
    * @return array of descriptors.
    * 
    * @throws PresentationException if exception during building presentations occurs
    */
   public static FAViolationElementDescriptor[] createPathDescriptors( FlowPath flowPath,
      IPresentationProvider presentationProvider,
      IDescriptorTypeChangeListener descriptorTypeChangeListener ) throws PresentationException {
      IFlowPathElementPointer pathElement = flowPath.getFirstElementPointer();
      AbstractElementDescriptorsBuilder visitor = EngineInitializer.getLanguageFactory().getElementsDescriptorBuilder( presentationProvider,
         descriptorTypeChangeListener,
         flowPath );
      new PathTraversor( pathElement, visitor ).traversePath();
      FAViolationElementDescriptor[] aDescriptors = visitor.getResult();

      // The result is ignored, so only the exceptions thrown by checkDescriptors take effect here.
      if( !checkDescriptors( aDescriptors ) ) {
         // Sourceless descriptor detected.
      }
      return aDescriptors;
   }

   /**
    * Checks that all violation element descriptors has source location. There
    * should be either all element descriptors with source location or without it. 
    * 
    * @param aDescriptors which should be not <code>null</code> 
    * @return <code>true</code> if all element descriptors has source location otherwise <code>false</code>.
    * 
    * @throws PresentationException if check is failed.
    */
   public static boolean checkDescriptors( FAViolationElementDescriptor[] aDescriptors )
      throws PresentationException {
      // Rule enforced: at one level, sourceless descriptors may not follow ones with source, and
      // children must agree with their parent level. Breaking either throws PresentationException.
      boolean bSourcelessExists = false;
      boolean bWithSourceExists = false;
      for( int i = 0; i < aDescriptors.length; i++ ) {
         FAViolationElementDescriptor desc = aDescriptors[i];

         // A descriptor counts as sourceless only if it has neither a source location nor an
         // element description.
         if( (desc.getSourceLocation() == null) && (desc.getElementDescription() == null) ) {
            if( bWithSourceExists ) {
               throw new PresentationException( _SOURCELESS_DESCRIPTOR_DETECTED );
            }
            bSourcelessExists = true;
         }
         else {
            bWithSourceExists = true;
         }
         FAViolationElementDescriptor[] aChildren = desc.getChildren();
         if( aChildren.length > 0 ) {
            boolean bChildrenCheckResult = checkDescriptors( aChildren );
            // Compares against the with-source flag of the siblings seen so far, including the
            // current descriptor. An empty array returns false.
            if( bChildrenCheckResult != bWithSourceExists ) {
               throw new PresentationException( _SOURCELESS_DESCRIPTOR_DETECTED );
            }
         }
      }

      return bWithSourceExists;
   }

   /**
    * Traverser which traverses path and passes each element on path to the
    * {@link OneElementChecker} wrapping the visitor.
    * Last element returned from previous call is provided visitor using
    * {@link AbstractElementDescriptorsBuilder#setFlowElement(IFlowPathElementPointer)}.
    *
    */
   private static class PathTraversor {

      private IFlowPathElementPointer _firstPathElement = null;
      private AbstractElementDescriptorsBuilder _visitor = null;
      private OneElementChecker _checker = null;

      /**
       * Creates one path traversor with notifications.
       *
       * @param firstPathElement on the beginning of the path
       * @param visitor called when elements are visited
       */
      public PathTraversor( IFlowPathElementPointer firstPathElement, AbstractElementDescriptorsBuilder visitor ) {
         _checker = new OneElementChecker( visitor );
         _visitor = visitor;

         _firstPathElement = firstPathElement;
      }

      /**
       * Start path traversing.
       */
      public void traversePath() {
         IFlowPathIterator iterator = _firstPathElement.iterator();

         while( iterator.hasNext() ) {
            IPathElement element = iterator.next();
            // The pointer is set before visiting, so the builder sees the pointer of the element
            // being checked.
            _visitor.setFlowElement( iterator.getPointerToLastReturned() );
            _checker.visit( element );
         }
      }
   }
}

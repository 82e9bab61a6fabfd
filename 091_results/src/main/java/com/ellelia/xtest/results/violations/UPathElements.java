package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IPathElement;

/**
 * Static helpers that walk descriptor trees depth-first, visiting each parent before its children.
 * The class cannot be instantiated.
 */
public final class UPathElements
{
	/**
	 * Base interface of descriptors processor.
	 */
	public interface IPathElementsTreeVisitor
	{
		/**
		 * Visits and possibly changes the given descriptor.
		 * 
		 * @param level          the nesting level of the given descriptor (0 = root descriptor)
		 * @param descriptor     the descriptor to process
		 * @return <code>true</code> if tree traversal should be cancelled
		 */
		boolean visitDescriptor( int level, IPathElement descriptor );
	}

	private UPathElements()
	{
	}

	/**
	 * Traverses violation element descriptors tree depth-first starting from given list of root descriptors.
	 * @param aDescriptors    the tree roots
	 * @param visitor         the visitor to use
	 */
	public static void traversePathElementsTree( IPathElement[] aDescriptors,
												   IPathElementsTreeVisitor visitor )
	{
		// Roots are visited at level 0 and each child level adds 1. A null root array throws
		// NullPointerException in the for-each.
		traverse( 0, aDescriptors, visitor );
	}

	/**
	 * Traverses tree.
	 * @param level        current nesting level (root level = 0)
	 * @param aDescriptors descriptors to process 
	 * @param visitor      the visitor to use
	 * @return <code>true</code> if tree traversal was cancelled by one of visitor calls 
	 */
	private static boolean traverse( int level, IPathElement[] aDescriptors,
										IPathElementsTreeVisitor visitor )
	{
		// Every children array reached here must be non-null, because the for-each over a null
		// array throws. Recursion depth equals tree depth.
		for( IPathElement descriptor : aDescriptors ) {
			// A null entry is logged and skipped together with its subtree, and traversal
			// continues with the next sibling.
			if( descriptor == null ) {
				Logger.getLogger().warn( "Got null IViolationElementDescriptor!" ); //$NON-NLS-1$
				continue;
			}
			// process descriptor
			if( visitor.visitDescriptor( level, descriptor ) ) {
				// A true return passes up through every level, so no later sibling, child or root
				// is visited.
				return true;
			}
			// recurse into children
			if( traverse( level + 1, descriptor.getChildren(), visitor ) ) {
				// A cancel inside a child subtree also stops the parent's loop, not only the
				// subtree.
				return true;
			}
		}
		// tree traversal not cancelled
		return false;
	}
	
	/**
	 * Base interface of descriptors processor.
	 */
	public interface ILegacyViolationDescriptorsTreeVisitor
	{
		/**
		 * Visits and possibly changes the given descriptor.
		 * 
		 * @param level          the nesting level of the given descriptor (0 = root descriptor)
		 * @param descriptor     the descriptor to process
		 * @return <code>true</code> if tree traversal should be cancelled
		 */
		boolean visitDescriptor( int level, ILegacyViolationElementDescriptor descriptor );
	}

	/**
	 * Traverses violation element descriptors tree depth-first starting from given list of root descriptors.
	 * @param aDescriptors    the tree roots
	 * @param visitor         the visitor to use
	 */
	public static void traverseDescriptorsTree( ILegacyViolationElementDescriptor[] aDescriptors,
												   ILegacyViolationDescriptorsTreeVisitor visitor )
	{
		traverse( 0, aDescriptors, visitor );
	}
	
	/**
	 * Check if any of the descriptors have been modified.
	 * 
	 * @param aDescriptors    the tree roots
	 * @return <code>true</code> if visitor cancelled traversal (any of the descriptors was modified)
	 */
	public static boolean isAnyDescriptorModified( final ILegacyViolationElementDescriptor[] aDescriptors ) {
		// An empty array returns false without creating a visitor. A null array throws
		// NullPointerException here.
		if (aDescriptors.length <= 0)
		{
			return false;
		}

		// when visitor returns true, traference will be cancelled
		// this allow to check if any desriptor has been modified
		final boolean[] abResult = new boolean[1]; // default value is false
		// The one-element array lets the anonymous visitor record the result, because captured
		// locals must be effectively final.
		UPathElements.traverseDescriptorsTree( aDescriptors, new UPathElements.ILegacyViolationDescriptorsTreeVisitor() {
			@Override
			public boolean visitDescriptor( int level, ILegacyViolationElementDescriptor descriptor ) {
				if( descriptor.isModified() ) {
					abResult[0] = true;
					// Stopping at the first modified descriptor is enough for a yes/no answer, so
					// the rest of the tree is not checked.
					return true;
				}
				return false;
			}
		} );
		return abResult[0];
	}
	
	
	/**
	 * Traverses tree.
	 * @param level        current nesting level (root level = 0)
	 * @param aDescriptors descriptors to process 
	 * @param visitor      the visitor to use
	 * @return <code>true</code> if tree traversal was cancelled by one of visitor calls 
	 */
	private static boolean traverse( int level, ILegacyViolationElementDescriptor[] aDescriptors,
										ILegacyViolationDescriptorsTreeVisitor visitor )
	{
		// Same rules as the other overload: parents are visited before children, null entries are
		// skipped with their subtrees, and a cancel stops everything.
		for( ILegacyViolationElementDescriptor descriptor : aDescriptors ) {
			if( descriptor == null ) {
				Logger.getLogger().warn( "Got null IViolationElementDescriptor!" ); //$NON-NLS-1$
				continue;
			}
			// process descriptor
			if( visitor.visitDescriptor( level, descriptor ) ) {
				return true;
			}
			// recurse into children
			if( traverse( level + 1, descriptor.getChildren(), visitor ) ) {
				return true;
			}
		}
		// tree traversal not cancelled
		return false;
	}


}

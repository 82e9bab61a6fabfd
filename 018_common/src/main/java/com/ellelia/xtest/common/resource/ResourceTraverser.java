package com.ellelia.xtest.common.resource;

import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.resource.api.IProject;
import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.resource.api.IResourceContainer;
import com.ellelia.xtest.resource.api.ResourceException;

import java.util.HashSet;
import java.util.Set;

/**
 * Traverses the given {@link IResource}s and applies the passed in {@link IFileVisitor}
 * to all found {@link IFile}s. Closed projects are skipped and each project is visited only once.
 */
public class ResourceTraverser {

   /**
    * Visitor pattern interface for visiting {@link IFile} results
    */
   public static interface IFileVisitor {
      void visit( IFile file );
   }

   private final IFileVisitor _visitor;
   /**
    * Project ids already traversed. A project reached again by a nested path is skipped, which
    * stops endless recursion through cycles.
    */
   private final Set<String> _visitedProjects = new HashSet<String>();
   
   public ResourceTraverser(IFileVisitor visitor) {
      _visitor = visitor;
   }

   public void traverse(IResourceContainer testContainer) throws ResourceException {
      if (testContainer instanceof IProject ){
         IProject project = (IProject)testContainer;
         if( !project.isOpen() ) {
            return;
         }
         String sProjectId = project.getProjectId();
         if( _visitedProjects.contains(sProjectId) ){
            // already scanned this project, prevent infinite recursion
            return;
         }
         _visitedProjects.add(sProjectId);
      }
      // Files and folders are visited depth-first, and a container's subtree is visited before
      // files that come after it.
      IResource[] aChildren = testContainer.getChildren();
      if( aChildren == null ) {
         return;
      }
      for( IResource resource : aChildren ) {
         if( resource instanceof IResourceContainer ) {
            traverse( (IResourceContainer)resource );
         }
         if( resource instanceof IFile ) {
            _visitor.visit( (IFile)resource );
         }
      }
   }
}

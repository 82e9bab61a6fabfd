/*
 * Walks a resource container depth first, recursing into each child container and passing each
 * file to a visitor. One traverser remembers project ids across calls to traverse, so each project
 * is entered at most once. Closed projects contribute nothing.
 */
package com.ellelia.xtest.resource.api.util;

import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.resource.api.IProject;
import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.resource.api.IResourceContainer;
import com.ellelia.xtest.resource.api.ResourceException;

import java.util.HashSet;
import java.util.Set;

/**
 * Traverse a resource container and pass every file found to a visitor. Closed projects and
 * projects that were already visited are skipped.
 */
public class ResourceTraverser
{
  private final IFileVisitor _visitor;
  private final Set<String> _visitedProjects = new HashSet<String>();


  public ResourceTraverser( IFileVisitor visitor )
  {
    _visitor = visitor;
  }


  public void traverse( IResourceContainer testContainer ) throws ResourceException
  {
    if( testContainer instanceof IProject ){
      IProject project = (IProject)testContainer;
      if( !project.isOpen() ){
        return;
      }
      String sProjectId = project.getProjectId();
      if( _visitedProjects.contains( sProjectId ) ){
        return;
      }
      // The id is recorded before the children are read, so a project met again inside its own
      // subtree is not re-entered.
      _visitedProjects.add( sProjectId );
    }

    IResource[] aChildren = testContainer.getChildren();
    if( aChildren == null ){
      return;
    }

    for( int i = 0; i < aChildren.length; i++ ){
      IResource resource = aChildren[ i ];
      // A child that is both a container and a file is descended into first and then visited.
      if( resource instanceof IResourceContainer ){
        traverse( (IResourceContainer)resource );
      }
      if( resource instanceof IFile ){
        _visitor.visit( (IFile)resource );
      }
    }
  }

  public interface IFileVisitor
  {
    public void visit( IFile appFile );
  }

}

/*
 * Treats a directory as an IProject whose parent is always the workspace and whose id is the URI
 * string of its path.
 */
package com.ellelia.xtest.common.resource;

import com.ellelia.xtest.resource.api.IProject;
import com.ellelia.xtest.resource.api.IResourceContainer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public class SourceProject extends SourceFolder implements IProject {

   public SourceProject( Path path, SourceWorkspace workspace ) {
      super( path, workspace );
   }

   @Override
   public String getProjectId() {
      // ResourceTraverser uses this id to visit each project only once, so two paths that give the
      // same URI count as one project.
      return _rootPath.toUri().toString();
   }

   @Override
   public boolean isOpen() {
      if( !Files.exists( _rootPath ) || !Files.isReadable( _rootPath ) ) {
         return false;
      }
      return Files.isDirectory( _rootPath );
   }

   @Override
   public IResourceContainer getParent() {
      return _workspace;
   }

   @Override
   public boolean equals( Object obj ) {
      if( obj instanceof SourceProject ) {
         return super.equals( obj );
      }
      return false;
   }

   @Override
   public File getFile() {
      // Unlike the base class, this returns null when the directory does not exist.
      if( !exists() ) {
         return null;
      }
      return _rootPath.toFile();
   }
}

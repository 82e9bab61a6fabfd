/*
 * Base for SourceFile, SourceFolder and SourceProject. It keeps the path and the owning workspace,
 * and builds the SourcePath returned by getPath once, in the constructor.
 */
package com.ellelia.xtest.common.resource;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.resource.api.IPath;
import com.ellelia.xtest.resource.api.IProject;
import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.resource.api.IResourceContainer;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;

public abstract class SourceResource implements IResource {

   protected final Path _rootPath;
   protected final SourceWorkspace _workspace;
   private final IPath _xPath;

   public SourceResource( Path path, SourceWorkspace workspace ) {
      _rootPath = path;
      _workspace = workspace;
      _xPath = new SourcePath( path );
   }

   @Override
   public String getName() {
      return _rootPath.getFileName().toString();
   }

   public IProject getProject() {
      if( _workspace == null ) {
         return null;
      }
      // Every resource reports the workspace's single source project, whatever directory it sits
      // in.
      return _workspace.getSourceProject();
   }

   public SourceWorkspace getWorkspace(){
      return _workspace;
   }

   public abstract IResourceContainer getParent();

   public boolean exists() {
      // Checks the disk on each call, because the wrapper can outlive the file it names.
      return _rootPath.toFile().exists();
   }

   @Override
   public IPath getPath() {
      return _xPath;
   }

   @Override
   public File getFile() {
      return _rootPath.toFile();
   }

   public URI getURI() {
      return _rootPath.toUri();
   }

   /**
    * Refresh and delete do nothing here. SourceFile and SourceFolder override delete.
    */
   public void refresh( boolean recursive ) {
      // NOP
   }

   public void delete( boolean recursive ) {
      // NOP
   }

   @Override
   public String toString() {
      // Gives the path as FileUtil normalizes it, not the bare Path string.
      return FileUtil.getNormalizedPath( _rootPath.toFile() );
   }
}

/*
 * Wraps a directory on disk as an IResourceContainer whose children are built fresh from a
 * directory listing on every getChildren call. Each listed entry becomes a SourceFolder or
 * SourceFile that shares this folder's workspace. Parents are SourceFolder wrappers up to the
 * workspace root, where a SourceProject is returned.
 */
package com.ellelia.xtest.common.resource;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.resource.api.IResourceContainer;
import com.ellelia.xtest.resource.api.ResourceException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.stream.Stream;

public class SourceFolder extends SourceResource implements IResourceContainer {

   public SourceFolder( Path path, SourceWorkspace workspace ) {
      super( path, workspace );
   }

   /**
    * A folder built without a workspace lists no children and has no parent, because both lookups
    * depend on the workspace.
    */
   public SourceFolder( Path path ) {
      this( path, null );
   }

   @Override
   public IResource[] getChildren() throws ResourceException {
      try (Stream<Path> items = Files.list( _rootPath )) {
         // Files.list does not recurse, and the try-with-resources closes its directory handle.
         // Entries that convert to null are dropped.
         return items.map( this::convertToResource )
                     .filter( Objects::nonNull )
                     .toArray( IResource[]::new );
      } catch( Exception e ) {
         Logger.getLogger().warn( "Failed to get children for " + _rootPath, e );
         throw new ResourceException( e );
      }
   }

   private IResource convertToResource( Path path ) {
      if( _workspace != null ) {
         // An entry that is neither a directory nor a regular file, such as a link whose target is
         // gone, gives null. A subdirectory of the workspace root still becomes a plain
         // SourceFolder here, not a SourceProject.
         if( Files.isDirectory( path ) ) {
            return new SourceFolder( path, _workspace );
         } else if( Files.isRegularFile( path ) ) {
            return new SourceFile( path, _workspace );
         }
      }
      return null;
   }

   @Override
   public IResourceContainer getParent() {
      if( _workspace == null ) {
         return null;
      }
      // A direct child of the workspace root has as its parent the project built on the
      // workspace root.
      if( _rootPath.getParent().equals( _workspace._rootPath ) ) {
         return new SourceProject( _rootPath.getParent(), _workspace );
      }
      return new SourceFolder( _rootPath.getParent(), _workspace );
   }

   @Override
   public void delete( boolean recursive ) {
      final File file = getFile();
      // Nothing is deleted unless recursive is true and the path is a directory.
      if( file != null && file.isDirectory() && recursive ) {
         FileUtil.recursiveDelete( file );
      }
   }

   @Override
   public boolean equals( Object obj ) {
      if( obj instanceof SourceFolder ) {
         final SourceFolder other = (SourceFolder) obj;
         return _rootPath.equals( other._rootPath );
      }
      return false;
   }

   @Override
   public int hashCode() {
      return _rootPath.hashCode();
   }
}

/*
 * Represents one regular file on disk, addressed by a java.nio Path, as an IFile of a
 * SourceWorkspace. Attribute, encoding and project metadata calls are all handed to a
 * TestableInputAdapter built on this file. Contents, timestamps, parent lookup and deletion go
 * straight to the file system through the path held by SourceResource.
 */
package com.ellelia.xtest.common.resource;

import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.resource.api.IResourceContainer;
import com.ellelia.xtest.resource.api.ResourceException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

public class SourceFile extends SourceResource implements IFile {

   /**
    * Created with this object when the field is initialized, so every metadata getter below reads
    * from the same adapter for the life of the file.
    */
   private final TestableInputAdapter _testableInput = new TestableInputAdapter( this );

   public SourceFile( Path filePath, SourceWorkspace workspace ) {
      super( filePath, workspace );
   }

   public void addAttribute( String sName, String sValue ) {
      _testableInput.addAttribute( sName, sValue );
   }

   public Set<String> getAttributeNames() {
      return _testableInput.getAttributeNames();
   }

   public String getAttribute( String sName ) {
      return _testableInput.getAttribute( sName );
   }

   public File getFileLocation() {
      return _testableInput.getFileLocation();
   }

   public String getEncoding() {
      return _testableInput.getEncoding();
   }

   public String getProjectId() {
      return _testableInput.getProjectId();
   }

   public String getProjectName() {
      return _testableInput.getProjectName();
   }

   public File getProjectLocation() {
      return _testableInput.getProjectLocation();
   }

   public String getProjectPath() {
      return _testableInput.getProjectPath();
   }

   public String getProjectRelativePath() {
      return _testableInput.getProjectRelativePath();
   }

   public InputStream getContents() throws ResourceException {
      try {
         // A path that is missing, is not a regular file or cannot be read is logged and answered
         // with null rather than an exception, so callers must check the result for null.
         if( !Files.isRegularFile( _rootPath ) ) {
            Logger.getLogger().error( "File " + _rootPath + " is not a regular file" );
            return null;
         }
         if( !Files.isReadable( _rootPath ) ) {
            Logger.getLogger().error( "File " + _rootPath + " is not readable" );
            return null;
         }
         // The caller owns the returned buffered stream and must close it.
         return new BufferedInputStream( Files.newInputStream( _rootPath ) );
      } catch( Exception e ) {
         Logger.getLogger().error( "Failed to get contents for " + _rootPath, e );
         // Any failure while opening, such as an I/O error, is logged and rethrown wrapped in a
         // ResourceException.
         throw new ResourceException( e );
      }
   }

   public String getCharset() {
      return null;
   }

   public long getModificationStamp() {
      try {
         return Files.getLastModifiedTime( _rootPath ).toMillis();
      } catch( Exception e ) {
         Logger.getLogger().error( "Failed to get modification stamp for " + _rootPath, e );
         // -1 means the timestamp could not be read, for example because the file was removed.
         return -1L;
      }
   }

   @Override
   public IResourceContainer getParent() {
      // A file directly under the workspace root has the project built on its parent directory.
      if( _rootPath.getParent().equals( _workspace._rootPath ) ) {
         return new SourceProject( _rootPath.getParent(), _workspace );
      }
      // A deeper file gets a new SourceFolder on its parent directory. A fresh wrapper is built on
      // each call, so compare parents with equals, not identity.
      return new SourceFolder( _rootPath.getParent(), _workspace );
   }

   @Override
   public void delete( boolean recursive ) {
      final File file = getFile();
      // Only an existing regular file is removed, and the recursive flag has no effect for files.
      if( file != null && file.isFile() ) {
         file.delete();
      }
   }

   @Override
   public boolean equals( Object obj ) {
      // Equality depends on the path alone, so two wrappers of the same file work as the same map
      // key, and hashCode below matches this.
      if( obj instanceof SourceFile ) {
         final SourceFile other = (SourceFile) obj;
         return _rootPath.equals( other._rootPath );
      }
      return false;
   }

   @Override
   public int hashCode() {
      return _rootPath.hashCode();
   }
}

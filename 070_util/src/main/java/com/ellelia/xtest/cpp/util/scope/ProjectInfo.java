/*
 * Immutable description of a project: its name, id, path and an optional location directory.
 * Identity rests on the id alone. Two instances with the same id are equal and hash alike even
 * when their names, paths or locations differ.
 */
package com.ellelia.xtest.cpp.util.scope;

import java.io.File;

public class ProjectInfo {

   private final String _sProjectName;
   private final String _sProjectPath;
   private final String _sProjectId;
   private final File   _projectLocation;

   public ProjectInfo( String sProjectName ) {
      // Uses the name as the id and derives the path. For example, new ProjectInfo("core") has id
      // "core", path "/core" and a null location.
      this( sProjectName, sProjectName, createDefaultProjectPath( sProjectName ), null );
   }

   public ProjectInfo( String sProjectName, String sProjectId, String sProjectPath ) {
      this( sProjectName, sProjectId, sProjectPath, null );
   }

   public ProjectInfo( String sProjectName, String sProjectId, String sProjectPath, File projectLocation ) {
      super();

      _sProjectName = sProjectName;
      _sProjectId = sProjectId;
      _sProjectPath = sProjectPath;
      _projectLocation = projectLocation;
   }

   public String getProjectName() {
      return _sProjectName;
   }

   public String getProjectPath() {
      return _sProjectPath;
   }

   public String getProjectId() {
      return _sProjectId;
   }

   public File getProjectLocation() {
      return _projectLocation;
   }

   @Override
   public int hashCode() {
      // Hashes only the id, which matches equals. The id must therefore be non-null, or both
      // hashCode and equals throw.
      return getProjectId().hashCode();
   }

   @Override
   public boolean equals( Object obj ) {
      return (obj instanceof ProjectInfo)
         ? ((ProjectInfo)obj).getProjectId().equals( getProjectId() )
         : false;
   }

   public static String createDefaultProjectPath( String sProjectName ) {
      return "/" + sProjectName;
   }
}

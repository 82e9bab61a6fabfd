/*
 * Wraps one report file path as a report source. Each openReport call opens a new stream on that
 * file. Equality, hashing and the string form come from the path alone, so two sources on equal
 * paths act as one key in hash collections.
 */
package com.ellelia.xtest.testimpact;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

public class FileReportSource implements TIAMethodLevelService.IReportSource {

   private final Path _reportFilePath;


   public FileReportSource( String reportFile ) {
      this( Paths.get( reportFile ) );
   }


   public FileReportSource( Path reportFilePath ) {
      _reportFilePath = reportFilePath;
   }


   public FileReportSource( File reportFile ) {
      _reportFilePath = reportFile.toPath();
   }


   public Path getPath() {
      return _reportFilePath;
   }


   @Override
   public InputStream openReport() throws IOException {
      // The caller owns the returned stream and must close it. A missing file fails here, not at
      // construction.
      return Files.newInputStream( _reportFilePath );
   }


   @Override
   public int hashCode() {
      return Objects.hash( _reportFilePath );
   }


   @Override
   public boolean equals( Object obj ) {
      if( this == obj ) {
         return true;
      }
      if( obj == null ) {
         return false;
      }
      if( getClass() != obj.getClass() ) {
         return false;
      }
      FileReportSource other = (FileReportSource)obj;
      // Paths compare as written, so a relative and an absolute path to the same file are not
      // equal.
      return Objects.equals( _reportFilePath, other._reportFilePath );
   }


   @Override
   public String toString() {
      return _reportFilePath.toString();
   }

}

package com.ellelia.xtest.results.api.suppressions.file;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.ESuppressionType;
import com.ellelia.xtest.results.api.suppressions.IStorageSuppressionsService;
import com.ellelia.xtest.results.api.suppressions.ISuppressionResult;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.io.File;
import java.util.Collection;

/**
 * Service dedicated for adding suppressions to file suppressions.
 */
public interface IFileSuppressionsService
  extends IDiagnosableService, IStorageSuppressionsService<IFileSuppressionsService.IFileSuppressionResult>
{
 //-----------------------------------------------
 //
 //  AUXILIARY CLASSES
 //
 //-----------------------------------------------
 
  final class SuppressionFileDescriptor {
    
    /**
     * Both fields may be null. equals and hashCode treat two nulls as equal, so a descriptor with
     * no file or no range can still be used as a key.
     */
    public final File suppressionFile;
    public final ISourceRange sourceRange;

    public SuppressionFileDescriptor( File suppressionFile, ISourceRange sourceRange ) {
      this.suppressionFile = suppressionFile;
      this.sourceRange = sourceRange;
    }

    /**
     * Two descriptors are equal only when both the file and the source range match. The same file
     * with different ranges counts as a different descriptor.
     */
    @Override
    public boolean equals( Object o ) {
      if( this == o ) {
        return true;
      }
      // This compares exact classes rather than using instanceof. The class is final, so the
      // result is the same, and equality stays symmetric.
      if( o == null || getClass() != o.getClass() ) {
        return false;
      }

      SuppressionFileDescriptor that = (SuppressionFileDescriptor)o;

      // A null field equals only another null field. A non-null field defers to File.equals or
      // ISourceRange.equals.
      if( this.suppressionFile != null ? !this.suppressionFile.equals( that.suppressionFile ) : that.suppressionFile != null ) {
        return false;
      }
      if( this.sourceRange != null ? !this.sourceRange.equals( that.sourceRange ) : that.sourceRange != null ) {
        return false;
      }

      return true;
    }

    /**
     * This agrees with equals. For example, with a null file and a range whose hash is 7, the
     * result is 31*0+7 = 7, and with both fields null it is 0.
     */
    @Override
    public int hashCode() {
      // The 31 multiplier makes the hash depend on field order, so swapping the file and range
      // hashes gives a different value.
      int result = this.suppressionFile != null ? this.suppressionFile.hashCode() : 0;
      result = 31 * result + (this.sourceRange != null ? this.sourceRange.hashCode() : 0);
      return result;
    }
  }

  /**
   * Result of suppress operation on file suppressions.
   * Additionally to standard ISuppressionResult, contains also suppressed violations, failures
   * and number of selected violations.
   */
  public interface IFileSuppressionResult extends ISuppressionResult {

    /**
     * Returns the descriptor of the suppression file to which the given violation is being added.
     */
    public SuppressionFileDescriptor getSuppressionFileDescriptor( String violationIdentifier );

    /**
     * @return collection of suppressed violations.
     */
    public Collection<IViolation> getSuppressedViolations();

    /**
     * @return collection of found errors (failed suppressions).
     */
    public Collection<IFileSuppressionFailure> getSuppressionFailures();

    /**
     * @return number of selected violations
     */
    public int getNumberOfSelectedViolations();
  }
  
  //-----------------------------------------------
  //
  //  METHODS
  //
  //-----------------------------------------------

 /**
  * Suppresses given violations.
  * 
  * @param violationPaths The violations to be suppressed.
  * @param comment Comment to save in the suppression(s).
  * @param monitor The progress monitor.
  * @param type Suppression type to be considered in selecting detectors for suppression.
  */
 public IFileSuppressionResult suppress( Collection<IViolation> violationPaths, String comment, IProgressMonitor monitor, ESuppressionType type );

 /**
  * Determines the file type of a file suppression file.
  * 
  * @param path Path to the suppression file.
  * @return File type code.
  */
 EFileSuppressionFileType getTypeOfSuppressionFile( String path );
  
 /**
  * Return the suppression file that is used for the given violation.
  * 
  * @param violation Violation to which the suppressions file is being found.
  */
 File getSuppressionFile( IViolation violation );
 
 /**
  * Return the suppression file pattern that is used for the given violation.
  * 
  * @param violation Violation for which we have to calculate the path of suppression source.
  */
 String getSuppressionFilePattern( IViolation violation );
}

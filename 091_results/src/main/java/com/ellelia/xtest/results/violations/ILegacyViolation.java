package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.ILanguageViolation;
import com.ellelia.xtest.results.sourcecontrol.SourceControlAttributes;
import com.ellelia.xtest.results.tasks.TaskAttributes;
import com.ellelia.xtest.results.xapi.ILegacyResult;

/**
 * Violation with legacy result support. LegacyResultUtil reads element descriptors only from this
 * type and gives an empty array for anything else. The compute methods return null when no
 * information exists.
 */
public interface ILegacyViolation  extends ILanguageViolation, ILegacyResult{

  /**
   * Returns the element descriptors.
   */
  public ILegacyViolationElementDescriptor[] getElementDescriptors();
  
  /**
   * Returns "Author" information of this violation.
   * 
   * @return name of the 'author' of this violation or <code>null</code> if no information is
   *         available.
   */
  public String computeAuthor();
  
  /**
   * Returns source control attributes of this violation
   * 
   * @return instance of {@link SourceControlAttributes} containing Source Control attributes of
   *         this violation or <code>null</code> if no attributes available.
   */
  public SourceControlAttributes computeSourceControlAttributes();
  
  /**
   * Returns task attributes of this violation.
   * 
   * @return instance of {@link TaskAttributes} or <code>null</code> if no attributes available.
   */
  public TaskAttributes computeTaskAttributes();
  
}

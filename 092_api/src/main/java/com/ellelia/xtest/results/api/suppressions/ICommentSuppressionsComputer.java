package com.ellelia.xtest.results.api.suppressions;

import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.SourceChange;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.io.File;
import java.util.List;

/**
 * Computer of source code in-File (comment) suppressions.
 */
public interface ICommentSuppressionsComputer extends IParasoftService {

  /**
   * Computes source code suppressions for a file.
   * 
   * @param fFile file to parse or <b>null</b> if not available
   * @param sContent Content of the file to analyze,
   * @return suppressions in the file or <b>null</b> if cannot be computed or not supported. 
   * @throws SuppressionsException when suppressions in the file cannot be loaded
   */
  public ICommentSuppressions getSuppressions( File fFile, 
                                               String sContent ) throws SuppressionsException;

  /**
   * Returns list of supported file extensions
   * 
   * @return list of supported file extensions
   */
  public String[] getFileExtensions();

  /**
   * Refresh list of supported file extensions
   * 
   * @param context service context
   */
  public void refreshFileExtensions( IParasoftServiceContext context );

  /**
   * Remove suppression comment(s) from line
   * 
   * @param line source code line to remove suppression from
   * @param sRuleOrCategory Rule or category name.
   * @return modified line or {@code null}
   */
  public String removeSuppressionComment( String line, String sRuleOrCategory );
  
  /**
   * Checks if can suppress current violation
   * 
   * @param violation to check
   * 
   * @return <code>true</code> if SourceRange of violation is single line and it is not part of multi-location result
   */
  public boolean canSuppress(IViolation violation);

  /**
   * Computes source code changes which add suppression comments for the given violations.
   * 
   * @param fFile          file to parse or {@code null} if not available which causes that {@code lines} must be set
   * @param lines          a content of the file to analyze
   * @param suppressables  violations that must be suppressed
   * @param sCharSetName   file encoding
   * @param suppressionType possible suppression type
   * @return A list of changes or {@code null} if changes cannot be computed (or not supported).
   */
  public List<SourceChange> computeCommentSuppressionChanges( File fFile, List<String> lines, List<ISuppressable> suppressables, String sCharSetName, SuppressionType suppressionType);

  /**
   * Possible suppression types
   */
  public enum SuppressionType {

    /**
     * Suppresses a given rule for a specific line
     */
    RuleForLine,

    /**
     * Suppresses a given rule for an entire file
     */
    RuleForFile,

    /**
     * Suppresses all rules for an entire file
     */
    AllRulesForFile
  } 


  /**
   * An item which can be suppressed by a comment: a rule at a result location.
   */
  public interface ISuppressable {
    /**
     * Together with the location, identifies which rule the suppression comment has to name.
     */
    public String getRuleId();
    /**
     * Gives the place where the comment is inserted, for example the line for RuleForLine.
     */
    public IResultLocation getResultLocation();
  }


  /**
   * Factory for {@link ICommentSuppressionsComputer}.
   */
  public interface Factory extends IParasoftServiceFactory<ICommentSuppressionsComputer, IParasoftServiceContext> {
  }
}

package com.ellelia.xtest.scope.api.authorship;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.util.Set;

/**
 * Front over the authorship computers. Its methods declare no checked exceptions, so computer
 * failures never reach callers as AuthorshipComputerException.
 */
public interface IAuthorshipService extends IParasoftService{

  IAuthorshipComputer[] getEnabledAuthorshipComputers();

  IAuthorshipComputer[] getAuthorshipComputers();

  String getDefaultAuthor();

  /**
   * @param file
   * @return empty string when author is unknown, otherwise author name
   */
  String lastAuthor( ITestableInput file );
  
  /**
   * @param file
   * @param lineNumber - set to negative value when file level support is requested
   * @return empty string when author is unknown for file or input
   */
  String lastAuthor( ITestableInput file, int lineNumber );
  
  /**
   * Range form of lastAuthor. The other overloads return an empty string, not null, for an unknown
   * author.
   */
  String lastAuthor( ITestableInput file, int startLine, int endLine );
  
  /**
   * @param input
   * @param startLine
   * @param endLine
   * @return empty string when author is unknown, otherwise author name
   */
  String topAuthor( ITestableInput input, int startLine, int endLine );
  
  /**
   * @param input
   * @return last modification time in milliseconds
   */
  long   lastModified( ITestableInput input );
  
  /**
   * @param input
   * @param timeInMs - when input was last analyzed
   * @return null if the input is not changed since last analysis or contains changed lines
   */
  int[] changedLines( ITestableInput input, long timeInMs );
  
  /**
   * Unlike IAuthorshipComputer.modifiedBy, there is no ignore set and no filter flag here.
   */
  Set<ITestableInput> lastModifiedBy(  Set<ITestableInput> inputs, String[] authors,
                                                IProgressMonitor monitor );
  
  Set<ITestableInput> 
  locallyModified( Set<ITestableInput> inputs, IProgressMonitor monitor );

  /**
   * Both bounds are in milliseconds, as in IAuthorshipComputer.modifiedBetween.
   */
  Set<ITestableInput> modifiedBetween(  Set<ITestableInput> inputs,
                                        long startDateInMs,
                                        long endDateInMs,
                                        IProgressMonitor monitor );

  /**
   * @param sourceFiles - working copy to be compared
   * @param branchName - branch
   * @param monitor
   */
  Set<ITestableInput> modifiedBetweenBranches(Set<ITestableInput> sourceFiles,
                                              String branchName,
                                              IProgressMonitor monitor);
  
  public interface Factory
    extends IParasoftServiceFactory<IAuthorshipService, IParasoftServiceContext>
  {
  }

}

package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.filters.IFilter;
import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;

/**
 * API for suppressions than can be created and read directly from stream. For details about 
 * suppressions see {@link ISuppression}.
 */
public interface IStorableSuppression extends ISuppression {

  /**
   * Returns path context of this suppression. This context is used by 
   * {@link com.ellelia.xtest.results.api.suppressions.ISuppressionsService} to filter violations 
   * out when this suppression is used.
   * <p>
   * @return Instance of context for this suppression
   */
  public IPathContext getContext();

  /**
   * Returns description of test result informing about violations that ends which necessity using 
   * suppression.
   * 
   * @return Result message of test results affected by this suppression
   */
  public String getResultMessage();

  /**
   * Set result message of test results affected by this suppression. 
   * 
   * @param message The result message
   */
  public void setResultMessage( String message );

  /**
   * Set suppression reason.
   * 
   * @param sReason Reason string that will be assigned to current suppression
   */
  public void setReason( String sReason );

  /**
   * Returns ID of rule affected by this suppression. If suppressed test does not have rule ID then
   * this method should return either <code>null</code> or some <code>String</code> uniquely identifying
   * this rule.
   *  
   * @return Rule ID of rule affected by this suppression or <code>null</code>
   */
  public String getRuleId();

  /**
   * Returns ID of test affected by this suppression. If suppressed test does not have test ID then
   * this method should return either <code>null</code> or some <code>String</code> uniquely identifying
   * this test.
   *  
   * @return Test ID of test affected by this suppression or <code>null</code>
   */
  public String getTestId();

  /**
   * Returns severity of test results affected by this suppression.
   * 
   * @return Severity of test results affected by this suppression
   */
  public int getSeverity();

  /**
   * Returns <code>true</code> if given suppression is equivalent to this suppression. During current 
   * suppression comparison all basic suppression data (like reason, user, date or context) should be omitted. 
   * Given suppression is equivalent to this suppression if has similar properties and behavior. Particular 
   * equivalent properties are dependent on concrete suppression implementation. 
   * 
   * @param suppression Suppression compared to this instance.
   * @return Return <code>true</code> if given suppression is equivalent to this suppression.
   */
  public boolean isEquivalent( IStorableSuppression suppression );

  /* 9.x Methods interface */

  /**
   * Returns filter which duplicate or is equivalent to the filter for test result data for which this
   * suppression should be applied. Filter should filter all results affected by this suppression.
   * Behavior of this filter should be compatible to behavior in filter returned in 9.x compatible preferences. 
   * <p>
   * This method solves compatibility with filters returned in <i>9.x</i> compatible lib preferences.
   *  
   * @param context Interface providing access to services mechanism
   * @return Filter of test results affected by this suppression.
   */
  public IFilter getFilter( IParasoftServiceContext context );

  /**
   * Checks initialization status of this suppression. Suppressions created by call to constructor 
   * are not  completed until their initialization. During initialization all required suppressions 
   * values are set.
   * <p>
   * This method is not declared in {@link ISuppression} because is specific for implementation of 
   * storable suppressions.
   *  
   * @return Return <code>true</code> after completing suppression initialization
   */
  public boolean isInitialized();

  /**
   * Returns class name compatible to class names returned by 
   * {@link com.ellelia.xtest.results.api.suppressions.ISuppressionsService#getSuppressionsClasses(String)}
   * method.
   * 
   * @return Class name of this suppression compatible to <i>9.x</i> compatible versions
   */
  public String get9xCompatibleClassName();

  /////////////////////////////////////////////////////////////////////////////
  //  Callback interfaces for suppression persistence
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Loads suppressions data from event stream. Next invocation of this method is ignored.
   * <p>
   * This is callback for persistence mechanism. 
   * 
   * @param reader XML stream for reading suppressions data
   */
  public void load( XMLEventReader reader );

  /**
   * Stores suppressions data to event stream. Store methods should be invoked by suppression service 
   * after calling {@link #load(XMLEventReader)} method for all suppressions read directly from 
   * persistence storage.
   * <p>
   * This is callback for persistence mechanism. 
   * 
   * @param factory Event factory used to help in xml elements creation
   * @param writer XML stream for writing suppressions data
   */
  public void store( XMLEventFactory factory, XMLEventWriter writer );

}

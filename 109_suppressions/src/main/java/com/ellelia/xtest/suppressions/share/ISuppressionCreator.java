package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;

import java.util.List;

/**
 * One of basic API enabling suppression handling in <i>Parasoft</i> products. 
 * Creates instances of {@link IStorableSuppression} objects.
 */
public interface ISuppressionCreator {

  /** 
   * Returns list of class names of all suppressions that can be created by this creator.
   * 
   * @return List of class names of suppressions that can be created by this creator
   */
  public List<String> getSuppressionClassNames();

  /** 
   * Returns type of suppressed result. Can return <code>null</code>.
   * Every violation that can be suppressed have to extend this class or its subclass. 
   * 
   * @return Type of suppressed violation or <code>null</code> not client takes responsibility 
   * for validation suppressed object with suppressor. 
   */
  public Class<? extends IViolation> getSuppressedClass();

  ///////////////////////////////////////////////////////////////////////////////
  //  Suppression creation API
  ///////////////////////////////////////////////////////////////////////////////

  /**
   * Returns new suppression of suppression type defined by this creator. Created suppression is in 
   * state before invocation initialization mechanism. 
   * 
   * @param pathContext Context for which suppression should be created  
   * @return Created suppression that is not initialized yet
   * @throws SuppressionsException in case of other reasons established by creator 
   */
  public IStorableSuppression createSuppression( IPathContext pathContext ) throws SuppressionsException;

  /**
   * Returns new suppression for <code>toSuppress</code> result. This method should be invoked only if
   * {@link #canCreateSuppression(IViolation)} returned <code>true</code> for given <code>toSuppress</code> 
   * result. All client responsibility is thoroughly checking returned suppression service state before using it.
   * 
   * @param toSuppress Result of test for witch suppression should be generated
   * @param sReason Reason of creation suppression. Can be empty or <code>null</code>
   * @return Suppression of result <code>toSuppress</code>    
   *
   * @throws SuppressionsException in case of any serious suppression creation error or wrong arguments
   */
  public IStorableSuppression createSuppression( IViolation toSuppress, String sReason )
      throws SuppressionsException;

  /**
   * Returns <code>true</code> if given class of suppression can be created by this creator.
   * 
   * @param sClassName Class name that should be checked
   * @return true if given class can be created
   */
  public boolean canCreateSuppression( String sClassName );

  /**
   * Returns <code>true</code> if <code>toSuppress</code> can be suppressed by suppression created
   * by {@link #createSuppression(IViolation, String)}
   * 
   * @param toSuppress Result of test for witch creation of suppression should be verified  
   * @return true if suppression can be created for testResult
   */
  public boolean canCreateSuppression( IViolation toSuppress );

  /**
   * Returns proper suppression context of passed violation. 
   * @param toSuppress Result of test for witch context should be created  
   * @return files context if proper context exist.
   * @throws SuppressionsException problems with context allocation.
   */
  public IPathContext getContext( IViolation toSuppress ) throws SuppressionsException;

}

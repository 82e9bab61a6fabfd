package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;

import java.util.Map;

/**
 * Maintains presentation of element
 */
public interface IPresentationProvider {

  /**
   * Returns presentation of the pointed element
   * 
   * @param pointer of element which presentation is requested
   * @return presentation of element
   */
  ElementPresentation getPresentation( IFlowPathElementPointer pointer );

  
  /**
   * Calculates and stores element presentations for violations.
   * 
   * @throws PresentationException when presentations cannot be calculated
   */
  void calculatePresentations() throws PresentationException;
  
  /**
   * Returns error message.
   * <ul>
   * <li>For format message all parameters have to be already resolved</li>
   * <li>For variable message formatted parameters should be provided
   * using {@code parameters} parameter</li>
   * </ul>
   * 
   * @param formattedParameters parameters to use in variable message, may be
   * {@code null} for format message
   * @return formatted message kind of remark
   */
  String getErrorMessage( IViolation violation, Map<String, String> formattedParameters );
  
  /**
   * @return path marker localization key and parameters
   */
  String getPointMessage( IViolation violation );
  
  /**
   * @return cause localization key and parameters
   */
  String getCauseMessage( IViolation violation );
  
  /**
   * @return tracked variables localization key and parameters
   */
  String getTrackedVariablesMessage( IViolation violation );
}

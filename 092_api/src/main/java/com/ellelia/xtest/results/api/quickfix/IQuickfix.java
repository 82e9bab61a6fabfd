package com.ellelia.xtest.results.api.quickfix;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.results.api.IViolation;

import java.util.List;

/**
 * Provides information about possible quickfix for a violation.
 */
public interface IQuickfix {


  /**
   * Return a label for the quickfix.
   * 
   * @param violation
   *          the  violation for which quickfixes are requested.
   * @return label describing an automation, e.g. "Remove unused imports".
   */
  public String getLabel( IViolation violation );

  /**
   * Return a proposal for the quickfix.
   * 
   * @param violation
   *          the  violation for which quickfixes are requested.
   * @return proposal in form of source code diff.
   */
  public String getProposal( IViolation violation );

  /**
   * Return if violations with quickfix can be group and run together.
   * 
   * @return true if it aggregate with other violation.
   */
  public boolean isAggregable();

  /**
   * Return the group label of a quickfix
   * 
   * @return group label describing an automation, e.g. "Remove unused imports".
   */
  public String getGroupLabel();

  /**
   * Return provider id of a quickfix
   * 
   * @return provider id describing an automation, e.g. "xtest.quickfix.java_formatter".
   */
  public String getProviderId();
  
  /**
   * Check if this quickfix only supports execution in run phase (e.g. source changes cannot be 
   * computed before an action).
   * @return boolean specifying if this quickfix can only be call in run phase
   */
  public boolean onlyRunPhase();

  /**
   * Execute automation.
   * 
   * @param  violations the violations that will be fixed.
   * @param  monitor is used for reporting progress.
   * @return the status of the automation.
   */
  public IQuickfixStatus run( List<IViolation> violations, IProgressMonitor monitor );
}

package com.ellelia.xtest.results.api.quickfix;

import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.services.api.IParasoftService;

import java.util.List;

/**
  * An interface of a <i>Parasoft Service</i> which allows to register violation quickfixes.
  */
public interface IQuickfixProviderService extends IParasoftService {

  /**
   * Checks whether there are quickfix for a violation.
   * 
   * @param  violation  to check
   * 
   * @return <code>true</code> if there is at least one quickfix
   */
  public boolean hasQuickfixes( IViolation violation );

  /**
   * Returns quickfixes for a violation.
   * 
   * @param  violation to check
   * 
   * @return list of quickfixes
   */
  public List<IQuickfix> getQuickfixes( IViolation violation );
  
  /**
   * Returns quickfix/violation mapping
   * 
   * @param  violations to check
   * @return mapping between quickfixes and violations
   */
  public QuickfixMap getQuickfixes( List<IViolation> violations );

  /**
   * @return the internationalized job name used to run all quickfixes
   */
  public String getQuickfixJobName();

  /**
   * Return provider id of the service
   * 
   * @return provider id describing a provider of automations, e.g. "xtest.quickfix.portal".
   */
  public String getProviderId();
}

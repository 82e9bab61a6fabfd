/*
 * Sub-CFG repositorial for a model graph that also carries a completed-throws-model flag, which
 * starts false and changes only through its setter.
 */
package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;

public class ModelCfgRepositorial extends SubCfgRepositorial 
{
  private static final long serialVersionUID = 1L;

  private boolean _bCompletedThrowsModel = false;

  public ModelCfgRepositorial(IRWCfg cfg)
  {
    super(cfg);
  }
  
  public final void setCompletedThrowsModel(boolean bCompleteThrowsModel)
  {
    _bCompletedThrowsModel = bCompleteThrowsModel;
  }
  
  public final boolean isCompletedThrowsModel()
  {
    return _bCompletedThrowsModel;
  }
}

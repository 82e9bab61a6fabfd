package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.ICfg;

/**
 * Represents a CFG that may jump to an exception-only block during control flow
 * processing.
 */
public interface IExceptionBlock extends ICfg, IExceptionBlockElement
{
  // empty
}

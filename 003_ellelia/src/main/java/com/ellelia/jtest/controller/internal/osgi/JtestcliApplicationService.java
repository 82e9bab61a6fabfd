/*
 * Application service that reports no IDE type, returning null from getIDEType.
 */
package com.ellelia.jtest.controller.internal.osgi;

import com.ellelia.jtest.common.api.IJtestApplicationService;

public class JtestcliApplicationService implements IJtestApplicationService
{
  public EIDEType getIDEType()
  {
    return null;
  }
}

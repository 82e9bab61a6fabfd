package com.ellelia.jtest.controller;

import com.ellelia.jtest.controller.api.exceptions.ExitCodeException;

import java.util.Properties;

/**
 * Flow controler interface
 */
public interface IFlowControler
{

  /**
   * Flow execution in Jtest
   * 
   * @param p - properties to be used in flow execution
   * @throws ExitCodeException 
   *
   */
	public void executeFlow( Properties p ) throws ExitCodeException;

}

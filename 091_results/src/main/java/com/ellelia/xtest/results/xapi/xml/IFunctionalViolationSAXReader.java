/*
 * Lets a violation reader receive a shared traffic reader.
 */
package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.results.xml.ResultTrafficReader;

public interface IFunctionalViolationSAXReader extends IViolationSAXReader {

  public void setTrafficReader( ResultTrafficReader trafficReader );

}

package com.ellelia.xtest.common.xml;

import java.io.OutputStream;

import javax.xml.transform.Result;

/**
 * Provides a transformation result for a given output stream.
 */
public interface IResultProvider {

  /**
   * Implementations wrap out as the target of an XSLT or DOM transformation.
   */
  Result getResult( OutputStream out );

}

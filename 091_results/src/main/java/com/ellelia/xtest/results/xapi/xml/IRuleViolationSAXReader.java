/*
 * Lets a single violation reader receive a rules import handler.
 */
package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.results.api.importer.IRulesImportHandler;

public interface IRuleViolationSAXReader extends IViolationSAXReader {

  public void setRulesImportHandler( IRulesImportHandler rulesImportHandler );

}

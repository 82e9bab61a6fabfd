/*
 * Lets a violations reader receive a rules import handler.
 */
package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.results.api.importer.IRulesImportHandler;

public interface IRuleViolationsSAXReader extends IViolationsSAXReader {

  public void setRulesImportHandler( IRulesImportHandler rulesImportHandler );

}

package com.ellelia.xtest.coverage.factories;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.coverage.internal.xml.CoveredLocMetadata;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Interface for classes which saves to XML and reads from XML coverage data of some coverage type.
 */
public interface ICoverageInfoXmlStorage<T extends ICoverageInfo> {

  /**
   * Save data to XML. Should be only one writer per data type per writer type.
   */
  public void store(T data, CoveredLocMetadata metadata, XMLStreamWriter xsw, IParasoftServiceContext context)
      throws CoverageException, XMLStreamException;

  /**
   * Create a reader which can read coverage data of that type.
   */
  public ICoverageInfoSAXReader<T> getReader( String sFromParserName, ITestableInput resource,
      Map<String, TestCaseIdentifier> staticTestCaseMap, Map<String, CoverableItem> coverablesMap );
}

package com.ellelia.xtest.flowanalysis.api.dumping;

import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.flowanalysis.api.FatalGraphCreationException;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfg;

import org.w3c.dom.Document;

/**
 * Utility for storing {@link ICfg} graphs with all nessesary internal data stored in the XML <code>Document</code>.
 *
 */
public interface ICfgXmlDumper {

  /**
   * Stores given control flow graph <code>graph</code> in internal XML format.
   *
   * @param graph the control flow graph to store
   * @return XML document
   */
  Document dumpGraphToXml( ICfg graph ) throws XMLException, FatalGraphCreationException;

}

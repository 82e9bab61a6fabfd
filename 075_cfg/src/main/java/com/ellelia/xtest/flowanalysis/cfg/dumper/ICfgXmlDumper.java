package com.ellelia.xtest.flowanalysis.cfg.dumper;

import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.FatalGraphCreationException;

import org.w3c.dom.Document;

/**
 * This interface is responsible for converting the CFG API data to XML
 * document.
 */
public interface ICfgXmlDumper
{
   /**
    * This method is responsible for dumping CFG graph to xml document.
    *
    * @param cfg Graph to be dumped.
    * @return Xml document.
    */
   public Document dumpGraphToXml( ICfg cfg )
      throws XMLException, FatalGraphCreationException;

}

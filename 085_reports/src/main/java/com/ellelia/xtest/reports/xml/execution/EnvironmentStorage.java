/*
 * Writes the environments handed over by the environment sorter to the XML stream as Env elements.
 * Each Env element carries envRef and name attributes and has one nested Var element per variable.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.sorter.EnvironmentXmlSorter;
import com.ellelia.xtest.reports.xml.sorter.ISortableData;
import com.ellelia.xtest.reports.xml.sorter.ISortableItemStorage;
import com.ellelia.xtest.results.api.IEnvironment;
import com.ellelia.xtest.results.api.IEnvironmentVariable;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class EnvironmentStorage implements ISortableItemStorage<IEnvironment>{

  @Override
  public void storeItems( PartialReportGenerationInfo generationInfo, XMLStreamWriter writer, List<ISortableData<IEnvironment>> results ) throws ReportException {
    // Each item must be an EnvironmentXmlSorter.EnvironmentData, and any other ISortableData
    // implementation fails the cast with a ClassCastException.
    for(ISortableData<IEnvironment> sortableData : results){
      storeItem(writer, (EnvironmentXmlSorter.EnvironmentData)sortableData);
    }
  }

  private void storeItem(XMLStreamWriter writer, EnvironmentXmlSorter.EnvironmentData environmentData ) throws ReportException {
    IEnvironment environment = environmentData.getData();
    // An item with no environment, or whose reference id is empty or blank, writes nothing and
    // does not stop the remaining items.
    if(environment==null){
      return;
    }
    String environmentRef = environmentData.getEnvironmentRef();
    if(UString.isEmptyTrimmed(environmentRef)){
      return;
    }
    try{
      // Var elements are nested inside Env, so the writeEndElement after the loop closes this
      // start element and must stay after the loop.
      writer.writeStartElement("Env");
      XMLUtil.setAttribute( writer, "envRef", environmentRef, false );
      XMLUtil.setAttribute( writer, "name", environment.getName(), false );
      for(IEnvironmentVariable var : environment.getVariables()){
        writer.writeStartElement("Var");
        XMLUtil.setAttribute( writer, "name", var.getName(), false );
        XMLUtil.setAttribute( writer, "value", var.getValue(), false );
        writer.writeEndElement();
      }
      writer.writeEndElement();
    }
    catch( XMLStreamException xmlse ) {
      // Stream errors are wrapped in ReportException, which is the only checked exception
      // storeItems declares.
      throw new ReportException(xmlse);
    }
    
  }

}

/*
 * Lets a node write itself to an XMLStreamWriter.
 */
package com.ellelia.xtest.reports.xml.execution;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public interface IFunctionalOutputNode
{
  void store( XMLStreamWriter writer )
    throws XMLStreamException;
}

/*
 * Writes each sorted FunctionalTestDetail as a FuncTestDetail element with a testRef attribute.
 * Inside it, each output becomes a FuncTool element, and assertion outputs nest Assertion elements
 * recursively to any depth. Items with a blank test id or no outputs produce no element at all.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.sorter.ISortableData;
import com.ellelia.xtest.reports.xml.sorter.ISortableItemStorage;
import com.ellelia.xtest.results.api.IFunctionalAssertion;
import com.ellelia.xtest.results.api.IFunctionalAssertions;
import com.ellelia.xtest.results.api.IFunctionalOutput;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class FunctionalTestDetailsStorage
  implements ISortableItemStorage<FunctionalTestDetail>
{
  public void storeItems( PartialReportGenerationInfo info, XMLStreamWriter writer, List<ISortableData<FunctionalTestDetail>> dataItems )
    throws ReportException
  {
    for( ISortableData<FunctionalTestDetail> sortableData : dataItems ) {
      storeItem( writer, sortableData );
    }
  }

  /**
   * Returns without writing anything for a null writer, null data, a test id that is empty after
   * trimming, or an empty output list.
   */
  private void storeItem( XMLStreamWriter writer, ISortableData<FunctionalTestDetail> sortableData )
    throws ReportException
  {
    if( writer == null ) {
      return;
    }

    FunctionalTestDetail data = sortableData.getData();
    if( data == null ) {
      return;
    }

    String testId = data.getTestId();
    if( UString.isEmptyTrimmed( testId ) ) {
      return;
    }

    List<IFunctionalOutput> outputs = data.getChildren();
    if( outputs == null || outputs.isEmpty() ) {
      return;
    }

    try {
      writer.writeStartElement( "FuncTestDetail" );

      // The blank check above already rejected null, so testRef is always written here.
      if( testId != null ) {
        XMLUtil.setAttribute( writer, "testRef", testId );
      }

      for( IFunctionalOutput output : outputs ) {
        storeItem( writer, output );
      }

      writer.writeEndElement();
    }
    catch( XMLStreamException xmlse ) {
      throw new ReportException( xmlse );
    }
  }

  /**
   * Only assertion outputs get type="Assertion"; other outputs carry no type attribute.
   */
  private void storeItem( XMLStreamWriter writer, IFunctionalOutput output )
    throws XMLStreamException
  {
    writer.writeStartElement( "FuncTool" );
    if( output instanceof IFunctionalAssertions ) {
      XMLUtil.setAttribute( writer, "type", "Assertion" );
    }

    String id = output.getId();
    if( id != null ) {
      XMLUtil.setAttribute( writer, "id", id );
    }

    String name = output.getName();
    if( name != null ) {
      XMLUtil.setAttribute( writer, "name", name );
    }

    if( output instanceof IFunctionalAssertions ) {
      List<IFunctionalAssertion> list = ((IFunctionalAssertions)output).getAssertions();
      for( IFunctionalAssertion item : list ) {
        storeItem( writer, item );
      }
    }

    writer.writeEndElement();
  }

  /**
   * Writes this assertion's attributes, then nests its sub-assertions inside its element. A null
   * sub-list ends the recursion at that level.
   */
  private void storeItem( XMLStreamWriter writer, IFunctionalAssertion assertion )
    throws XMLStreamException
  {
    writer.writeStartElement( "Assertion" );

    String id = assertion.getId();
    if( id != null ) {
      XMLUtil.setAttribute( writer, "id", id );
    }

    String name = assertion.getName();
    if( name != null ) {
      XMLUtil.setAttribute( writer, "name", name );
    }

    String desc = assertion.getDescription();
    if( desc != null ) {
      XMLUtil.setAttribute( writer, "desc", desc );
    }

    String type = assertion.getType();
    if( type != null ) {
      XMLUtil.setAttribute( writer, "type", type );
    }

    String xpath = assertion.getXPath();
    if( xpath != null ) {
      XMLUtil.setAttribute( writer, "xpath", xpath );
    }

    List<IFunctionalAssertion> list = assertion.getAssertions();
    if( list != null ) {
      for( IFunctionalAssertion item : list ) {
        storeItem( writer, item );
      }
    }

    writer.writeEndElement();
  }

}

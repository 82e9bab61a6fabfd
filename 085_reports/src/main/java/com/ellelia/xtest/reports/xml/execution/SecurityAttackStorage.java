/*
 * Writes sorted security attack entries as XML. storeItems walks the list in the order given and
 * hands each entry to storeItem, which emits one empty Attack element with the entry's reference
 * as id and its text as data.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.sorter.ISortableData;
import com.ellelia.xtest.reports.xml.sorter.ISortableItemStorage;
import com.ellelia.xtest.reports.xml.sorter.SecurityAttacksXmlSorter;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SecurityAttackStorage implements ISortableItemStorage<String>
{

  @Override
  public void storeItems( PartialReportGenerationInfo generationInfo, XMLStreamWriter writer,
      List<ISortableData<String>> results ) throws ReportException
  {
    for( ISortableData<String> sortableData : results ) {
      // The cast assumes every entry is the security attacks sorter's data type; any other
      // ISortableData implementation fails here with a ClassCastException.
      storeItem( writer, (SecurityAttacksXmlSorter.SecurityAttacksData)sortableData );
    }
  }

  private void storeItem( XMLStreamWriter writer, SecurityAttacksXmlSorter.SecurityAttacksData sortableData ) throws ReportException
  {
    String data = sortableData.getData();
    // Entries with null data or a blank reference are skipped silently, so no Attack element is
    // written without an id.
    if( data == null ) {
      return;
    }
    String ref = sortableData.getRef();
    if( UString.isEmptyTrimmed( ref ) ) {
      return;
    }
    try {
      writer.writeStartElement( "Attack" );
      XMLUtil.setAttribute( writer, "id", ref, false );
      XMLUtil.setAttribute( writer, "data", data, false );

      writer.writeEndElement();
    }
    catch( XMLStreamException xmlse ) {
      throw new ReportException( xmlse );
    }
  }

}

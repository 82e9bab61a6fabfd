/*
 * Writes sorted security categories as XML, one empty Category element per entry, in the order of
 * the list. storeItems casts each entry to the security categories sorter's data type, and
 * storeItem filters out incomplete entries. It gathers the attributes into a map through
 * addTrafficAttributes and then writes them, and stream errors surface as ReportException.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.sorter.ISortableData;
import com.ellelia.xtest.reports.xml.sorter.ISortableItemStorage;
import com.ellelia.xtest.reports.xml.sorter.SecurityCategoriesXmlSorter;
import com.ellelia.xtest.results.api.IFunctionalSecurityCategory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SecurityCategoryStorage implements ISortableItemStorage<IFunctionalSecurityCategory>
{

  @Override
  public void storeItems( PartialReportGenerationInfo generationInfo, XMLStreamWriter writer,
      List<ISortableData<IFunctionalSecurityCategory>> results ) throws ReportException
  {
    for( ISortableData<IFunctionalSecurityCategory> sortableData : results ) {
      storeItem( writer, (SecurityCategoriesXmlSorter.SecurityCategoriesData)sortableData );
    }
  }

  private void storeItem( XMLStreamWriter writer, SecurityCategoriesXmlSorter.SecurityCategoriesData sortableData ) throws ReportException
  {
    IFunctionalSecurityCategory data = sortableData.getData();
    // An entry without a category or with a blank reference produces no element at all.
    if( data == null ) {
      return;
    }
    String ref = sortableData.getRef();
    if( UString.isEmptyTrimmed( ref ) ) {
      return;
    }
    // A HashMap keeps no insertion order, so the attributes reach the writer in an order that need
    // not follow the puts below.
    Map<String, String> attrMap = new HashMap<>();
    addTrafficAttributes( attrMap, ref, data );

    try {
      writer.writeStartElement( "Category" );

      for( Map.Entry<String, String> attr : attrMap.entrySet() ) {
        XMLUtil.setAttribute( writer, attr.getKey(), attr.getValue(), false );
      }

      writer.writeEndElement();
    }
    catch( XMLStreamException xmlse ) {
      // Wrapping keeps the storage method's contract of throwing only ReportException; the start
      // element may already have been written when this happens.
      throw new ReportException( xmlse );
    }

  }

  private void addTrafficAttributes( Map<String, String> attrMap, String ref,
      IFunctionalSecurityCategory securityCategory )
  {
    // The reference becomes the id attribute; the other values are copied from the category as
    // they are, with no check for null values here.
    attrMap.put( "id", ref );
    attrMap.put( "name", securityCategory.getName() );
    attrMap.put( "desc", securityCategory.getDescription() );
    attrMap.put( "solution", securityCategory.getSolution() );
    attrMap.put( "refInfo", securityCategory.getReference() );
    attrMap.put( "risk", securityCategory.getRisk() );
    attrMap.put( "cwe", securityCategory.getCWE() );
    attrMap.put( "owasp", securityCategory.getOwaspId() );
    attrMap.put( "confidence", securityCategory.getConfidence() );
  }

}

/*
 * Writes accessibility rules as XML elements on behalf of the rules sorter. storeItems casts each
 * entry to AxeRulesXmlSorter.AxeRulesData, so it only accepts entries of that type. Each rule
 * becomes one AxeRule element whose attributes come from the rule's fields. When the rule has
 * success criteria, they are written as a nested SuccessCriteria block.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.sorter.AxeRulesXmlSorter;
import com.ellelia.xtest.reports.xml.sorter.ISortableData;
import com.ellelia.xtest.reports.xml.sorter.ISortableItemStorage;
import com.ellelia.xtest.results.api.IAxeRule;
import com.ellelia.xtest.results.api.ISuccessCriterion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class AxeRuleStorage implements ISortableItemStorage<IAxeRule> {

  @Override
  public void storeItems( PartialReportGenerationInfo generationInfo, XMLStreamWriter writer, List<ISortableData<IAxeRule>> results )
      throws ReportException {
    for ( ISortableData<IAxeRule> sortableData : results ) {
      // A sortable entry of any other type throws ClassCastException here, which ReportException
      // does not wrap.
      storeItem( writer, (AxeRulesXmlSorter.AxeRulesData)sortableData );
    }
  }

  private void storeItem( XMLStreamWriter writer, AxeRulesXmlSorter.AxeRulesData sortableData ) throws ReportException {
    IAxeRule data = sortableData.getData();
    // Entries without a rule are skipped and nothing is written for them.
    if ( data == null ) {
      return;
    }
    String ref = sortableData.getRef();
    // A null, empty or whitespace-only ref also skips the entry, so every written element has a
    // usable id.
    if ( UString.isEmptyTrimmed( ref ) ) {
      return;
    }
    
    // The map is a HashMap, so the order of the attributes in the output is not fixed.
    Map<String, String> attrMap = new HashMap<String, String>();
    addRuleAttribues( attrMap, ref, data );

    try {
      writer.writeStartElement( "AxeRule" );
      for ( Map.Entry<String, String> attr : attrMap.entrySet() ) {
        XMLUtil.setAttribute( writer, attr.getKey(), attr.getValue(), false );
      }

      // Serialize success criteria
      List<ISuccessCriterion> criteria = data.getSuccessCriteria();
      // A null or empty criteria list writes no SuccessCriteria element at all.
      if ( criteria != null && !criteria.isEmpty() ) {
        writer.writeStartElement( "SuccessCriteria" );
        for ( ISuccessCriterion criterion : criteria ) {
          writer.writeStartElement( "SuccessCriterion" );
          XMLUtil.setAttribute( writer, "label", criterion.getLabel() );
          XMLUtil.setAttribute( writer, "url", criterion.getUrl() );
          writer.writeEndElement();
        }
        writer.writeEndElement();
      }

      // Closes AxeRule and must follow the nested criteria block so that the block stays inside
      // it.
      writer.writeEndElement();
    }
    catch ( XMLStreamException xmlse ) {
      // Stream failures are rethrown as ReportException and stop the rest of the list.
      throw new ReportException( xmlse );
    }
  }

  private void addRuleAttribues( Map<String, String> attrMap, String ref, IAxeRule axeRule ) {
    // id holds the reference number and label holds the rule id, so a rule "x" with ref "3" gives
    // id="3" label="x".
    attrMap.put( "id", ref );
    attrMap.put( "label", axeRule.getRuleId() );
    attrMap.put( "name", axeRule.getName() );
    attrMap.put( "cat", axeRule.getCategory() );
    attrMap.put( "desc", axeRule.getDescription() );
    attrMap.put( "impact", axeRule.getImpact() );
    attrMap.put( "referenceInfo", axeRule.getReferenceInfo() );
    attrMap.put( "tags", axeRule.getTags() );
  }
}

/*
 * Reads and rewrites the default parameter values declared in a rule description body.
 * collectRuleDefaultParameters walks the body's parameters and threshold elements and builds a map
 * from simple (rule-id-unprefixed) parameter ids to default values. Complex tables are first
 * rebuilt as TextTable objects from their columns, predefinedRows and childTable elements, then
 * turned into properties by ComplexParameterFactory. copyBodyAndApplyNewDefaultParamValues goes
 * the other way: it deep-copies the body and swaps the old rule id prefix in id attributes for a
 * new one. It then writes new defaults back into param, radioGroup, complexParamTable and
 * threshold elements, regenerating table rows with 1-based ids that the reading path can resolve
 * again.
 */
package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.ConfigurationException;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.internal.rules.params.ComplexParameterFactory;
import com.ellelia.xtest.configuration.internal.rules.params.TextRow;
import com.ellelia.xtest.configuration.internal.rules.params.TextRow.TRowBuilder;
import com.ellelia.xtest.configuration.internal.rules.params.TextTable;
import com.ellelia.xtest.configuration.internal.rules.params.TextTable.TTableBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stateless static helpers; the copy path edits only elements it has just created, never the
 * source body.
 */
public class RuleParametersUtil {

   /**
    * Collects default parameters values for the specified rule.
    *
    * @param rule
    *
    * @return collected rule default parameters values.
    *
    * @throws ConfigurationException
    */
   public static Map<String, String> collectRuleDefaultParameters( IRuleDescription rule ) throws ConfigurationException {

      // Keys are simple parameter ids, and a later element with the same simple id replaces an
      // earlier value; threshold elements are read after all parameters elements, so a threshold
      // default overwrites a parameter whose simple id is Threshold.
      Map<String, String> defaultParameters = new HashMap<String, String>();

      IRuleDescriptionBody body = rule.getBody();
      // A rule without a body yields an empty map rather than an error.
      if( body != null ) {
         // Each parameters element is walked recursively, so param, radioGroup and
         // complexParamTable entries are found at any depth below it.
         for( IRuleDescriptionBody.Element parametersElement : body.getElements( "parameters" ) ) {
            collectRuleDefaultParameters( rule, parametersElement, defaultParameters );
         }
         for( IRuleDescriptionBody.Element thresholdElement : body.getElements( "threshold" ) ) {
            collectRuleDefaultThresholdParameter( rule, thresholdElement, defaultParameters );
         }
      }

      // An empty result is returned as the shared immutable empty map, so callers must not add to
      // the returned map; a non-empty result is the mutable HashMap built here.
      return defaultParameters.isEmpty() ? Collections.<String, String>emptyMap() : defaultParameters;
   }

   /**
    * Handles one element and then recurses into all of its children, including those of elements
    * it already matched, so a param nested inside a complexParamTable or any unrecognised wrapper
    * is still collected. Values are stored under the simple id from convertToSimpleParamId.
    */
   private static void collectRuleDefaultParameters( IRuleDescription rule,
                                                     IRuleDescriptionBody.Element element,
                                                     Map<String, String> defaultParameters ) throws ConfigurationException {
      if( "param".equals( element.getName() ) ) {

         String id = element.getAttributes().get( "id" );
         String value = element.getAttributes().get( "defaultValue" );
         // A param without an id aborts the whole collection with ConfigurationException, while a
         // missing default only logs.
         if( id == null ) {
            throw new ConfigurationException( "Param element has no id  attribute. Rule id:" + rule.getRuleId() );
         }
         // A missing defaultValue leaves the parameter out of the map instead of storing null.
         if( value != null )
            defaultParameters.put( convertToSimpleParamId( rule, id ), value );
         else {
            Logger.getLogger().debug( "Missing default value. Rule id: " + rule.getRuleId() );
         }
      }
      else if( "radioGroup".equals( element.getName() ) ) {
         String id = element.getAttributes().get( "id" );
         // Starts as an empty string, so a group with no radioItem marked checked still gets an
         // entry with an empty-string default.
         String value = "";
         for( IRuleDescriptionBody.Element child : element.getChildren() ) {
            if( "radioItem".equals( child.getName() ) ) {
               String defaultValue = child.getAttributes().get( "defaultValue" );
               // Only the first radioItem whose defaultValue is exactly checked is used; the break
               // ignores any later checked items.
               if( "checked".equals( defaultValue ) ) {
                  value = child.getAttributes().get( "value" );
                  break;
               }
            }
         }
         if( id == null ) {
            throw new ConfigurationException( "radioGroup element has no id attribute. Rule id:" + rule.getRuleId() );
         }
         // Value can be null here only when the checked radioItem lacks a value attribute; the
         // empty-string start value never triggers this.
         if( value == null ) {
            throw new ConfigurationException( "radioItem element has no value attribute. Rule id:" + rule.getRuleId() );
         }
         defaultParameters.put( convertToSimpleParamId( rule, id ), value );
      }
      else if( "complexParamTable".equals( element.getName() ) ) {
         // A table without predefinedRows yields null and contributes no defaults, while a table
         // without columns throws.
         TextTable textTable = collectPredefinedRows( rule, element );
         if( textTable != null ) {
            String readerName = element.getAttributes().get( "reader" );
            // The reader attribute is passed along to ComplexParameterFactory; each resulting
            // property key is reduced to a simple id just like an ordinary param id.
            Properties properties = ComplexParameterFactory.getProperties( textTable, readerName );
            if( properties != null ) {
               properties.forEach( ( key, propertyValue ) -> defaultParameters.put( convertToSimpleParamId( rule, (String)key ),
                                                                                    (String)propertyValue ) );
            }
         }
      }

      for( IRuleDescriptionBody.Element child : element.getChildren() ) {
         collectRuleDefaultParameters( rule, child, defaultParameters );
      }
   }

   /**
    * Every threshold element writes the same fixed key, so with several threshold elements the
    * last one with a usable defaultValue wins; values that UString.isEmpty rejects are skipped
    * with a debug log.
    */
   private static void collectRuleDefaultThresholdParameter( IRuleDescription rule,
                                                             IRuleDescriptionBody.Element element,
                                                             Map<String, String> defaultParameters )
      throws ConfigurationException {
      final String thresholdId = "Threshold";
      String value = element.getAttributes().get( "defaultValue" );
      if( !UString.isEmpty( value ) ) {
         defaultParameters.put( thresholdId, value );
      }
      else {
         Logger.getLogger().debug( "Missing threshold default value. Rule id: " + rule.getRuleId() );
      }
   }

   /**
    * Collect predefined rows of table specified by <code>tableElement</code> 
    * 
    * @param rule
    * @param tableElement complexParamTable element
    * @return {@link TextTable} holding rows or <code>null</code> if no predefined rows exist
    * @throws ConfigurationException
    */
   private static TextTable collectPredefinedRows( IRuleDescription rule, IRuleDescriptionBody.Element tableElement )
      throws ConfigurationException {

      // The id may be null; it is used only as the built table's id and in error messages.
      String tableId = tableElement.getAttributes().get( "id" );

      List<IRuleDescriptionBody.Element> tableChildren = tableElement.getChildren();
      IRuleDescriptionBody.Element columnsElement = null;
      IRuleDescriptionBody.Element rowsElement = null;
      List<IRuleDescriptionBody.Element> childTables = null;

      // Children with other names are ignored; if columns or predefinedRows occurs more than once,
      // the last occurrence is used, while every childTable is kept in document order.
      for( IRuleDescriptionBody.Element child : tableChildren ) {

         switch( child.getName() ) {
            case "columns":
               columnsElement = child;
               break;
            case "predefinedRows":
               rowsElement = child;
               break;
            case "childTable":
               if( childTables == null ) {
                  childTables = new ArrayList<>();
               }
               childTables.add( child );
               break;
         }
      }
      if( columnsElement == null ) {
         throw new ConfigurationException( "Error collecting default parameters for rule " + rule.getRuleId()
            + ". Table has no columns. Table id: " + tableId );
      }
      // No predefined rows means no default for this table, signalled to the caller by null.
      if( rowsElement == null ) {
         return null;
      }

      String[] columnIds = readColumns( columnsElement );

      TTableBuilder tableBuilder = new TTableBuilder( tableId, columnIds );
      // Row builders are keyed by row id so child tables can attach to them through
      // refParentRowId.
      Map<String, TRowBuilder> rows = readPredefinedRows( rowsElement, columnIds );
      // Child tables are read before the rows are created below, so each child table is attached
      // to its parent row builder before that row is built.
      if( childTables != null ) {
         for( IRuleDescriptionBody.Element childTable : childTables ) {
            readChildTable( rule, childTable, rows );
         }
      }
      // LinkedHashMap iteration keeps rows in document order; a duplicated row id keeps the first
      // row's position but the later row's values.
      for( TRowBuilder rowBuilder : rows.values() ) {
         tableBuilder.addRow( rowBuilder.createRow() );
      }

      return tableBuilder.createTable();
   }

   /**
    * Attaches one child table per predefinedRows element to the parent row named by its
    * refParentRowId; unlike the top-level table, a child table must have at least one
    * predefinedRows element.
    */
   private static void readChildTable( IRuleDescription rule,
                                       IRuleDescriptionBody.Element tableElement,
                                       Map<String, TRowBuilder> parentRowBuilders ) throws ConfigurationException {

      String tableId = tableElement.getAttributes().get( "id" );

      List<IRuleDescriptionBody.Element> tableChildren = tableElement.getChildren();
      IRuleDescriptionBody.Element columnsElement = null;
      List<IRuleDescriptionBody.Element> rowsElements = new ArrayList<>();

      for( IRuleDescriptionBody.Element child : tableChildren ) {

         switch( child.getName() ) {
            case "columns":
               columnsElement = child;
               break;
            case "predefinedRows":
               rowsElements.add( child );
               break;
         }
      }
      // Missing columns is reported before missing rows, so a child table lacking both gets the
      // columns error.
      if( columnsElement == null ) {
         throw new ConfigurationException( "Error collecting default parameters for rule " + rule.getRuleId()
            + ". Child table has no columns. Table id: " + tableId );
      }

      String[] columnIds = readColumns( columnsElement );
      if( rowsElements.isEmpty() ) {
         throw new ConfigurationException( "Error collecting default parameters for rule " + rule.getRuleId()
            + ". Child table has no rows. Table id: " + tableId );
      }

      for( IRuleDescriptionBody.Element rowsElement : rowsElements ) {

         // Example: refParentRowId 2 attaches these rows to the parent row whose id attribute is
         // 2. A missing attribute gives a null key, which matches no builder because rows without
         // ids were never stored, and so throws.
         String refParentRowId = rowsElement.getAttributes().get( "refParentRowId" );
         TRowBuilder parentRowBuilder = parentRowBuilders.get( refParentRowId );
         if( parentRowBuilder == null ) {
            throw new ConfigurationException( "Error collecting default parameters for rule " + rule.getRuleId()
               + ". Unrecognized parent row id: " + refParentRowId );
         }

         // Each predefinedRows block becomes a separate TextTable with the same child table id, so
         // one parent row can receive several child tables with that id.
         TTableBuilder tableBuilder = new TTableBuilder( tableId, columnIds );
         Map<String, TRowBuilder> rows = readPredefinedRows( rowsElement, columnIds );
         for( TRowBuilder rowBuilder : rows.values() ) {
            tableBuilder.addRow( rowBuilder.createRow() );
         }
         parentRowBuilder.addChildTable( tableBuilder.createTable() );
      }
   }

   /**
    * Columns without an id are skipped silently, so the array holds only id-bearing column
    * elements, in document order.
    */
   private static String[] readColumns( IRuleDescriptionBody.Element columnsElement ) {

      List<String> columnIds = new ArrayList<>();
      List<IRuleDescriptionBody.Element> columnElements = columnsElement.getChildren();

      columnElements.forEach( columnElement -> {
         if( "column".equals( columnElement.getName() ) ) {
            String columnId = columnElement.getAttributes().get( "id" );
            if( columnId != null ) {
               columnIds.add( columnId );
            }
         }
      } );

      return columnIds.toArray( new String[columnIds.size()] );
   }

   private static Map<String, TRowBuilder> readPredefinedRows( IRuleDescriptionBody.Element rowsElement,
                                                               String[] columnIds ) {

      // Rows without an id are dropped; a later row with a duplicate id replaces the earlier
      // builder.
      Map<String, TRowBuilder> rowBuilders = new LinkedHashMap<>();
      List<IRuleDescriptionBody.Element> rowElements = rowsElement.getChildren();

      rowElements.forEach( rowElement -> {
         if( "row".equals( rowElement.getName() ) ) {
            String rowId = rowElement.getAttributes().get( "id" );
            if( rowId != null ) {
               String[] rowValues = readRowColumns( rowElement, columnIds );
               TRowBuilder rowBuilder = new TRowBuilder( rowValues );
               rowBuilder.setRowId( rowId );
               rowBuilders.put( rowId, rowBuilder );
            }
         }
      } );

      return rowBuilders;
   }

   /**
    * Builds a value array aligned with columnIds. Example: columns [a, b] and a row holding only a
    * column with refColumnId b and value 5 give ["", "5"].
    */
   private static String[] readRowColumns( IRuleDescriptionBody.Element rowElement, String[] columnIds ) {

      String[] rowValues = new String[columnIds.length];
      // Columns the row does not mention default to empty strings rather than null.
      Arrays.fill( rowValues, "" );

      List<IRuleDescriptionBody.Element> columnValueElements = rowElement.getChildren();

      columnValueElements.forEach( columnValueElement -> {
         if( "column".equals( columnValueElement.getName() ) ) {
            String refColumnId = columnValueElement.getAttributes().get( "refColumnId" );
            String value = columnValueElement.getAttributes().get( "value" );

            // A refColumnId matching no column is ignored, and if two entries name the same column
            // the later one wins; a column entry without a value attribute stores null in that
            // slot.
            for( int column = 0; column < columnIds.length; ++column ) {
               if( columnIds[column].equals( refColumnId ) ) {
                  rowValues[column] = value;
                  break;
               }
            }
         }
      } );

      return rowValues;
   }

   /**
    * For the specified element: <code>element</code> checks whether the <code>id</code> attribute value of this element starts
    * with the ruleId of <code>rule</code> followed by the rule separator. If so, that prefix is replaced with the specified
    * new ruleId (<code>newRuleId</code>).
    *
    * @param rule descriptor of the rule to which the element belongs
    * @param newRuleId ruleId to replace the rule's ruleId in the id of the specified element.
    * @param element element
    * @return simple (unprefixed) element id, the original id if it was not prefixed, or <code>null</code> if the element has no id
    *
    * @throws ConfigurationException
    */
   private static String fixRuleIdPrefix( IRuleDescription rule, String newRuleId, RuleDescriptionBody.BodyElement element )
      throws ConfigurationException {

      String id = element.getAttributes().get( "id" );

      if( id == null ) {
         return null;
      }

      String simpleParamId = convertToSimpleParamId( rule, id );
      // Example: rule id R1, separator '.', new rule id R2 and id R1.MAX give simple id MAX; the
      // copied element's id becomes R2.MAX and MAX is returned. An unprefixed id is left untouched
      // on the element.
      if( !simpleParamId.equals( id ) ) {
         //id is a long (prefixed) id
         element.addAttribute( "id", newRuleId + rule.getSeparator() + simpleParamId );
         return simpleParamId;
      }
      return id;
   }

   /**
    * Strips the rule id and one separator character from the front. The length check keeps charAt
    * in range, and the separator test stops partial matches: with rule id R1, R1.X becomes X,
    * R10.X stays unchanged, and R1 alone is returned as is.
    */
   private static String convertToSimpleParamId( IRuleDescription rule, String fullParamId ) {
      String ruleId = rule.getRuleId();
      if( fullParamId.length() > ruleId.length() && fullParamId.startsWith( ruleId )
         && fullParamId.charAt( rule.getRuleId().length() ) == rule.getSeparator() ) {
         return fullParamId.substring( rule.getRuleId().length() + 1 );
      }
      return fullParamId;
   }

   /**
    * Copy all elements of the body so as to create a new body.
    * Before copying one of the elements the following operations are performed:
    * <ul>
    * <li> id attribute values are fixed in such a way, that the old ruleId prefix
    *      is replaced with the new ruleId prefix.
    * <li> threshold default value and param default values are replaced with the new default values
    *      from <code>newDefaultParamValues</code>, if there is an entry with the value other than
    *      null in the map for these values.
    * </ul>
    *
    * @param rule descriptor of the rule to fetch body from
    * @param newRuleId new ruleId which will be used as prefix in parameter id
    * @param newDefaultParamValues map which specifies new values of parameters and threshold.
    * @return fixed rule body
    *
    * @throws ConfigurationException
    */
   public static IRuleDescriptionBody copyBodyAndApplyNewDefaultParamValues( IRuleDescription rule,
                                                                             String newRuleId,
                                                                             Map<String, String> newDefaultParamValues )
      throws ConfigurationException {

      IRuleDescriptionBody body = rule.getBody();
      RuleDescriptionBody newBody = new RuleDescriptionBody();
      // A rule without a body still yields an empty, non-null body.
      if( body == null ) {
         return newBody;
      }
      // Top-level elements are copied with insideParameters false; only descendants of a
      // parameters element get true.
      for( IRuleDescriptionBody.Element element : body.getElements() ) {
         newBody.getElements().add( copyBodyElementAndApplyNewDefaultParamValues( rule,
                                                                                 newRuleId,
                                                                                 element,
                                                                                 newDefaultParamValues,
                                                                                 false ) );
      }
      return newBody;
   }

   /**
    * Deep-copies one element, then adjusts the copy. Children are copied first, so the radioGroup
    * and complexParamTable updates below work on copied children and never touch the source body.
    */
   private static RuleDescriptionBody.BodyElement copyBodyElementAndApplyNewDefaultParamValues( IRuleDescription rule,
                                                                                                String newRuleId,
                                                                                                IRuleDescriptionBody.Element element,
                                                                                                Map<String, String> newDefaultParamValues,
                                                                                                boolean insideParameters )
      throws ConfigurationException {

      // Copy element
      RuleDescriptionBody.BodyElement newElement = new RuleDescriptionBody.BodyElement( element.getName() );
      // Attributes are copied before fixRuleIdPrefix runs, which then replaces the id attribute on
      // the copy only.
      element.getAttributes().forEach( ( key, value ) -> newElement.addAttribute( key, value ) );

      // Copy children
      boolean isParametersElement = "parameters".equals( element.getName() );
      // A parameters element is not itself treated as inside parameters; the flag turns on for its
      // children and stays on for everything below them.
      for( IRuleDescriptionBody.Element child : element.getChildren() ) {
         newElement.addChild( copyBodyElementAndApplyNewDefaultParamValues( rule,
                                                                            newRuleId,
                                                                            child,
                                                                            newDefaultParamValues,
                                                                            isParametersElement || insideParameters ) );
      }

      // Fix attributes
      String simpleId = fixRuleIdPrefix( rule, newRuleId, newElement );
      // New defaults are looked up by the simple id returned by fixRuleIdPrefix, the same key form
      // collectRuleDefaultParameters produces, so a map read from one rule can be written into a
      // copy under another rule id.
      if( insideParameters ) {
         if( "param".equals( newElement.getName() ) || "radioGroup".equals( newElement.getName() )
            || "complexParamTable".equals( newElement.getName() ) ) {
            String newValue = newDefaultParamValues.get( simpleId );
            // A missing key or null entry leaves the copied default unchanged.
            if( newValue != null ) {
               applyNewDefaultParamValue( rule, newElement, newValue );
            }
         }
      }
      else if( "threshold".equals( newElement.getName() ) ) {
         // Only threshold elements outside any parameters element reach this branch; they use the
         // fixed key Threshold, matching collectRuleDefaultThresholdParameter.
         String newValue = newDefaultParamValues.get( "Threshold" );
         if( newValue != null ) {
            applyNewDefaultParamValue( rule, newElement, newValue );
         }
      }

      return newElement;
   }

   private static void applyNewDefaultParamValue( IRuleDescription rule,
                                                  RuleDescriptionBody.BodyElement element,
                                                  String newValue ) throws ConfigurationException {
      // Param and threshold elements both keep their default in a defaultValue attribute, so they
      // share the simple handler; other element names are left as copied.
      if( "param".equals( element.getName() ) || "threshold".equals( element.getName() ) ) {
         applyNewDefaultParamValueToSimpleParam( element, newValue );
      }
      else if( "radioGroup".equals( element.getName() ) ) {
         applyNewDefaultParamValueToRadioGroup( element, newValue );
      }
      else if( "complexParamTable".equals( element.getName() ) ) {
         applyNewDefaultParamValueToComplexTable( rule, element, newValue );
      }
   }

   private static void applyNewDefaultParamValueToSimpleParam( RuleDescriptionBody.BodyElement element, String newValue ) {
      // Overwrites any defaultValue attribute copied from the source.
      element.addAttribute( "defaultValue", newValue );
   }

   /**
    * Moves the checked marker to the radioItem whose value equals newValue; if no item matches,
    * none stays checked, and collecting defaults from this copy later yields an empty-string value
    * for the group.
    */
   private static void applyNewDefaultParamValueToRadioGroup( RuleDescriptionBody.BodyElement element, String newValue )
      throws ConfigurationException {
      for( IRuleDescriptionBody.Element child : element.getChildren() ) {
         if( "radioItem".equals( child.getName() ) ) {
            // The old marker is cleared on every radioItem, including those that do not match, so
            // the previous selection does not survive.
            child.getAttributes().remove( "defaultValue" );
            if( newValue.equals( child.getAttributes().get( "value" ) ) ) {
               child.getAttributes().put( "defaultValue", "checked" );
            }
         }
      }
   }

   /**
    * Replaces the table's predefined rows with rows parsed from newValue. Old predefinedRows are
    * removed from the table and from each childTable first; otherwise old and new rows would both
    * be present.
    */
   private static void applyNewDefaultParamValueToComplexTable( IRuleDescription rule,
                                                                RuleDescriptionBody.BodyElement element,
                                                                String newValue ) throws ConfigurationException {
      // Remove all existing predefined table rows:
      element.removeChildren( element.getChildrenByName( "predefinedRows" ) );
      for( IRuleDescriptionBody.Element childTableElement : element.getChildrenByName( "childTable" ) ) {
         // The cast holds because every element in the copied tree is created as a BodyElement.
         RuleDescriptionBody.BodyElement childTable = (RuleDescriptionBody.BodyElement)childTableElement;
         childTable.removeChildren( childTable.getChildrenByName( "predefinedRows" ) );
      }

      // Extract and parse predefined rows:
      String tableId = element.getAttributes().get( "id" );
      String readerName = element.getAttributes().get( "reader" );

      // Column ids of the table and of every child table, keyed by table id, go to
      // ComplexParameterFactory along with the child table ids; getColumnIds throws if any of
      // these tables lacks columns or a column id.
      Map<String, String[]> tableIdToColumnNames = new HashMap<>();
      tableIdToColumnNames.put( tableId, getColumnIds( rule, element ) );

      List<String> childTablesIds = new ArrayList<>();
      for( IRuleDescriptionBody.Element childTable : element.getChildrenByName( "childTable" ) ) {
         String childTableId = childTable.getAttributes().get( "id" );
         tableIdToColumnNames.put( childTableId, getColumnIds( rule, (RuleDescriptionBody.BodyElement)childTable ) );
         childTablesIds.add( childTableId );
      }
      String[] asChildTablesIds = childTablesIds.toArray( new String[childTablesIds.size()] );

      Properties props = new Properties();
      // The new value is stored under the table id after trimming surrounding whitespace.
      props.put( tableId, newValue.trim() );
      TextTable textTable = ComplexParameterFactory.getVisualObject( props,
                                                                     readerName,
                                                                     tableId,
                                                                     asChildTablesIds,
                                                                     tableIdToColumnNames );

      // -1 marks the top-level block, which gets no refParentRowId.
      RuleDescriptionBody.BodyElement newPredefinedRowsElement = createPredefinedRowsElement( textTable, -1 );
      element.addChild( newPredefinedRowsElement );

      // Add predefined rows to child tables:
      for( IRuleDescriptionBody.Element childTable : element.getChildrenByName( "childTable" ) ) {
         String childTableId = childTable.getAttributes().get( "id" );
         // Example: if the second parsed row (index 1) carries a child table with this id, its
         // rows are added under refParentRowId 2. That matches the id 2 which
         // createPredefinedRowsElement gave that parent row, so readChildTable can resolve it
         // later.
         for( int rowIdx = 0; rowIdx < textTable.getRowNumber(); rowIdx++ ) {
            TextRow textRow = textTable.getRow( rowIdx );
            List<TextTable> childTextTables = textRow.getChildTables();
            if( childTextTables != null ) {
               for( TextTable childTextTable : childTextTables ) {
                  if( childTextTable.getTableId().equals( childTableId ) ) {
                     RuleDescriptionBody.BodyElement newChildPredefinedRowsElement = createPredefinedRowsElement( childTextTable,
                                                                                                                  rowIdx );
                     ( (RuleDescriptionBody.BodyElement)childTable ).addChild( newChildPredefinedRowsElement );
                  }
               }
            }
         }
      }
   }

   /**
    * Emits a predefinedRows element whose rows get 1-based ids in table order. Each value becomes
    * one column element, named by the table's column name at the same index.
    */
   private static RuleDescriptionBody.BodyElement createPredefinedRowsElement( TextTable textTable, int parentRowIdx )
      throws ConfigurationException {

      RuleDescriptionBody.BodyElement newPredefinedRowsElement = new RuleDescriptionBody.BodyElement( "predefinedRows" );
      if( parentRowIdx != -1 ) {
         newPredefinedRowsElement.addAttribute( "refParentRowId", Integer.toString( parentRowIdx + 1 ) );
      }
      for( int rowIdx = 0; rowIdx < textTable.getRowNumber(); rowIdx++ ) {
         TextRow textRow = textTable.getRow( rowIdx );
         String[] values = textRow.getValues();
         RuleDescriptionBody.BodyElement newRow = new RuleDescriptionBody.BodyElement( "row" );
         newRow.addAttribute( "id", Integer.toString( rowIdx + 1 ) );
         for( int columnIdx = 0; columnIdx < values.length; columnIdx++ ) {
            RuleDescriptionBody.BodyElement newColumn = new RuleDescriptionBody.BodyElement( "column" );
            newColumn.addAttribute( "refColumnId", textTable.getColumnNames()[columnIdx] );
            String value = values[columnIdx];
            // A null cell aborts with ConfigurationException instead of writing a column without a
            // value.
            if( value == null ) {
               throw new ConfigurationException( "Missing value attribute when reading table property" );
            }
            newColumn.addAttribute( "value", value );
            newRow.addChild( newColumn );
         }
         newPredefinedRowsElement.addChild( newRow );
      }

      return newPredefinedRowsElement;
   }

   /**
    * Stricter than readColumns: a missing columns element or a column without an id throws instead
    * of being skipped.
    */
   private static String[] getColumnIds( IRuleDescription rule, RuleDescriptionBody.BodyElement tableElement )
      throws ConfigurationException {

      RuleDescriptionBody.BodyElement columnsElement = (RuleDescriptionBody.BodyElement)tableElement.getChildByName( "columns" );
      if( columnsElement == null ) {
         throw new ConfigurationException( "table has no columns. Rule id: " + rule.getRuleId() );
      }

      List<String> columnIds = new ArrayList<>();
      for( IRuleDescriptionBody.Element column : columnsElement.getChildrenByName( "column" ) ) {
         String columnId = column.getAttributes().get( "id" );
         if( columnId == null ) {
            throw new ConfigurationException( "Missing column id. Rule id: " + rule.getRuleId() );
         }
         columnIds.add( columnId );
      }

      return columnIds.toArray( new String[columnIds.size()] );
   }
}

package com.ellelia.xtest.cpp.analyzer.metrics;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResultLocation;

/**
 * Wrapper to <code>IResultLocation</code> and item name and item id.
 * 
 * An empty item name is replaced with "unknown" (followed by "_" and the start line when it is known),
 * and the replacement name is appended to the item id.
 */
public class MetricsResultItem {

   /**
    * When the name is empty or only whitespace, it becomes "unknown" or "unknown_<line>". That
    * name is also appended to the id, so "id" with line 12 gives "idunknown_12".
    */
   public MetricsResultItem( IResultLocation resultLocation, String sItemName, String sItemId ) {
      // replace empty item names
      if( UString.isEmptyStringTrimmed( sItemName ) ) {
         // An empty name needs a non-null result location here. Otherwise handleEmptyItemName
         // throws.
         sItemName = handleEmptyItemName( resultLocation );
         sItemId += sItemName;
         Logger.getLogger().warn(
            "Empty item name in metric result. Use item id:" + sItemId + ", item name:" + sItemName );
      }
      _sItemId = sItemId;
      _sItemName = sItemName;
      _resultLocation = resultLocation;

      // The module is set only for project file testables. In every other case it stays null.
      if( resultLocation != null ) {
         ITestableInput testable = resultLocation.getTestableInput();
         if( testable != null && testable instanceof IProjectFileTestableInput ) {
            _sModule = (( IProjectFileTestableInput )testable).getProjectName();
         }
      }
   }

   public String getItemId() {
      return _sItemId;
   }

   public String getItemName() {
      return _sItemName;
   }

   public String getModule() {
      return _sModule;
   }

   public IResultLocation getResultLocation() {
      return _resultLocation;
   }

   private static String handleEmptyItemName( IResultLocation resultLocation ) {
      String sItemName = UNKNOW_ITEM_NAME;
      ISourceRange sourceRange = resultLocation.getSourceRange();
      if( sourceRange != null ) {
         int line = sourceRange.getStartLine();
         // The suffix is added only when the start line is zero or more. A negative line leaves
         // just "unknown".
         if( line >= 0 ) {
            sItemName += "_" + line;
         }
      }
      return sItemName;
   }

   private final String _sItemName;
   private final String _sItemId;
   private final IResultLocation _resultLocation;
   private String _sModule = null;

   private static String UNKNOW_ITEM_NAME = "unknown"; //$NON-NLS-1$
}

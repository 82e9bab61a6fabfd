/*
 * Reads the precondition input JSON named by the global properties and turns each input item into
 * a PreconditionInput. Items with a lines array become SpecificLinesInput objects, and all other
 * items become AllLinesInput objects. When the feature is disabled, no file is configured, or the
 * file is missing, the reader returns the EMPTY provider instead of failing.
 */
package com.ellelia.xtest.flowanalysis.precondition.io;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.io.input.IPreconditionInputProvider;
import com.ellelia.xtest.flowanalysis.precondition.io.input.PreconditionInputProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PreConditionReader {

   public static JSONObject loadJSONObject( File file ) {
      // Returns null for a missing path or a directory, and callers must check for that; otherwise
      // the whole file is read into memory and parsed.
      if( file.exists() && file.isFile() ) {
         String sFile = UIO.readFileIntoString( file );
         return new JSONObject( sFile );
      }
      return null;
   }

   public static IPreconditionInputProvider getPreconditionProvider() {
      // Each guard falls back to the EMPTY provider, so the analysis runs with no input rather
      // than stopping.
      if( !FAGlobalProperties.INSTANCE.isUtaEnabled() ) return IPreconditionInputProvider.EMPTY;
      String sInputFile = FAGlobalProperties.INSTANCE.getUtaInputFile();
      if( sInputFile == null ) return IPreconditionInputProvider.EMPTY;
      JSONObject rootObject = loadJSONObject( new File( sInputFile ) );
      if( rootObject == null ) return IPreconditionInputProvider.EMPTY;
      JSONArray inputData = rootObject.getJSONArray( IPreconditionKeys.INPUT_DATA );
      List<PreconditionInput> result = new LinkedList<PreconditionInput>();
      // Items keep their file order in the provider.
      for( int i = 0; i < inputData.length(); ++i ) {
         JSONObject item = inputData.getJSONObject( i );
         PreconditionInput input = create( item );
         result.add( input );
      }
      return new PreconditionInputProvider( result );
   }

   /**
    * Returns the default only when the key is absent; a key that is present is read as a string.
    */
   private static String getValue( JSONObject item, String sKey, String sDefault ) {
      if( item.has( sKey ) ) {
         return item.getString( sKey );
      }
      return sDefault;
   }

   private static PreconditionInput create( JSONObject item ) {
      // The method and file matchers default to "*", which accepts anything, while the target
      // object type defaults to null.
      String sEntryPointMethod = getValue( item, IPreconditionKeys.ENTRY_POINT_METHOD, "*" );
      String sEntryPointFile = getValue( item, IPreconditionKeys.ENTRY_POINT_FILE, "*" );
      String sTargetObjectType = getValue( item, IPreconditionKeys.TARGET_OBJECT_TYPE, null );
      String sLinePointFile = getValue( item, IPreconditionKeys.FILE_NAME, "*" );
      // The presence of a lines array decides the input type, so an empty array gives a
      // SpecificLinesInput that matches no line, not an AllLinesInput.
      if( item.has( IPreconditionKeys.LINES ) ) {
         JSONArray lines = item.getJSONArray( IPreconditionKeys.LINES );
         int[] aLines = new int[ lines.length() ];
         for( int i = 0; i < lines.length(); ++i ) {
            aLines[i] = lines.getInt( i );
         }
         // The method call strategy list is always passed as a new empty list.
         return new SpecificLinesInput(
            sEntryPointMethod, sEntryPointFile, sTargetObjectType, sLinePointFile, aLines, new ArrayList<String>() );
      }
      return new AllLinesInput(sEntryPointMethod, sEntryPointFile, sTargetObjectType, sLinePointFile, new ArrayList<String>());
   }
}

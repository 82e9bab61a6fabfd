/*
 * Reads one language element's attributes from a JSON object by key. When a key is absent, numbers
 * default to 0, booleans to false and lists to shared empty arrays. Strings pass through
 * UString.weakIntern. Model references are stored as strings and turned into IModelId values by
 * ModelIdFactory, one at a time or as an array. The wrapped object is only read, never changed.
 */
package com.ellelia.xtest.flowanalysis.api.model;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.models.ILanguageElementCreationProcessor;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

import java.util.LinkedList;

/**
 * Language elements creation processor.
 */
public class LanguageElementCreationProcessor
  implements ILanguageElementCreationProcessor {

  private final JSONObject _jsonObjectofLanguageElement;

  public LanguageElementCreationProcessor( JSONObject jsonObject ) {
    _jsonObjectofLanguageElement = jsonObject;
  }

  /**
   * Returns null whenever isNull reports the key as null; otherwise it returns the interned
   * string. getModel passes that null straight on to ModelIdFactory.
   */
  public String getString( String sKey ) {
    if( _jsonObjectofLanguageElement.isNull( sKey ) )
      return null;
    else
      return UString.weakIntern( _jsonObjectofLanguageElement.getString( sKey ) );
  }

  public int getInteger( String sKey ) {
    return _jsonObjectofLanguageElement.has( sKey ) ? _jsonObjectofLanguageElement.getInt( sKey )
                                                         : 0;
  }

  public long getLong( String sKey ) {
    return _jsonObjectofLanguageElement.has( sKey ) ? _jsonObjectofLanguageElement.getLong( sKey )
                                                         : 0;
  }

  @SuppressWarnings( { "boxing", "unchecked" } )
  public <TModel extends IModelAtom> IModelId<TModel> getModel( String sKey ) {
    return ModelIdFactory.getModelIdentifier( getString( sKey ) );
  }

  @SuppressWarnings( { "boxing", "unchecked" } )
  public <TModel extends IModelAtom> IModelId<TModel>[] getModelsArray( String sKey ) {
    // A missing key returns the shared IModelId.EMPTY rather than a new array, so the same array
    // instance can come back from many calls.
    if( !_jsonObjectofLanguageElement.has( sKey ) )
      return IModelId.EMPTY;

    LinkedList<IModelId<TModel>> listOfModels = new LinkedList<IModelId<TModel>>();
    JSONArray jsonArray = _jsonObjectofLanguageElement.getJSONArray( sKey );
    for( int i = 0; i < jsonArray.length(); i++ ) {
      listOfModels.add( ModelIdFactory.getModelIdentifier( jsonArray.getString( i ) ) );
    }
    // Java cannot create an array of a generic type directly, so the array is made reflectively
    // with the raw IModelId component type. It is sized exactly, which lets toArray fill it in
    // place instead of allocating another.
    IModelId<TModel>[] arrayOfModels = (IModelId<TModel>[]) java.lang.reflect.Array.newInstance( IModelId.class,
                                                                                                 listOfModels.size() );
    return listOfModels.toArray( arrayOfModels );
  }

  public boolean getBoolean( String sKey ) {
    return _jsonObjectofLanguageElement.has( sKey ) ? _jsonObjectofLanguageElement.getBoolean( sKey )
                                                         : false;
  }

  public String[] getArrayOfStrings( String sKey ) {
    // As with model arrays, an absent key returns the shared UString.EMPTY.
    if( !_jsonObjectofLanguageElement.has( sKey ) )
      return UString.EMPTY;
    JSONArray jsonArray = _jsonObjectofLanguageElement.getJSONArray( sKey );
    String[] asStrings = new String[ jsonArray.length() ];
    for( int i = 0; i < jsonArray.length(); i++ ) {
      asStrings[ i ] = jsonArray.getString( i );
    }

    // The array's strings pass through UString.weakIntern, as getString does for single values.
    return UString.weakIntern( asStrings );
  }

}

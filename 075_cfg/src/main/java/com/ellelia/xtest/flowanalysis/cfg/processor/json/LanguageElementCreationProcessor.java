/*
 * Reads the fields of one language element back from its JSON object, giving element construction
 * typed access by key. Missing keys give defaults that match what LanguageElementProcessor leaves
 * out when writing: null strings, zero numbers, false booleans and empty arrays. Strings pass
 * through UString.weakIntern, and model ids are rebuilt from their strings with ModelIdFactory.
 */
package com.ellelia.xtest.flowanalysis.cfg.processor.json;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.models.ILanguageElementCreationProcessor;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

import java.util.LinkedList;

public class LanguageElementCreationProcessor implements ILanguageElementCreationProcessor {
  private final JSONObject _jsonObjectofLanguageElement;

  public LanguageElementCreationProcessor( JSONObject jsonObject ) {
    _jsonObjectofLanguageElement = jsonObject;
  }

  @Override
  public String getString( String sKey ) {
    // When isNull reports the key, the method returns null instead of reading a string.
    if (_jsonObjectofLanguageElement.isNull( sKey )) {
      return null;
    }
    return UString.weakIntern( _jsonObjectofLanguageElement.getString( sKey ) );
  }

  @Override
  public int getInteger( String sKey ) {
    // An absent key reads as 0, the same value processInt skips on writing, so zero fields
    // round-trip.
    return _jsonObjectofLanguageElement.has( sKey ) ? _jsonObjectofLanguageElement.getInt( sKey ) : 0;
  }

  @Override
  public long getLong( String sKey ) {
    return _jsonObjectofLanguageElement.has( sKey ) ? _jsonObjectofLanguageElement.getLong( sKey ) : 0;
  }

  @Override
  public <TModel extends IModelAtom> IModelId<TModel> getModel( String sKey ) {
    // Model ids were written as plain strings, so the string is turned back into an id; a missing
    // key hands getString's null to the factory.
    return ModelIdFactory.getModelIdentifier(getString( sKey ));
  }
  
  @Override
  public <TModel extends IModelAtom> IModelId<TModel>[] getModelsArray( String sKey ) {
    if(!_jsonObjectofLanguageElement.has( sKey )) {
      return IModelId.EMPTY;
    }
    // Every array member is an id string, and the list keeps their order.
    final LinkedList<IModelId<TModel>> listOfModels = new LinkedList<IModelId<TModel>>();
    final JSONArray jsonArray = _jsonObjectofLanguageElement.getJSONArray( sKey );
    for(int i=0; i < jsonArray.length(); i++ ) {
      listOfModels.add( ModelIdFactory.getModelIdentifier( jsonArray.getString( i ) ) );
    }
    // toArray onto a raw IModelId array sized to the list produces the generic array type
    // returned.
    final IModelId<TModel>[] arrayOfModels = listOfModels.toArray( new IModelId[listOfModels.size()] );
    return arrayOfModels;
  }

  @Override
  public boolean getBoolean( String sKey ) {
    // An absent key reads as false, the one boolean value processBoolean never writes.
    return _jsonObjectofLanguageElement.has( sKey ) ? _jsonObjectofLanguageElement.getBoolean( sKey ) : false;
  }

  @Override
  public String[] getArrayOfStrings( String sKey ) {
    if(!_jsonObjectofLanguageElement.has( sKey )) {
      return UString.EMPTY;
    }
    final JSONArray jsonArray = _jsonObjectofLanguageElement.getJSONArray( sKey );
    final String[] asStrings = new String[jsonArray.length()];
    for (int i = 0; i < jsonArray.length(); i++) {
      asStrings[i] = jsonArray.getString( i );
    }
    // The copied array is interned as a whole after all members are read.
    return UString.weakIntern( asStrings );
  }

}

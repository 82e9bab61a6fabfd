package com.ellelia.xtest.language.api;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;

import java.util.LinkedList;

/**
 * Reads stored language data: a JSON object whose "elements" array holds one object per language
 * element ("kind", "id" and the attributes the element wrote). The language specific part builds,
 * stores and updates the elements.
 */
public abstract class JsonLangReader {

  /**
   * Returns one atom per entry of the "elements" array, in array order. Ids already in the
   * repository reuse that atom instead of reading a new one. The store and update hooks run only
   * when bStoreObjects is set.
   */
  public LinkedList<IModelAtom> readJSON( String sJson, boolean bStoreObjects ) throws Exception {
    JSONObject json = new JSONObject( sJson );
    JSONArray jsonObjects = json.getJSONArray( "elements" );
    LinkedList<IModelAtom> result = new LinkedList<IModelAtom>();
    int jsonObjectsNum = jsonObjects.length();
    for( int i = 0; i < jsonObjectsNum; i++ ) {
      JSONObject languageElementJson = jsonObjects.getJSONObject( i );
      String sElementId = languageElementJson.getString( "id" );
      // A known id keeps its existing atom, so every reader sees one instance per id.
      IModelAtom languageElement = LanguageModelRepository.retrieve( sElementId );
      if( languageElement == null ) {
        languageElement = readObject( languageElementJson );
        // Without bStoreObjects the new atom is only returned, and this method registers nothing.
        if( bStoreObjects ) {
          storeObject( languageElement );
        }
      } else if( bStoreObjects ) {
        // Stored attributes are applied to the existing atom; a read-only pass leaves it
        // untouched.
        updateObject( languageElement, languageElementJson );
      }
      // One entry per array element in array order, reused atoms included; an empty array gives an
      // empty list.
      result.add( languageElement );
    }
    return result;
  }

  /**
   * Builds a new atom from one element object.
   */
  public abstract IModelAtom readObject( JSONObject languageElementJson ) throws Exception;

  public abstract void storeObject( IModelAtom languageElement );

  public abstract void updateObject( IModelAtom languageElement, JSONObject languageElementJson ) throws Exception;
}

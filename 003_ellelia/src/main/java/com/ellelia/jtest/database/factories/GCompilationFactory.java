package com.ellelia.jtest.database.factories;

import com.ellelia.jtest.database.api.entities.IGType;
import com.ellelia.jtest.database.entities.GCompilation;
import com.ellelia.jtest.database.entities.GCompilationIdentifier;
import java.util.Arrays;

/**
 * Creates compilation units.
 */
public final class GCompilationFactory {

  private GCompilationFactory() {}

  /**
   * The project is not set here. A null types array throws, and an empty array leaves the set
   * empty.
   */
  public static GCompilation newInstance( GCompilationIdentifier id, String fileName, long timeStamp, long classHash, String packageName, IGType[] types ) {
    GCompilation result = new GCompilation();
    result.setId( id.getId() );
    result.setIdentifier( id.getIdentifier() );
    result.setFileName( fileName );
    result.setTimeStamp( timeStamp );
    result.setClassHash( classHash );
    result.setPackageName( packageName );
    // This fills only the inverse set. Each type still needs its compilation set for the link to
    // be stored.
    result.getTypes().addAll( Arrays.asList( types ) );
    return result;
  }
}

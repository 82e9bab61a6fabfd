package com.ellelia.jtest.database.factories;

import com.ellelia.jtest.database.api.entities.IGCompilation;
import com.ellelia.jtest.database.entities.GTypeUsage;

/**
 * Creates type usages.
 */
public final class GTypeUsageFactory {

  private GTypeUsageFactory() {}

  /**
   * The id stays null until persisting generates it. usedInType is kept as given, including null.
   */
  public static GTypeUsage newInstance( String qualifiedName, IGCompilation enclosingCompilation, Long usedInType ) {
    GTypeUsage result = new GTypeUsage();
    result.setQualifiedName( qualifiedName );
    result.setEnclosingCompilation( enclosingCompilation );
    result.setUsedInType( usedInType );
    return result;
  }
}

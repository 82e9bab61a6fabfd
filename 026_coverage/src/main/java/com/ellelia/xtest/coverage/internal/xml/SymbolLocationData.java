package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.containers.Pair;

import java.util.Properties;

/**
 * Holds a location's properties, a string-boolean pair and a binary hash as one unit. All three
 * are passed in together and read back through package-private getters.
 */
public class SymbolLocationData {
  private final Pair<String, Boolean> _locationData;
  private final Properties _locProps;

  private final String _binaryHash;

  public SymbolLocationData( Properties locProps, Pair<String, Boolean> locationData, String binaryHash ) {
    _locationData = locationData;
    _locProps = locProps;
    _binaryHash = binaryHash;
  }

  Pair<String, Boolean> getData() {
    return _locationData;
  }

  Properties getProperties(){
    return _locProps;
  }

  String getBinaryHash() {
    return _binaryHash;
  }
}

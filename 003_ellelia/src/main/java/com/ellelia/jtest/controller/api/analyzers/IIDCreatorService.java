package com.ellelia.jtest.controller.api.analyzers;

import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Creates identifiers (IIDs) of tests.
 */
public interface IIDCreatorService extends IParasoftService {

  /**
   * Kind of a test method.
   */
  enum ETestType {
    /** a plain test method */
    COMMON,
    /** a parameterized test method, run once per parameter set */
    PARAMETERIZED
  }

  /**
   * Test kind together with the test method name.
   */
  final class TestType {

    private final ETestType _type;
    private final String _sMethodName;

    /**
     * Both fields are final and set only here, so a TestType never changes; null values are stored
     * as given.
     */
    public TestType( ETestType type, String sMethodName ) {
      _type = type;
      _sMethodName = sMethodName;
    }

    public ETestType getType() {
      return _type;
    }

    public String getMethodName() {
      return _sMethodName;
    }
  }
}

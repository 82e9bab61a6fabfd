package com.ellelia.xtest.cpp.util.commandline;

import com.ellelia.xtest.cpp.api.commandline.ICommandLineOption;

/**
 * Stores the definition of a command line option.
 */
public class CommandLineOption implements ICommandLineOption {
  /**
   * @prereq. _asOptionNames != null;
   */
  private final String[] _asOptionNames;
  /**
   * @prereq. _optionArgumentsCount >= 0;
   */
  private final int _optionArgumentsCount;

  /**
   * @param asOptionNames Possible option names.
   * @param optionArgumentsCount Maximum allowable argument count.
   */
  public CommandLineOption( final String[] asOptionNames, final int optionArgumentsCount ) {
    // The array is kept by reference; later changes to the caller's array change this option's
    // names.
    _asOptionNames = asOptionNames;
    _optionArgumentsCount = optionArgumentsCount;
  }

  /**
   * {@inheritDoc}
   */
  public String getId() {
    // The first name is the identifier, so the names array must hold at least one element or this
    // throws.
    return _asOptionNames[0];
  }

  /**
   * {@inheritDoc}
   */
  public String[] getOptionNames() {
    // The internal array is returned as is, so callers changing it also change this option.
    return _asOptionNames;
  }

  /**
   * {@inheritDoc}
   */
  public int getOptionArgumentsCount() {
    return _optionArgumentsCount;
  }
}

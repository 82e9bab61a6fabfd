package com.ellelia.xtest.common.controller;

/**
 * Provides variety on messages
 */
public class MessagesProvider
{
  /**
   * All three messages are fixed at construction. They are returned exactly as given, without null
   * checks or formatting.
   */
  private final String _singleDetailMessage;
  private final String _multipleDetailMessage;
  private final String _formatterMessagePattern;

  /**
   * @param singleDetailMessage Message when {@link TestableInfo#getResultsCount()} returns one.
   * @param multipleDetailMessage Message when {@link TestableInfo#getResultsCount()} returns more than one.
   * @param formatterMessagePattern Message pattern for single formatter which is displayed in progress monitor.
   */
  public MessagesProvider(String singleDetailMessage,
                          String multipleDetailMessage,
                          String formatterMessagePattern)
  {
    _singleDetailMessage = singleDetailMessage;
    _multipleDetailMessage = multipleDetailMessage;
    _formatterMessagePattern = formatterMessagePattern;
  }

  /**
   * Messages which is used when one result of {@link TestableInfo#getResultsCount()} is found on testable input.
   */
  public String getSingleDetailMessage()
  {
    return _singleDetailMessage;
  }

  /**
   * Messages which is used when more than one result of {@link TestableInfo#getResultsCount()} is found on testable input.
   */
  public String getMultipleDetailMessage()
  {
    return _multipleDetailMessage;
  }

  /**
   * Format message to be used in progress monitor.
   */
  public String getFormatterMessagePattern()
  {
    return _formatterMessagePattern;
  }
}

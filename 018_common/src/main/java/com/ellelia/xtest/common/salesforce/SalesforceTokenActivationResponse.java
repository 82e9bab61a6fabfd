package com.ellelia.xtest.common.salesforce;

import java.util.Collections;
import java.util.List;

/**
 * Answer of the activation service: either the licences or a message telling why there are none.
 */
public class SalesforceTokenActivationResponse {

  private final List<LicenseInfo> _licenses;
  private final String _sMessage;

  public SalesforceTokenActivationResponse( String sMessage ) {
    // A message-only answer has an empty licence list, never null, so callers can iterate without
    // checking.
    _licenses = Collections.emptyList();
    _sMessage = sMessage;
  }

  public SalesforceTokenActivationResponse( List<LicenseInfo> licenses ) {
    _licenses = licenses;
    // A licence answer carries no message.
    _sMessage = null;
  }

  public List<LicenseInfo> getLicenses() {
    return _licenses;
  }

  public String getMessage() {
    return _sMessage;
  }
}

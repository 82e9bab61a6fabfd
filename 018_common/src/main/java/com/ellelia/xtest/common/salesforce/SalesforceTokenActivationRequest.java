package com.ellelia.xtest.common.salesforce;

import java.util.Set;

/**
 * Request of the activation service: the products, the user e-mail, the activation code and the
 * machine id.
 */
public class SalesforceTokenActivationRequest {

  private final Set<BasicProductInfo> _products;
  private final String _sEmail;
  private final String _sGuid;
  private final String _sMachineId;

  /**
   * Fields are stored as given. The product set is kept by reference, so later changes to it show
   * through getProducts.
   */
  public SalesforceTokenActivationRequest( Set<BasicProductInfo> products, String sEmail, String sGuid,
    String sMachineId ) {
    _products = products;
    _sEmail = sEmail;
    _sGuid = sGuid;
    _sMachineId = sMachineId;
  }

  public Set<BasicProductInfo> getProducts() {
    return _products;
  }

  public String getEmail() {
    return _sEmail;
  }

  /** @return the activation code */
  public String getGuid() {
    return _sGuid;
  }

  public String getMachineId() {
    return _sMachineId;
  }
}

/*
 * Holds one parsed component declaration: its name, service interface, implementation class and
 * owning bundle, plus a property map that the parser fills through the package-private
 * addProperty. getProperties returns the live map, and toString is the text used in the
 * diagnostics report.
 */
package com.ellelia.xtest.common.services.simulator;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class ServiceComponent {

  private final String _sName;
  private final String _sService;
  private final String _sImpl;

  private final String _bundleName;
  private final Map<String, String> _props = new HashMap<>();

  public ServiceComponent(String name, String service, String impl, String bundleName) {
    _sName = name;
    _sService = service;
    _sImpl = impl;
    _bundleName = bundleName;
  }

  public String getName() {
    return _sName;
  }

  public String getService() {
    return _sService;
  }

  public String getImplementation() {
    return _sImpl;
  }

  public String getBundleName() {
    return _bundleName;
  }

  public Map<String, String> getProperties() {
    return _props;
  }

  void addProperty(String sKey, String sValue) {
    // When a property name repeats, the last value wins.
    _props.put(sKey, sValue);
  }

  @Override
  public String toString() {
    return MessageFormat.format("Service={0}, impl={1}, name={2}, props={3}", _sService, _sImpl, //$NON-NLS-1$
        _sName, _props);
  }
}

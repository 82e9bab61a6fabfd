package com.ellelia.xtest.common.configs;

import com.ellelia.xtest.common.text.UString;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Represents an configuration id.
 * <p>
 * Supported format:
 * <pre><code>[TOOL.][PROTOCOL://]SPEC</code></pre>
 * where:
 * <li><code>TOOL</code> is optional and indicates tool id (eg. dtp, cpptest, cppstyle, jtest)
 * <li><code>PROTOCOL</code> is optional and indicates protocol (eg. file, http, dtp)
 * <li><code>SPEC</code> is protocol-dependent part of configuration url
 * </p>
 */
public class ConfigurationUrl {

  private String _sAnalyzerId = null;
  private String _sProtocol = null;
  private String _sSpec = null;

  // builtin protocol schema
  public static final String USER_CONFIGS_PROTOCOL = "user";
  public static final String BUILTIN_CONFIGS_PROTOCOL = "builtin";
  public static final String DTP_CONFIGS_PROTOCOL = "dtp";
  public static final String TEAM_CONFIGS_PROTOCOL = "team";
  public static final String URL_CONFIGS_PROTOCOL = "url";

  public static final String PROTOCOL_SEP = "://";
  public static final String TOOL_SEP = ".";

  public ConfigurationUrl(String sConfigUrl) {
    parseConfigUrl(sConfigUrl);
  }

  public ConfigurationUrl(String sAnalyzerId, String sProtocol, String sSpec) {
    _sAnalyzerId = sAnalyzerId;
    _sProtocol = sProtocol;
    _sSpec = sSpec;
  }

  public String getAnalyzerId() {
    return _sAnalyzerId;
  }

  public String getProtocol() {
    return _sProtocol;
  }

  public String getSpec() {
    return _sSpec;
  }

  public String toExternalForm() {
    StringBuilder sb = new StringBuilder();
    // An empty or null analyzer id or protocol is left out together with its separator.
    if (UString.isNonEmpty(_sAnalyzerId)) {
      sb.append(_sAnalyzerId);
      sb.append(TOOL_SEP);
    }
    if (UString.isNonEmpty(_sProtocol)) {
      sb.append(_sProtocol);
      sb.append(PROTOCOL_SEP);
    }
    sb.append(_sSpec);
    return sb.toString();
  }

  public static String stripTool(String sConfigUrl) {
    int protocolIdx = sConfigUrl.indexOf(':');
    if (protocolIdx < 0) {
      return sConfigUrl;
    }
    int toolIdx = sConfigUrl.lastIndexOf(TOOL_SEP, protocolIdx);
    if (toolIdx > 0) {
      return sConfigUrl.substring(toolIdx + TOOL_SEP.length());
    }
    return sConfigUrl;
  }

  @Override
  public String toString() {
    return toExternalForm();
  }

  private void parseConfigUrl(final String sConfigUrl) {
    String sUrl = stripTool(sConfigUrl);
    // A shorter result means a tool prefix was cut off. The analyzer id is everything before that
    // dot: 20 - 14 - 1 = 5 characters, giving "jtest" for the example in stripTool.
    if (sUrl.length() < sConfigUrl.length()) {
      _sAnalyzerId = sConfigUrl.substring(0, sConfigUrl.length() - sUrl.length() - TOOL_SEP.length());
    }
    int protocolIdx = sUrl.indexOf(PROTOCOL_SEP);
    // Requiring protocolIdx > 0 means the protocol must be non-empty, so text that starts with
    // "://" goes on to URL parsing instead.
    if (protocolIdx > 0) {
      _sProtocol = sUrl.substring(0, protocolIdx);
      _sSpec = sUrl.substring(protocolIdx + PROTOCOL_SEP.length());
    } else {
      // Other text is tried as a java.net.URL, such as "file:/tmp/a.properties". The spec then
      // becomes the absolute path of the URL's file part.
      try {
        URL url = new URL(sUrl);
        _sProtocol = url.getProtocol();
        _sSpec = new File(url.getFile()).getAbsolutePath();
      } catch (MalformedURLException e) {
        // Text that is not a URL, such as a plain name, is kept whole as the spec, and the
        // protocol is left null.
        _sSpec = sUrl;
      }
    }
  }

}

package com.ellelia.xtest.jdbc.virt.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The static settings of the proxy reach the provider made last.
 */
public class ProxyDriverManagerTest {

  private IConfigurationProviderFactory factory;

  @Before
  public void useLocalProviders() {
    factory = ProxyDriverManager.getProviderFactory();
    ProxyDriverManager.setConfigurationProviderFactory(new LocalConfigurationProviderFactory());
  }

  @After
  public void restoreFactory() {
    ProxyDriverManager.setConfigurationProviderFactory(factory);
  }

  @Test
  public void propertiesReachTheCreatedProvider() {
    IConfigurationProvider provider = ProxyDriverManager.createConfiguration();
    Properties props = new Properties();
    props.setProperty("parasoft.virtualize.mode", "virtualize");
    ProxyDriverManager.initFromProperties(props);
    assertEquals(2, provider.getVirtualizeMode());
  }

  @Test
  public void flushWritesTheCreatedProvidersLog() throws Exception {
    File log = File.createTempFile("proxylog", ".txt");
    log.deleteOnExit();
    IConfigurationProvider provider = ProxyDriverManager.createConfiguration();
    provider.setLogDestinationType("file");
    provider.setLogFilePath(log.getPath());
    provider.info("hello log");
    ProxyDriverManager.flush();
    assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("hello log"));
  }
}

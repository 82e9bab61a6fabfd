/*
 * A JNDI object factory that can also look up a DataSource by name, using a configuration string
 * and a configuration provider.
 */
package com.ellelia.xtest.jdbc.virt.driver;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

public interface IParasoftDataSourceFactory extends ObjectFactory {

	DataSource lookup(String name, String config,IConfigurationProvider provider) throws Exception;


}

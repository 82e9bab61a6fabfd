/*
 * Takes all of its behaviour from AbstractConfigurationProvider, unchanged.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

public class LocalConfigurationProvider extends AbstractConfigurationProvider {

}

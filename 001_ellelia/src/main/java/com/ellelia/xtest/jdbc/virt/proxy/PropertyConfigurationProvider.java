/*
 * Takes all of its behaviour from AbstractRemoteConfigurationProvider, unchanged.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

public class PropertyConfigurationProvider extends AbstractRemoteConfigurationProvider {

}

/*
 * Uses AbstractPreferenceStoreFactory behaviour unchanged and adds no members.
 */
package com.ellelia.xtest.common.application;

import com.ellelia.xtest.common.preferences.AbstractPreferenceStoreFactory;

public class OSGiPreferenceStoreFactory extends AbstractPreferenceStoreFactory
{
}

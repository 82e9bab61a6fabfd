/*
 * Four license-type flags, each a single bit, that can be ORed into one int and tested with AND.
 */
package com.ellelia.xtest.lic.client.internal.validator;

/**
 * License type bit flags.
 */
@SuppressWarnings("javadoc")
public interface ILicenseTypes {
   int LICENSE_UPGRADE = 0x1;
   int LICENSE_VALID_FROM_SERVER = 0x2;
   int LICENSE_USER_LOCKED = 0x4;
   int LICENSE_TRIAL = 0x20;
}

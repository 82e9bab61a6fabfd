/*
 * Marks a service context as driven from an IDE and later checks that mark. The mark is a
 * short-lived key, the current time in milliseconds and the canonical host name joined by "#" and
 * passed through CryptUtil.encryptPassword, stored under "runtime.ide_controlled". Checking
 * decrypts the key and accepts it only if it is no more than ten minutes old and its host matches
 * the current host. setIdeControlled must write the key into a context's preferences before
 * isIdeControlled can return true for them.
 */
package com.ellelia.xtest.common.runner;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * Util class methods used to handle runtime in IDE.
 */
public final class IdeRuntimeUtil
{
  /**
   * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000; checkIdeKey rejects any key older than
   * this.
   */
  private static final long VALID_TIME = 10 * 60 * 1000;
  private static final String SEPARATOR = "#";

  private IdeRuntimeUtil()
  {
    // static utils
  }

  /**
   * Sets the flag that tells SOA that it is running in IDE context.
   * @param context - the Parasoft service context
   */
  public static void setIdeControlled(IParasoftServiceContext context)
  {
    // A null context is ignored, so nothing is marked.
    if (context == null) {
      return;
    }
    Properties prefs = context.getPreferences();
    String sKey = generateIdeKey();
    Logger.getLogger().debug("PARASOFT_DEBUG : set IDE controlled : generated IdeControled key " + sKey);
    prefs.setProperty("runtime.ide_controlled", generateIdeKey());
  }

  /**
   * Is SOA running in IDE context.
   * @param context - the Parasoft service context
   * @return <code>true</code> if mode is IDE, <code>false</code> otherwise
   */
  public static boolean isIdeControlled(IParasoftServiceContext context)
  {
    if (context == null) {
      return false;
    }
    Properties prefs = context.getPreferences();
    String sRunInIDE = prefs.getProperty("runtime.ide_controlled");
    // A missing property gives null, which checkIdeKey rejects.
    return checkIdeKey(sRunInIDE);
  }

  public static String generateIdeKey()
  {
    long currentTimeMillis = System.currentTimeMillis();
    String sCanonicalHostName = SystemInfoUtil.getCanonicalHostName();
    // For example, time 123456 on host "hostA" gives "123456#hostA" before encryption.
    String sKey = currentTimeMillis + SEPARATOR + sCanonicalHostName;
    try {
      String sEncrypted = CryptUtil.encryptPassword(sKey);
      return sEncrypted;
    }
    catch (UnsupportedEncodingException exc) {
      Logger.getLogger().warn(exc);
    }
    // Null is returned only when encryption throws UnsupportedEncodingException.
    return null;
  }

  public static boolean checkIdeKey(String sKey)
  {
    if (sKey == null) {
      return false;
    }
    String sDecrypted;
    try {
      sDecrypted = CryptUtil.decryptPassword(sKey);
    }
    catch (UnsupportedEncodingException e) {
      Logger.getLogger().warn(e.getMessage());
      return false;
    }
    String[] split = sDecrypted.split(SEPARATOR);
    // Only the exact form "time#host" passes; a decrypted text with no "#" or with extra "#" parts
    // is rejected.
    if (split == null || split.length != 2) {
      return false;
    }
    long timestamp = Long.parseLong(split[0]);
    // The age test is strict: with timestamp 1000, a current time of 601000 (age 600000) passes,
    // but 601001 (age 600001) is rejected.
    if (System.currentTimeMillis() - timestamp > VALID_TIME) {
      Logger.getLogger().debug("timestamp is not valid: " + timestamp);
      return false;
    }
    String sCanonicalHostName = SystemInfoUtil.getCanonicalHostName();
    boolean bEquals = UString.equalsIgnoreCase(split[1], sCanonicalHostName);
    if (!bEquals) {
      Logger.getLogger().warn("Canonical host name: " + sCanonicalHostName + ", decrypted canonical name: " + split[1]);
      // The host test also accepts a prefix match in either direction, so "hostA" and "hostA.lan"
      // match each other.
      bEquals = UString.startsWithIgnoreCase(sCanonicalHostName, split[1]) || UString.startsWithIgnoreCase(split[1], sCanonicalHostName);
    }
    return bEquals;
  }
}

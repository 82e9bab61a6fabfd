package com.ellelia.xtest.results.internal.metadata;

import com.ellelia.xtest.common.nls.NLS;

public final class Messages extends NLS {

  static {
    NLS.initMessages( Messages.class );
  }

  private Messages() {}

  public static String MetadataProcessor_MetadataProcessorName;

  public static String MetadataProcessor_DtpRegistryNotAvailable;

  public static String MetadataProcessor_DtpDisabled;

  public static String MetadataProcessor_NoMetadataService;

  public static String MetadataProcessor_ProgressCountLabel;

}

/*
 * Wraps an engine's license client factory so that each client it creates also gets a fixed list
 * of default settings files, placed ahead of the files the caller passes. Defaults that are not
 * readable when a client is created are dropped, while the caller's files are forwarded as given.
 */
package com.ellelia.xtest.cbt.license;

import com.ellelia.xtest.cbt.license.osgi.LicenseClient;
import com.ellelia.xtest.cbt.license.osgi.LicenseClientFactory;
import com.ellelia.xtest.cbt.license.osgi.ServiceAccessException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class AppendingLicenseClientFactory implements LicenseClientFactory {

  private final Engine _engine;

  private final Path[] _additionalFiles;

  public AppendingLicenseClientFactory( Engine engine, Path... additionalFiles ) {
    if( engine == null ) {
      throw new NullPointerException( "Provided engine cannot be null!" );
    }
    _engine = engine;
    _additionalFiles = additionalFiles;
  }

  @Override
  public LicenseClient createClient( Path workingDir, Path... settingsFiles )
    throws IOException, ServiceAccessException
  {
    List<Path> allFiles = new ArrayList<>( _additionalFiles.length + settingsFiles.length );
    for( Path file : _additionalFiles ) {
      // Readability is checked on every call, so a default file that appears or disappears later
      // is picked up or skipped on the next client.
      if( Files.isReadable( file ) ) {
        allFiles.add( file );
      }
    }
    // Caller files always come after the defaults and are not filtered, so passing none forwards
    // just the readable defaults.
    for( Path file : settingsFiles ) {
      allFiles.add( file );
    }
    return _engine.getLicenseClientFactory().createClient(
        workingDir, allFiles.toArray( new Path[ allFiles.size() ] ) );
  }

}

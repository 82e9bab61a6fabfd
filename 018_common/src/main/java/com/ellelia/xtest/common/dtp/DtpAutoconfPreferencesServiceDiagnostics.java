/*
 * Builds diagnostic output for the DTP autoconf service and masks every value whose key the system
 * service reports as sensitive, using CryptUtil.anonymize. getServiceSettings copies the context
 * preferences this way. getDiagnosticInfo returns a fixed message when autoconfiguration is off or
 * no settings come back. Otherwise it renders the DTP settings as sorted, indented key=value lines
 * under a heading.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.common.api.console.EmptyConsole;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.preference.api.localsettings.LocalSettings;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

final class DtpAutoconfPreferencesServiceDiagnostics
{
	private DtpAutoconfPreferencesServiceDiagnostics()
	{
	}

	static Properties getServiceSettings( IParasoftServiceContext context )
	{
		final Properties result = new Properties();
		ISystemService service = ServiceUtil.getService( ISystemService.class, context );
		context.getPreferences().forEach( ( key, value ) -> {
			String sKey = (String)key;
			String sValue = (String)value;

			if( service.isSensitiveSetting( sKey ) )
			{
				sValue = CryptUtil.anonymize( sValue );
			}

			result.setProperty( sKey, sValue );
		} );
		return result;
	}

	static String getDiagnosticInfo( DtpAutoconfPreferencesService service, IParasoftServiceContext context )
	{
		// In command-line mode this returns early unless dtp.autoconfig=true, so no DTP read is
		// attempted.
		if( !DtpAutoconfPreferencesService.isAutoconfEnabled( context ) )
		{
			return "DTP autoconfiguration is not enabled."; //$NON-NLS-1$
		}

		// EmptyConsole keeps the read's progress and error messages out of the report; the call
		// may be answered from the shared cache or may contact DTP.
		LocalSettings settings = service.getAutoconfPreferences( context, EmptyConsole.getInstance() );
		if( settings == null )
		{
			return "DTP local settings are not available."; //$NON-NLS-1$
		}

		final ISystemService systemService = ServiceUtil.getService( ISystemService.class, context );
		final List<String> entries = new ArrayList<String>( settings.size() );
		for( Object key : settings.keySet() )
		{
			String sKey = (String)key;
			String sValue = settings.getProperty( sKey );
			if( systemService.isSensitiveSetting( sKey ) )
			{
				// sanitize any privacy info
				sValue = CryptUtil.anonymize( sValue );
			}

			entries.add( "    " + sKey + '=' + sValue ); //$NON-NLS-1$
		}
		// Sorting gives a stable listing that does not depend on hash order.
		Collections.sort( entries );

		StringBuilder sb = new StringBuilder();
		sb.append( "Settings from DTP:" ); //$NON-NLS-1$
		sb.append( IStringConstants.LINE_SEPARATOR );
		for( String entry : entries )
		{
			sb.append( entry ).append( IStringConstants.LINE_SEPARATOR );
		}
		return sb.toString();
	}
}

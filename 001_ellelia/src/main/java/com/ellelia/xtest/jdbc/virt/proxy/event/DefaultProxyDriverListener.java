/*
 * Builds Driver events, and for calls named connect it strips passwords from the connection
 * properties before they reach the event. The first Properties argument is copied without any key
 * that reads PASSWORD once trimmed and upper-cased. That copy then takes the place of every
 * Properties slot in a new argument array. Other driver methods pass their arguments through
 * unchanged.
 */
package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.jdbc.JDBCEvent;
import com.ellelia.virtualize.config.jdbc.JDBCProxyLogger;
import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;

public class DefaultProxyDriverListener extends ProxyListenerAdapter {

	private static final String _CONNECT_M = "connect";

	public DefaultProxyDriverListener( Collection<JDBCProxyLogger> logger ) {
		super( logger );
	}

	@SuppressWarnings("unchecked")
	@Override
	JDBCEvent generateJDBCEvent( Object obj, Method method, Object[] args, SQLQuery sqlQuery ) {
		JDBCDriverEvent evt = null;

		if ( method.getName(  ).equals( _CONNECT_M ) ) {
			Properties info = null;

			// The args array is read with no null check, so a connect call must carry an argument
			// array.
			for ( int i = 0; i < args.length; i++ ) {
				if ( args[i] instanceof Properties ) {
					info = (Properties)args[i];
					break;
				}
			}

			Properties infoToShow = null;
			if ( info != null ) {
				infoToShow = new Properties(  );
				Enumeration<String> keys = (Enumeration<String>)info.propertyNames(  );
				while ( keys.hasMoreElements(  ) ) {
					String key = keys.nextElement(  );
					String value = info.getProperty( key );

					// The test ignores case and outer spaces, so " password " and "Password" are
					// both dropped.
					if ( !key.trim(  ).toUpperCase(  ).equals( "PASSWORD" ) ) {
						infoToShow.setProperty( key, value );
					}
				}
			}

			Object[] argsToShow = null;
			if ( infoToShow != null ) {
				argsToShow = new Object[args.length];

				for ( int i = 0; i < args.length; i++ ) {
					if ( args[i] instanceof Properties ) {
						argsToShow[i] = infoToShow;
					}
					else {
						argsToShow[i] = args[i];
					}
				}
			}

			if ( argsToShow != null ) {
				evt = new JDBCDriverEvent( null, obj, method, argsToShow, sqlQuery );
			}
			else {
				// When no Properties argument exists, the event gets null arguments, so the URL is
				// not recorded either.
				evt = new JDBCDriverEvent( null, obj, method, null, sqlQuery );
			}

			return evt;
		}

		evt = new JDBCDriverEvent( null, obj, method, args, sqlQuery );

		return evt;
	}

}

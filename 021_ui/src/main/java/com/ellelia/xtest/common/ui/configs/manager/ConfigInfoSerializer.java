/*
 * Converts a ConfigInfo to and from one preference string, made of the URL-encoded URL and name
 * joined by a semicolon. UTF-8 form encoding turns any semicolon inside either part into %3B, so
 * on reading, the first separator found is the one that was written.
 */
package com.ellelia.xtest.common.ui.configs.manager;

import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.text.UString;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Serializes/deserializes ConfigInfo objects.
 */
final class ConfigInfoSerializer {

	private static final String SEPARATOR = ";"; //$NON-NLS-1$

	private ConfigInfoSerializer(){}

	static ConfigInfo fromProperty( String sFavValue ){
		if( UString.isEmptyTrimmed( sFavValue ) ) {
			return null;
		}

		String sUrl = null;
		String sName = null;
		int sepIdx = sFavValue.indexOf( SEPARATOR );
		// A separator at index 0, or no separator at all, makes the whole value the URL, and the
		// name is taken from the ConfigurationUrl spec of that still-encoded value.
		if( sepIdx > 0 ) {
			sUrl = sFavValue.substring( 0, sepIdx );
			sName = sFavValue.substring( sepIdx + 1 );
		} else {
			sUrl = sFavValue;
			sName = ( new ConfigurationUrl( sUrl )).getSpec();
		}
		// Both parts are decoded here, so for example "a%2Fb;x+y" becomes URL "a/b" and name "x
		// y".
		sUrl = decode( sUrl );
		sName = decode( sName );

		return new ConfigInfo( sUrl, sName );
	}

	static String toProperty( ConfigInfo cwi ){
		StringBuilder sb = new StringBuilder();
		sb.append( encode( cwi.getUrl() ) );
		sb.append( SEPARATOR );
		sb.append( encode( cwi.getName() ) );
		return sb.toString();
	}

	private static String encode( String s ){
		try {
			return URLEncoder.encode( s, "UTF-8" ); //$NON-NLS-1$
		} catch( UnsupportedEncodingException e ) {
			//should never happen
			Logger.getLogger().error( e );
			return s;
		}
	}

	private static String decode( String s ){
		try {
			return URLDecoder.decode( s, "UTF-8" ); //$NON-NLS-1$
		} catch( UnsupportedEncodingException e ) {
			//should never happen
			Logger.getLogger().error( e );
			return s;
		}
	}

}

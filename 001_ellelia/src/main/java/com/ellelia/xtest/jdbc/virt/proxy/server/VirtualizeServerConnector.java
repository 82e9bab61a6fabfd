/*
 * Sends recorded query results to the virtualization server and fetches virtual results for
 * queries, both as plain-text POSTs through HttpSender. Each call reads the server URL, the path,
 * the original JDBC URL and the log level from the configuration provider of its query.
 * Configuration and connection errors go to Assert on every call, but to the provider's error log
 * only once until an exchange succeeds. Two static flags track this, shared by all instances.
 * Missing settings, malformed URLs and I/O errors end in false or null rather than an exception.
 */
package com.ellelia.xtest.jdbc.virt.proxy.server;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.proxy.Assert;
import com.ellelia.virtualize.config.proxy.ResultSetData;
import com.ellelia.virtualize.config.proxy.SQLQuery;
import com.ellelia.xtest.jdbc.virt.proxy.JDBCProxyDriverManagerConst;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtParameterMetaData;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtResultSetMetaData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Communicates with the virtualization server over HTTP to record query results
 * and to obtain virtualized query data.
 */
public class VirtualizeServerConnector implements IServerConnector, JDBCProxyDriverManagerConst{

	/**
	 * Query string appended to the virtualization server path, followed by the encoded JDBC URL
	 */
	private final static String VIRTUAL_DB_URL_QUERY = "?type=virtualize&url="; //$NON-NLS-1$

	/**
	 * The path of the recorder service
	 */
	private final static String RECORD_URL_PATH = "/servlet/VirtualDatabase/recorder?type=record"; //$NON-NLS-1$

	/**
	 * Set after the first URL problem is logged to a provider and cleared by any completed
	 * exchange, so a misconfigured server is reported once rather than on every query; the missing
	 * URL, missing path and malformed URL cases all share it.
	 */
	private static boolean _badUrlLogged = false;

	/**
	 * The same once-until-success rule, applied to I/O failures.
	 */
	private static boolean _badConnectLogged = false;
	
	/**
	 * Posts the original JDBC URL, a CRLF, then the CSV form of the data; only a body that trims
	 * to OK counts as success, so an error body, an empty body or a null reply from a non-HTTP URL
	 * returns false.
	 */
	public boolean submitResultSetData( ResultSetData resultSetData ) {
		IConfigurationProvider provider = resultSetData.getProvider();
		String recordRequest;
		String baseUrl;
		String recordUrl;
		
		provider.debug("Preparing to submit data for query: " + resultSetData.getSql().getQuery());
		recordRequest = provider.getOriginalUrl() + "\r\n" + resultSetData.toCSV();

		baseUrl = resultSetData.getProvider().getVirtualizeServerUrl();
		if (baseUrl == null) {
			Assert.assertMsg("No virtualization server URL was set, make sure to set the system property parasoft.virtualize.server.url"); //$NON-NLS-1$
			return false;
		}
		// Appended straight to the base URL with no separator added; the path constant supplies
		// its own leading slash.
		recordUrl = baseUrl + RECORD_URL_PATH;
		try {
			if (provider.getLogLevel() >= 4) {
			resultSetData.getProvider().debug(
					"Request to virtualization server: " + recordUrl + "\r\n" + recordRequest);
			}
			String response = HttpSender.sendAndReceive(recordUrl, recordRequest, "text/plain"); //$NON-NLS-1$
			if (provider.getLogLevel() >= 4) {
				resultSetData.getProvider().debug("Response from virtualization server:\r\n" + response);
			}
			// Any completed exchange, even one not answered with OK, resets both flags, so the
			// next failure is logged again.
			_badConnectLogged = false;
			_badUrlLogged = false;
			if (response != null && "OK".equals(response.trim())) { //$NON-NLS-1$
				return true;
			} else {
				return false;
			}
		} catch (MalformedURLException e) {
			Assert.assertMsg("The virtualization server URL is malformed: " + recordUrl); //$NON-NLS-1$
			Assert.catchReport(e);
			if (!_badUrlLogged) {
				resultSetData.getProvider().error("The provided virtualization server URL is not a valid URL syntax", e);
				_badUrlLogged = true;
			}
			return false;
		} catch (IOException e) {
			Assert.assertMsg("Failed to connect to: " + recordUrl); //$NON-NLS-1$
			Assert.catchReport(e);
			if (!_badConnectLogged) {
				resultSetData.getProvider().error("Failed to connect to: " + recordUrl, e);
				_badConnectLogged = true;
			}
			return false;
		}
	}

	public ResultSetData getResultSetData( SQLQuery sql ) {
		return getResultSetData(sql, null);
	}

	/**
	 * Builds the base URL, a slash if the base lacks one, the path, the virtualize query and the
	 * URL-encoded original JDBC URL, then posts the query text; for example base B, path p and
	 * original URL jdbc:x give B/p?type=virtualize&url=jdbc%3Ax. The type of the query then
	 * selects result set metadata, parameter metadata or row data.
	 */
	public ResultSetData getResultSetData( SQLQuery sql, Map additionalHeaders ) {
		String query;
		String physicalDbQuery;
		String encodedDbUrl;
		StringBuilder sb;
		String baseUrl;
		
		query = sql.getQuery();
		
		IConfigurationProvider provider = sql.getProvider();
		if (provider == null) {
			Assert.assertMsg("Received SQL query with no configuration provider, it is likely that that the JDBC proxy is misconfigured. Please be sure all required properties are set: " + sql);
			return null;
		}
		baseUrl = provider.getVirtualizeServerUrl();
		String path = provider.getVirtualizeServerPath();
		if (baseUrl == null) {
			Assert.assertMsg("No virtualization server URL was set, make sure to set the system property parasoft.virtualize.server.url"); //$NON-NLS-1$
			if (!_badUrlLogged) {
				sql.getProvider().error("No virtualization server URL was set, make sure to set the system property parasoft.virtualize.server.url", null);
				_badUrlLogged = true;
			}
			return null;
		} else if (path == null) {
			Assert.assertMsg("No virtualization server PATH was set, make sure to set the system property parasoft.virtualize.server.path"); //$NON-NLS-1$
			if (!_badUrlLogged) {
				sql.getProvider().error("No virtualization server PATH was set, make sure to set the system property parasoft.virtualize.server.path", null);
				_badUrlLogged = true;
			}
			return null;
		}
		
		if( provider != null ) {
			// provide the original database URL to the virtualization server
			physicalDbQuery = provider.getOriginalUrl();
			encodedDbUrl = physicalDbQuery;
			// A null original URL is appended as the text null, and if encoding fails the
			// unencoded URL is used.
			if (encodedDbUrl != null) {
				try {
					encodedDbUrl = URLEncoder.encode(physicalDbQuery, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Assert.assertMsg("Failed to encode JDBC URL: " + physicalDbQuery);
					Assert.catchReport(e);
				}
			}
			sb = new StringBuilder();
			sb.append(baseUrl);
			if (!baseUrl.endsWith("/")) {
				sb.append("/");
			}
			sb.append(path);
			sb.append(VIRTUAL_DB_URL_QUERY);
			sb.append(encodedDbUrl);
			String virtDbUrl = sb.toString();
			try {
				if (provider.getLogLevel() >= 4) {
					provider.debug("Request to virtualization server: " + virtDbUrl + "\r\n" + query);
				}
				// String.valueOf turns a null reply from a non-HTTP URL into the text null, so the
				// response.length() call below does not throw.
				String response = String.valueOf(HttpSender.sendAndReceive(virtDbUrl, query, "text/plain", additionalHeaders));
				if (provider.getLogLevel() >= 4) {
					provider.debug("Response from virtualization server:\r\n" + response);
				}
				sql.getProvider().debug("Response received from the virtualization server, size: " + response.length(), "getResultSetData", VirtualizationServerConnector.class, sql);
				_badConnectLogged = false;
				_badUrlLogged = false;
				// -1: result set metadata request, -2: parameter metadata request
				if (sql.getType() == -1) {
					// Each result type is built from the query text, a CRLF and the raw reply.
					return new VirtResultSetMetaData(query + "\r\n" + response, sql.getProvider());
				}
				else if (sql.getType() == -2) {
					return new VirtParameterMetaData(query + "\r\n" + response, sql.getProvider());
				}
				else {
					return new ResultSetData(query + "\r\n" + response, sql.getProvider());
				}
			} catch (MalformedURLException e) {
				Assert.assertMsg("The provided virtualization server URL is not a valid URL syntax"); //$NON-NLS-1$
				Assert.catchReport(e);
				if (!_badUrlLogged) {
					sql.getProvider().error("The provided virtualization server URL is not a valid URL syntax", e);
					_badUrlLogged = true;
				}
				return null;
			} catch (IOException e) {
				Assert.assertMsg("Failed to connect to: " + virtDbUrl); //$NON-NLS-1$
				Assert.catchReport(e);
				if (!_badConnectLogged) {
					sql.getProvider().error("Failed to connect to: " + virtDbUrl, e);
					_badConnectLogged = true;
				}
				return null;
			}
		}
		Assert.assertMsg("Received SQL query with no configuration provider, it is likely that that the JDBC proxy is misconfigured. Please be sure all required properties are set: " + sql);
		return null;
	}
}

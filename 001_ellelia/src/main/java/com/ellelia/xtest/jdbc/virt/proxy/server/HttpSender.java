package com.ellelia.xtest.jdbc.virt.proxy.server;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.proxy.Assert;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This class provides static methods to send http requests using the post
 * method.
 * </p>
 * 
 */
public class HttpSender {
	private static final String REQUEST_METHOD_POST = "POST"; //$NON-NLS-1$

	private static final String HEADER_CONNECTION = "Connection"; //$NON-NLS-1$
	private static final String CONNECTION_CLOSE = "Close"; //$NON-NLS-1$
	private static final String CONNECTION_KEEP_ALIVE = "Keep-Alive"; //$NON-NLS-1$

	private static final String HEADER_CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$

	/**
	 * Sends an HTTP request to <code>urlStr</code> using the POST method. The
	 * <code>request</code> is sent as POST data.
	 * The default behavior is to force the connection to close
	 * 
	 * @param urlStr
	 *            the URL as string where the request is sent. This parameter
	 *            can't be <code>null</code> and the string should be a valid URL.
	 * @param request
	 *            the string or the string list that contains the data to be
	 *            sent as POST data, or <code>null</code> to send no data.
	 * @return the response as <code>String</code>, or <code>null</code> if the
	 *            URL is not an HTTP URL.
	 * @throws MalformedURLException
	 *             if the string splits to build a valid URL are not valid.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static String sendAndReceive(String urlStr, Object request, String contentType)
		throws IOException {

		return sendAndReceive(urlStr, request, contentType, (Map<String, String>) null);
	}

	public static String sendAndReceive(String urlStr, Object request, String contentType,
		Map<String, String> additionalHeaders) throws IOException {
		
		return sendAndReceive(urlStr, request, contentType, additionalHeaders, true);
	}
	
	public static String sendAndReceive(String urlStr, Object request, String contentType,
			Map<String, String> additionalHeaders, boolean disconnect) throws IOException {
		HttpResponse response = sendAndReceive(urlStr, REQUEST_METHOD_POST, request, contentType, additionalHeaders,
				disconnect, null, true);
		return response == null ? null : response.message;
	}

	/**
	 * Sends <code>request</code> as POST data and forces the connection to close; failures are
	 * also reported to the configuration provider.
	 */
	public static String sendAndReceive(String urlStr, Object request, String contentType,
			IConfigurationProvider config) throws IOException {
		HttpResponse response = sendAndReceive(urlStr, REQUEST_METHOD_POST, request, contentType, null, true, config,
				true);
		return response == null ? null : response.message;
	}

	/**
	 * Sends an HTTP request with the given method (POST when <code>null</code>) and returns the
	 * status with the body, also for an error status. With <code>log</code> set, failures are
	 * reported, to <code>config</code> when one is given.
	 * 
	 * @return the response, or <code>null</code> if the URL is not an HTTP URL.
	 */
	public static HttpResponse sendAndReceive(String urlStr, String method, Object request, String contentType,
			Map<String, String> additionalHeaders, boolean disconnect, IConfigurationProvider config, boolean log)
			throws IOException {
		try {
			return send(urlStr, method == null ? REQUEST_METHOD_POST : method, request, contentType, additionalHeaders,
					disconnect, log);
		} catch (IOException e) {
			if (log && config != null) {
				config.error("HTTP request failed: " + urlStr, e);
			}
			throw e;
		}
	}

	private static HttpResponse send(String urlStr, String method, Object request, String contentType,
			Map<String, String> additionalHeaders, boolean disconnect, boolean log) throws IOException {
		URL url = new URL(urlStr);
		HttpURLConnection connection;
		DataOutputStream os = null;
		BufferedReader responseReader = null;
		HttpResponse response = new HttpResponse();

		try {
			URLConnection openConnection = url.openConnection();

			// Non-HTTP schemes such as file: open a plain URLConnection; null is returned instead
			// of sending anything.
			if (!(openConnection instanceof HttpURLConnection)) {
				return null;
			}

			connection = (HttpURLConnection) openConnection;

			try {
				connection.setRequestMethod(method);
			} catch (ProtocolException e) {
				Assert.catchReport(e);
				return null;
			}
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setAllowUserInteraction(false);
			if (disconnect) {
				connection.setRequestProperty(HEADER_CONNECTION, CONNECTION_CLOSE);
			}
			else {
				// Keep-Alive is requested and disconnect is skipped so the underlying socket may
				// be reused by the next request.
				connection.setRequestProperty(HEADER_CONNECTION, CONNECTION_KEEP_ALIVE);
			}
			
			connection.setRequestProperty(HEADER_CONTENT_TYPE, contentType);
			
			if (additionalHeaders != null){
				Iterator<Map.Entry<String, String>> entrySet = additionalHeaders.entrySet().iterator();
				Map.Entry<String,String> entry;
				while (entrySet.hasNext()){
					// Applied after Content-Type, so an extra header with that name replaces the
					// contentType argument.
					entry = entrySet.next();
					connection.setRequestProperty(entry.getKey().toString(), entry.getValue().toString());
				}
			}

			// A List request is consumed: each element is removed as it is written and must be a
			// String, and each line is followed by CRLF. For example, ["a","b"] sends "a\r\nb\r\n"
			// and leaves the list empty.
			connection.connect();
			if (request != null) {
				os = new DataOutputStream(connection.getOutputStream());
				if (request instanceof List) {
					List<?> buffer = (List<?>) request;
					String entry = null;
					if (buffer.isEmpty()) {
						entry = null;
					} else {
						entry = (String) buffer.remove(0);
					}
					while (entry != null) {
						os.write(entry.getBytes("UTF-8"));
						os.writeBytes("\r\n");
						if (buffer.isEmpty()) {
							entry = null;
						} else {
							entry = (String) buffer.remove(0);
						}
					}
				} else {
					os.write(request.toString().getBytes("UTF-8"));
				}
				os.close();
			}
			InputStream is;
			try {
				is = connection.getInputStream();
			} catch (IOException e) {
				if (log) {
					Assert.catchReport(e);
				}
				is = connection.getErrorStream();
				if (is == null) {
					is = new ByteArrayInputStream(new byte[0]);
				}
			}
			response.status = connection.getResponseCode();

			responseReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuffer sb = new StringBuffer();
			String line;
			try {
				while ((line = responseReader.readLine()) != null) {
					// Line endings are normalised to CRLF, and a final CRLF is always added, even
					// when the body has none.
					sb.append(line);
					sb.append("\r\n");
				}
			} finally {
				responseReader.close();
				is.close();
			}
			if (disconnect) {
				connection.disconnect();
			}
			response.message = sb.toString();

		} finally {
			// Closing again here covers early exits; a second close on these streams has no
			// effect.
			if (os != null) {
				os.close();
			}
			if (responseReader != null) {
				responseReader.close();
			}
		}

		return response;
	}
}

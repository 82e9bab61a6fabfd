/*
 * Handles calls on a proxied ResultSet: each call is logged to the provider and passed to the base
 * Delegator, with a few methods rerouted. getStatement and getMetaData return fresh proxies over
 * the parent statement delegator and over a metadata delegator. getBinaryStream is buffered so
 * that events can carry its bytes, and next advances a row counter. Any other call whose result is
 * itself a ResultSet gets wrapped in a child delegator labelled with the row and column it came
 * from.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.virtualize.config.proxy.Base64;
import com.ellelia.virtualize.config.proxy.SQLQuery;
import com.ellelia.xtest.jdbc.virt.proxy.event.DefaultProxyResultSetListener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class ResultSetDelegator extends Delegator {
	private static final Class<?>[] _RESULTSET_INTERFACE = new Class[] {ResultSet.class};
	private static final String _GET_STATEMENT_M = "getStatement";
	private static final String _GET_METADATA_M = "getMetaData";
	private Delegator _statement;
	/**
	 * Number of next calls made so far, whether or not they found a row; 0 before the first.
	 */
	private int _row;

	public ResultSetDelegator(IJDBCResourceCreator<ResultSet> creator, Delegator statement,IConfigurationProvider provider) {
		super(_RESULTSET_INTERFACE,creator,provider);
		_row=0;
		addProxyListener(new DefaultProxyResultSetListener(provider.getJDBCProxyLoggers()));
		_statement=statement;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object ret = null;
		String methodName=method.getName();
		_provider.debug(null, methodName, this, args);
		if (methodName.equals(_GET_STATEMENT_M)) {
			Class[] proxyInterfaces = new Class[] { Statement.class };
			if (_statement != null) {
				// A new proxy is built on every call; when no statement delegator was supplied,
				// the call falls through to the delegate's own getStatement.
				return (Statement)java.lang.reflect.Proxy.newProxyInstance(Statement.class.getClassLoader(), proxyInterfaces, _statement);
			}
		} else if (methodName.equals(_GET_METADATA_M)) {
			Class[] proxyInterfaces = new Class[] { ResultSetMetaData.class };
			Delegator metaDelegator=new ResultSetMetaDataDelegator((ResultSetMetaData)super.invoke(proxy, method, args),_provider);
			// The metadata delegator shares this result set's query, so its events are tied to the
			// same SQL.
			metaDelegator.setSqlQuery(_sqlQuery);
			return (ResultSetMetaData)java.lang.reflect.Proxy.newProxyInstance(ResultSetMetaData.class.getClassLoader(), proxyInterfaces, metaDelegator);			
		} else if(methodName.equals("getBinaryStream")){
			// the stream is read fully so the events can report its content
			Object delegate=this._creator.get(this._provider);
			// Events are fired by hand around invokeNoLog so that the finished event gets the
			// buffered copy; by then the driver's stream has been read to its end.
			String[] aMethodInvocationKeys=fireMethodInvoked(delegate, method, args);
			InputStream is=(InputStream)super.invokeNoLog(proxy, method, args);
			byte[] bytes=Base64.getByteArray(is,_provider);
			_provider.debug("ResultSet.getBinaryStream(): obtained a byte array: "+bytes.length, "invoke", this,is);
			// The caller receives the in-memory copy, so the whole column value is held in memory.
			InputStream ret2=new ByteArrayInputStream(bytes);
			fireMethodFinished(method, delegate, args, ret2, aMethodInvocationKeys);
			return ret2;
		} else if (methodName.equals("next")) {
			// Counted before delegation, so a next call that returns false still increments.
			_row=_row+1;
		}
		ret = super.invoke(proxy, method, args);
		if (ret instanceof ResultSet) {
			final ResultSet rs = (ResultSet)ret;
			Class[] proxyInterfaces = new Class[] { ResultSet.class };
			IJDBCResourceCreator<ResultSet> creator = new IJDBCResourceCreator<ResultSet>() {
				public ResultSet get(IConfigurationProvider provider)
                        throws SQLException {
					return rs;
				}
				public void close() throws SQLException {
					rs.close();
				}
			};
			// The child's statement is this result set delegator, and closing its creator closes
			// the returned result set.
			ResultSetDelegator del = new ResultSetDelegator(creator, this,_provider);
			// Example: after two next calls, getObject(3) returning a ResultSet gives a child
			// labelled "row=2&column=3" under this query.
			String postFix="row="+_row+"&column="+args[0];
			del.setSqlQuery(new SQLQuery(_sqlQuery,postFix));
			return (ResultSet)java.lang.reflect.Proxy.newProxyInstance(ResultSet.class.getClassLoader(), proxyInterfaces, del);
		}
		return ret;
	}

	@Override
	protected Integer proxyHashCode(Object proxy) {
		return super.proxyHashCode(proxy);
	}
	
	@Override
	protected Boolean proxyEquals(Object proxy, Object obj) {
		return super.proxyEquals(proxy, obj);
	}
	
	@Override
	protected String proxyToString(Object proxy) { 
		return super.proxyToString(proxy);
	}
}

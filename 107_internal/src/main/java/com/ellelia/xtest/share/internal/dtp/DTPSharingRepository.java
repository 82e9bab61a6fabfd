/*
 * Provides shares backed by the DTP server's "resources" service. The constructor reads the
 * "dtp.share.enabled" preference; when it is off, the registry stays null. Otherwise it looks up
 * the DTP service registry and resolves the service URI. isEnabled and checkConnection both run a
 * status call through CallableStatusCheck inside an AsyncCallHandler, and differ only in how they
 * map the returned status to a boolean. createShare wraps a DTPShare with the share id. When the
 * registry or URI is null, methods return fixed defaults instead of contacting the server.
 */
package com.ellelia.xtest.share.internal.dtp;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.httpclient.XRestClient;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.share.api.AbstractUniqueSharesRepository;
import com.ellelia.xtest.share.api.IShare;
import com.ellelia.xtest.share.api.ShareAccessException;
import com.ellelia.xtest.share.api.remote.AsyncCheckConnectionResult;
import com.ellelia.xtest.share.api.remote.IRemoteRepository;
import com.ellelia.xtest.share.api.util.PrefixedShare;

import java.net.URI;
import java.util.Properties;

public class DTPSharingRepository extends AbstractUniqueSharesRepository implements IRemoteRepository, IDiagnosableService {
	public static final String SEPARATOR = XRestClient.SEPARATOR;

	private final IParasoftServiceContext _context;
	private final IDtpServiceRegistry _registry;
	private final IConsole _console;

	/**
	 * Stays null when sharing is disabled, no registry is found, or the lookup throws; several
	 * methods treat null as "no server".
	 */
	private URI _serviceURI = null;
	/**
	 * Cache for getUniqueId, built on first call and never rebuilt.
	 */
	private String _sRepoId = null;

	public DTPSharingRepository(IParasoftServiceContext context) {
		_context = context;
		_console = ConsoleServiceUtil.getConsoleSafe(context);

		Properties preferences = context.getPreferences();
		String sDTPShareEnabled = preferences.getProperty("dtp.share.enabled");
		// parseBoolean gives false for a missing key, so sharing is off unless the preference is
		// explicitly "true".
		if (!Boolean.parseBoolean(sDTPShareEnabled)) {
			String sMsg = NLS.bind(Messages.DTP_DISABLED, new Object[] { "dtp.share.enabled" });
			_console.writeln(sMsg, MessageSeverity.LOW);
			Logger.getLogger().info(sMsg);
			// The final field must be assigned before the early return.
			_registry = null;
			return;
		}

		_registry = ServiceUtil.getService(IDtpServiceRegistry.class, context);
		if (_registry != null) {
			try {
				_serviceURI = _registry.getServiceURI("resources");
			} catch (DtpException e) {
				Logger.getLogger().error(e);
			}
		}
	}

	@Override
	public String getPathSeparator() {
		return SEPARATOR;
	}

	@Override
	public String getUniqueId() {
		if (_sRepoId == null) {
			if (_registry == null) {
				// Without a registry, the id falls back to this object's toString.
				_sRepoId = this.toString();
			} else {
				String sServiceUri = (_serviceURI == null ? "unknown" : _serviceURI.toString());
				_sRepoId = _registry.getPreferences().getUser() + '@' + sServiceUri
						+ SEPARATOR + _registry.getPreferences().getProject();
			}
			_sRepoId = "dtp://" + _sRepoId;
		}
		return _sRepoId;
	}

	@Override
	public AsyncBoolResult isEnabled(AsyncParams synch) {
		// Without a URI, no server call is made and false is returned directly.
		if (_serviceURI == null) {
			return AsyncBoolResult.getFalse(synch);
		}

		ICallable callable = new CallableStatusCheck() {
			@Override
			protected Boolean handleStatus(DTPShareStatus status) {
				// Only an OK status counts as enabled; any other status is reported.
				boolean bEnabled = status.status == DTPShareStatus.Statuses.OK;
				if (!bEnabled) {
					String sMsg = null;
					if (UString.isEmpty(status.sMessage)) {
						sMsg = NLS.bind(Messages.DTP_SERVICE_DISABLED, new Object[] { "resources" });
					} else {
						sMsg = NLS.bind(Messages.DTP_SERVICE_DISABLED_REASON, new Object[] { "resources", status.sMessage });
					}

					// report each distinct failure status to the console only once
					DTPShareStatus lastStatus = (DTPShareStatus) ServiceContextLocalData.getContextData(_context, LAST_ENABLED_STATUS_KEY);
					if (!status.equals(lastStatus)) {
						_console.writeln(sMsg, MessageSeverity.HIGH);
						ServiceContextLocalData.addContextData(_context, LAST_ENABLED_STATUS_KEY, status);
					}
					// The error is logged on every failing check, even when the console message is
					// suppressed as a repeat.
					Logger.getLogger().error(sMsg);
				}
				return bEnabled;
			}
		};
		AsyncCallHandler handler = new AsyncCallHandler(callable, synch);
		return new AsyncBoolResult(handler.invoke());
	}

	@Override
	public AsyncCheckConnectionResult checkConnection(AsyncParams synch) {
		if (_serviceURI == null) {
			// Reported as a failed connection without contacting the server.
			return new DTPCheckConnectionResult(AsyncBoolResult.getValue(synch, false));
		}

		ICallable callable = new CallableStatusCheck() {
			@Override
			protected Boolean handleStatus(DTPShareStatus status) {
				// Unlike isEnabled, any status other than Error passes. A server that answers but
				// reports the service disabled still counts as connected.
				boolean bConnectionOK = status.status != DTPShareStatus.Statuses.Error;
				if (!bConnectionOK) {
					Logger.getLogger().error("DTP Share repository connection check failed: " + status.toString());
				}
				return bConnectionOK;
			}
		};
		AsyncCallHandler handler = new AsyncCallHandler(callable, synch);
		return new DTPCheckConnectionResult(handler.invoke());
	}

	@Override
	protected IShare createShare(String sShareId) throws ShareAccessException {
		// The registry is null when sharing is disabled by preference or the service lookup
		// returned nothing.
		if (_registry == null) {
			throw new ShareAccessException("Unable to create new share, "
					+ " for id " + sShareId);
		}
		try {
			DTPShare share = new DTPShare(_registry, _context);
			return PrefixedShare.prefixShare(share, sShareId, getPathSeparator());
		} catch (DtpException e) {
			throw new ShareAccessException("Unable to create new share for id " + sShareId, e);
		}
	}

	@Override
	public String getHost() {
		if (_serviceURI == null) {
			return null;
		}
		return _serviceURI.getHost();
	}

	@Override
	public int getPort() {
		if (_serviceURI == null) {
			// Falls back to 80 when there is no URI. With a URI that has no explicit port,
			// URI.getPort returns -1.
			return 80;
		}
		return _serviceURI.getPort();
	}

	@Override
	public String getUserName() {
		if (_registry == null) {
			return null;
		}
		return _registry.getPreferences().getUser();
	}

	@Override
	public Properties getServiceSettings(IParasoftServiceContext context) {
		Properties result = new Properties();
		// Reports "[undefined]" when the preference is absent, so a missing key can be told apart
		// from an explicit "false".
		String sEnabled = context.getPreferences().getProperty("dtp.share.enabled", "[undefined]");
		result.setProperty("dtp.share.enabled", sEnabled);
		return result;
	}

	@Override
	public String getDiagnosticInfo(IParasoftServiceContext context, VerbosityLevel level) {
		StringBuilder sb = new StringBuilder();
		// Runs isEnabled synchronously, so building diagnostics may make a network status call and
		// write to the console.
		sb.append("    Enabled: ").append(this.isEnabled(AsyncParams.SYNCH).booleanValue());
		sb.append(IStringConstants.LINE_SEPARATOR);
		sb.append("    Uri: ");
		// A null URI is appended as the text "null".
		sb.append(_serviceURI);
		sb.append(IStringConstants.LINE_SEPARATOR);
		return sb.toString();
	}

	/**
	 * Fetches the project's status with a new client on each call and hands it to handleStatus.
	 * Any exception is turned into a synthetic Error status carrying the exception message, so
	 * handleStatus also decides the result on failure.
	 */
	private abstract class CallableStatusCheck implements ICallable {
		@Override
		@SuppressWarnings("rawtypes")
		public Object call() {
			// Read before the try so the project name can appear in the error log.
			String sProject = UString.getNotNull(_registry.getPreferences().getProject());
			try {
				DTPShareClient client = DTPShareClient.createFor(_registry, _context);
				DTPShareStatus status = client.status(sProject);
				return handleStatus(status);
			} catch (Exception exc) {
				Logger.getLogger().error("DTP sharing repo, project '" + sProject + "' - status call resulted with error.", exc);
				DTPShareStatus errorStatus = new DTPShareStatus();
				errorStatus.status = DTPShareStatus.Statuses.Error;
				errorStatus.sMessage = exc.getMessage();
				return handleStatus(errorStatus);
			}
		}
		protected abstract Object handleStatus(DTPShareStatus status);
	}
	
	/**
	 * Context-data key for the last failing status shown on the console. It is shared by every
	 * instance using the same service context.
	 */
	private final static String LAST_ENABLED_STATUS_KEY = DTPSharingRepository.class.getName() + ".lastStatus";
}

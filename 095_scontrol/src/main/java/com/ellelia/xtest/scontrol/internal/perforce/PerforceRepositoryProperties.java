package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.util.Properties;

/**
 * Properties of a perforce repository: host, port, branch and authorship mode.
 */
public class PerforceRepositoryProperties implements IRepositoryProperties {

  /**
   * Stores username or clientname or both in revision property of Perforce commit items.
   */
  public enum AuthorshipMode {
    /**
     * The key, not the constant name, is what load reads and toProperties writes under
     * authorship_mode.
     */
    LoginName("login"),
    ClientName("client"),
    LoginAndClientName("login_and_client");
    
    private final String _sKey;

    AuthorshipMode(String sKey) {
      _sKey = sKey;
    }
    
    @Override
    public String toString() {
      return _sKey;
    }
    
    /**
     * Matches the stored key exactly, case included; null or any unknown key logs a warning and
     * falls back to LoginName rather than failing.
     */
    public static AuthorshipMode fromName(String sKey) {
      if (LoginName.toString().equals(sKey)) {
        return LoginName;
      }
      if (ClientName.toString().equals(sKey)) {
        return ClientName;
      }
      if (LoginAndClientName.toString().equals(sKey)) {
        return LoginAndClientName;
      }
      
      Logger.getLogger().warn("Unknown AuthorshipMode key: " + sKey);
      return LoginName;
    }
  }
  
	private String _sHost = null;
	/**
	 * Same value as DEFAULT_PORT; both constructors overwrite it anyway.
	 */
	private int _nPort = 1666;
	private String _sBranch = null;
	private AuthorshipMode _authorshipMode = AuthorshipMode.LoginName;
	
  public static final int DEFAULT_PORT = 1666; //NON-NLS-1$
  static final String BRANCH = "branch"; //NON-NLS-1$
  public static final String AUTHORSHIP_MODE_PROP = "authorship_mode"; //NON-NLS-1$
	
	/**
	 * Constructor.
	 * 
	 * @param sHost Host name
	 */
	public PerforceRepositoryProperties( String sHost ) {
		this(sHost, DEFAULT_PORT);
	}

  /**
   * Constructor.
   * 
   * @param sHost Host name
   * @param nPort Port
   */
  public PerforceRepositoryProperties(String sHost, int nPort) {
    _sHost = sHost;
    _nPort = nPort;
  }

	/**
	 * Returns the supported vendor id.
	 * 
	 * @return Supported vendor id
	 */
	@Override
	public String getVendorId() {
		return "perforce"; //NON-NLS-1$
	}
	
	/**
	 * Throws IllegalArgumentException from the verify call before any field is changed, so a
	 * failed load leaves the object as it was.
	 */
	public void load( Properties properties) throws IllegalArgumentException {
    SourceControlUtil.verifyProperties(properties, new String[]{"host"}, new String[] { "port" }); //NON-NLS-1$ //NON-NLS-2$

    _sHost = properties.getProperty("host"); //NON-NLS-1$
    // A missing or unparsable port falls back to DEFAULT_PORT instead of failing.
    _nPort = UInteger.parseInt(properties.getProperty("port"), DEFAULT_PORT); //NON-NLS-1$
    
    _sBranch = properties.getProperty(BRANCH);
    // An absent authorship_mode reads as LoginName, matching what toProperties omits.
    String sAuthorshipMode = properties.getProperty(AUTHORSHIP_MODE_PROP, AuthorshipMode.LoginName.toString());
    _authorshipMode = AuthorshipMode.fromName(sAuthorshipMode);
	}
	
	/**
	 * Returns true if two repository properties objects represent the same perforce server. Comparison of host
	 * name is done by {@link SourceControlUtil#compareHostNames}.
	 * 
	 * @param obj Repository properties target object
	 * @return True if equal
	 */
	@Override
	public boolean equals( Object obj ) {
		if( !(obj instanceof PerforceRepositoryProperties) ) {
			return false;
		}
		PerforceRepositoryProperties target = (PerforceRepositoryProperties)obj;
		// Only port and host take part, so two objects differing in branch or authorship mode are
		// equal.
		return equalsRepository(target);
	}
	
	/*
	 * Returns string for the hash code.
	 */
	@Override
	public int hashCode() {
		// Hashes the P4PORT=host:port string, so it depends on the same port and host that equals
		// compares; host names that compareHostNames treats as equal but spell differently can
		// still hash apart.
		return toString().hashCode();
	}

	/**
	 * Returns host name.
	 * 
	 * @return Host name
	 */
	public String getHost() {
		return _sHost;
	}

	public void setHost(String sHost) {
		_sHost = sHost;
	}
	
	public int getPort() {
		return _nPort;
	}

  public String getBranch() {
    return _sBranch;
  }

	public void setPort(int nPort) {
		_nPort = nPort;
	}
	
	public AuthorshipMode getAuthorshipMode() {
    return _authorshipMode;
  }
	
	public void setAuthorshipMode(AuthorshipMode authorshipType) {
    _authorshipMode = authorshipType;
  }

  /**
	 * Returns a properties object with the perforce host name as value of
	 * <code>host</code> property and perforce port as value of <code>port</code>
	 * property, plus branch and authorship mode when set.
	 * 
	 * @return Properties
	 */
	@Override
	public Properties toProperties() {
	  return toProperties(ExportOptions.Full);
	}

  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.api.IRepositoryProperties#toProperties
   * (com.ellelia.xtest.scontrol.api.IRepositoryProperties.ExportOptions)
   */
  public Properties toProperties(ExportOptions options) {
		Properties prop = new Properties();
		prop.setProperty("host", _sHost); //NON-NLS-1$
		prop.setProperty("port", String.valueOf(_nPort)); //NON-NLS-1$
		// Branch and a non-default authorship mode are written only for a Full export; other
		// options carry just host and port.
		if ((options == ExportOptions.Full) && !UString.isEmpty(getBranch())) {
		  prop.setProperty(BRANCH, String.valueOf(getBranch()));
    }
    // LoginName is the default on load, so it is left out to keep exported properties minimal.
    if ((options == ExportOptions.Full) && !AuthorshipMode.LoginName.equals(_authorshipMode)) {
      prop.setProperty(AUTHORSHIP_MODE_PROP, _authorshipMode.toString());
    }
    return prop;
	}

	/**
	 * Returns a string representation of the perforce server. The format is
	 * <code>P4PORT=host:port</code>.
	 */
	@Override
	public String toString() {
		// Example: host "perforce", port 1666 gives "P4PORT=perforce:1666".
		String sResult = "P4PORT="+_sHost+':'+_nPort; //NON-NLS-1$ // 'host:port'
		return sResult;
	}

  @Override
  public String format(IRepositoryCredentials credentials) {
    // Throws ClassCastException if given credentials of another vendor.
    PerforceRepositoryCredentials perforceCredentials = (PerforceRepositoryCredentials)credentials;
    String sClient = perforceCredentials.getClient();
    String sUser = perforceCredentials.getUser();
    StringBuffer buffer = new StringBuffer( toString() ); // h:p
    buffer.append( ' ' ); //NON-NLS-1$ 
    buffer.append( "P4CLIENT=" ).append(sClient); //NON-NLS-1$
    // P4CLIENT is always appended even when null or empty, while P4USER is added only when it has
    // non-blank text.
    if( UString.isNonEmptyTrimmed( sUser ) ) {
      buffer.append(' ');
      buffer.append("P4USER=").append(sUser); //NON-NLS-1$
    }
    return buffer.toString();
  }

  /**
   * Compares two repository properties objects.
   * 
   * @param target Target repository properties object which should be compared
   * @return True if both repository properties are the same from view of a SCM tool.
   */
  @Override
  public boolean equalsRepository(IRepositoryProperties target) {
    return equalsRepository(target, RepositoryComparison.Full);
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.api.IRepositoryProperties#equalsRepository(
   * com.ellelia.xtest.scontrol.api.IRepositoryProperties, 
   * com.ellelia.xtest.scontrol.api.IRepositoryProperties.RepositoryComparison)
   */
  @Override
  public boolean equalsRepository(IRepositoryProperties targetProperties, RepositoryComparison rComparisonType) {
    if( !(targetProperties instanceof PerforceRepositoryProperties) ) {
      return false;
    }
    PerforceRepositoryProperties targetPerforceRepository = (PerforceRepositoryProperties)targetProperties;
    if(this.getPort() == targetPerforceRepository.getPort() &&
      SourceControlUtil.compareHostNames(this.getHost(), targetPerforceRepository.getHost())) {
        return true;
    }
    return false;
  }

}

package com.pellanex.presto.presto.core;

import com.pellanex.presto.dsi.core.impl.DSIDriverSingleton;
import com.pellanex.presto.dsi.core.interfaces.IStatement;
import com.pellanex.presto.dsi.core.utilities.ClientInfoData;
import com.pellanex.presto.dsi.core.utilities.ConnSettingRequestMap;
import com.pellanex.presto.dsi.core.utilities.ConnSettingResponseMap;
import com.pellanex.presto.dsi.core.utilities.PropertyUtilities;
import com.pellanex.presto.dsi.core.utilities.Variant;
import com.pellanex.presto.dsi.exceptions.BadAuthException;
import com.pellanex.presto.dsi.exceptions.UtilsException;
import com.pellanex.presto.jdbc.common.CustomNetworkHooksSettings;
import com.pellanex.presto.jdbc.common.ProductInfoHandler;
import com.pellanex.presto.jdbc.common.ProxySettings;
import com.pellanex.presto.jdbc.core.DSConnectionUtils;
import com.pellanex.presto.jdbc.core.DSDriver;
import com.pellanex.presto.jdbc.core.LoginTimeoutConnection;
import com.pellanex.presto.jdbc.exceptions.CommonJDBCMessageKey;
import com.pellanex.presto.presto.client.PRClientUtil;
import com.pellanex.presto.presto.dataengine.PRQueryExecutor;
import com.pellanex.presto.presto.exceptions.PRMessageKey;
import com.pellanex.presto.support.ILogger;
import com.pellanex.presto.support.LogUtilities;
import com.pellanex.presto.support.exceptions.ClientInfoException;
import com.pellanex.presto.support.exceptions.DiagState;
import com.pellanex.presto.support.exceptions.ErrorException;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class PRConnection extends LoginTimeoutConnection {

	/**
	 * Value set for the default username if non was provided
	 */
	private static final String PR_DEFAULT_USER = "PrestoJDBC_Driver";
	private static final String PR_DEFAULT_KRB_SERVICE_NAME = "HTTP";

	/**
	 * Name of the role currently using the driver
	 */
	private String m_currentRole;

	private long m_preparedStatementCounter;

	/**
	 * Map containing the name of a prepared statement and its query
	 */
	private Map<String, String> m_storedPrepared = new HashMap<>();

	/**
	 * Map containing session properties and their values
	 */
	private Map<String, String> m_storedSession = new HashMap<>();
	
	/**
	 * Stores all the connection setting as well as a few additional datapoints
	 * needed by the connection.
	 */
	private Settings m_settings = new Settings();

	private ProductInfoHandler m_productInfoHandler = new ProductInfoHandler("StarburstPrestoJDBCDriver.lic", "Starburst Presto JDBC Driver", "1.2.2.1001", PRDriver.class);

	/**
	 * Set while a transaction is being started through this connection, so the
	 * transaction listener is not notified of the begin
	 */
	boolean m_isTransactionStartedByAPI;

	/**
	 * Set while a transaction is being ended through this connection, so the
	 * transaction listener is not notified of the commit or rollback
	 */
	boolean m_isTransactionEndedByAPI;

	/**
	 * Create the PRConnection.
	 * @param environment driver environment
	 * @throws ErrorException
	 */
	protected PRConnection(PREnvironment environment) throws ErrorException {
		super(environment);
		LogUtilities.logFunctionEntrance(getConnectionLog(), environment);
	
		//Initialize member variables
		m_currentRole = "";
		m_preparedStatementCounter = -1;
		m_isTransactionStartedByAPI = false;
		m_isTransactionEndedByAPI = false;
		
		//Set default connection settings to prevent null pointer exceptions, if 
		//not overwritten by a connection setting 
		m_settings.m_enableWarnings = true;
		m_settings.m_cancelOnClose = false;

		setDefaultProperties();
	}

	/**
	 * Adds a prepared statement into the driver
	 * @param statementName Name of the prepared statement
	 * @param statementQuery Query of the prepared statement that the name is assigned to
	 * @throws ErrorException 
	 */
	public synchronized void addPreparedStatement(String statementName, String statementQuery) throws ErrorException {
		if (m_storedPrepared.containsKey(statementName)) {
			throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.PREPARED_STATEMENT_ALREADY_EXISTS_ERR.name(), statementName);
		}
		m_storedPrepared.put(statementName, statementQuery);
	}

	/**
	 * Adds a session property into the driver
	 * @param propertyName Name of the session property
	 * @param propertyValue Value of the session property
	 */
	public synchronized void addSessionProperty(String propertyName, String propertyValue) {
		m_storedSession.put(propertyName, propertyValue);
	}

	@Override
	public void beginTransaction() throws ErrorException {
		LogUtilities.logFunctionEntrance(getConnectionLog());

		synchronized (this) {
			m_isTransactionStartedByAPI = true;
		}

		StringBuilder qrySB = new StringBuilder("START TRANSACTION");
		qrySB.append(" ISOLATION LEVEL ");

		//get isolation level
		Variant tmpVariant = getProperty(26);
		long lngIsolationLevel;
		try{
			lngIsolationLevel = tmpVariant.getLong();
		}
		catch(Exception e){
			lngIsolationLevel = 1;
		}

		if (1 == lngIsolationLevel) {
			qrySB.append("READ UNCOMMITTED");
		} else if (2 == lngIsolationLevel) {
			qrySB.append("READ COMMITTED");
		} else if (4 == lngIsolationLevel) {
			qrySB.append("REPEATABLE READ");
		} else if (8 == lngIsolationLevel) {
			qrySB.append("SERIALIZABLE");
		} else {
			qrySB.append("READ UNCOMMITTED");
		}

		if (PropertyUtilities.isReadOnly(this)) {
			qrySB.append(", READ ONLY");
		} else {
			qrySB.append(", READ WRITE");
		}

		try {
			this.executeTransactionQuery(qrySB.toString());
		} catch (ErrorException e) {
			synchronized (this) {
				m_isTransactionStartedByAPI = false;
			}

			throw e;
		}
	}

	@Override
	public void close() {
		LogUtilities.logFunctionEntrance(getConnectionLog());
		
			//.. Do nothing
	}

	@Override
	public void commit() throws ErrorException {
		LogUtilities.logFunctionEntrance(getConnectionLog());

		synchronized (this) {
			m_isTransactionEndedByAPI = true;
		}

		try {
			this.executeTransactionQuery("COMMIT");	
		} catch (ErrorException e) {
			synchronized (this) {
				m_isTransactionEndedByAPI = false;
			}

			throw e;
		}
	}


	@Override
	public IStatement createStatement() throws ErrorException {
		LogUtilities.logFunctionEntrance(getConnectionLog());
		return new PRStatement(this);
	}

	/**
	 * Removes a prepared statement from the driver
	 * @param statementName Name of the prepared statement to be removed
	 */
	public synchronized void deallocatePreparedStatement(String statementName) {
		m_storedPrepared.remove(statementName);
	}

	@Override
	public void disconnect() {
		LogUtilities.logFunctionEntrance(getConnectionLog());
			//.. Do nothing
	}

	@Override
	public synchronized void setClientInfoProperty(String propertyName, String propertyValue) throws ClientInfoException {
		LogUtilities.logFunctionEntrance(getConnectionLog());
		super.setClientInfoProperty(propertyName, propertyValue);
	}

	@Override
	public synchronized void setClientInfoProperty(ClientInfoData data) throws ErrorException {
		LogUtilities.logFunctionEntrance(getConnectionLog());
		super.setClientInfoProperty(data);
	}

	@Override
	public synchronized String getClientInfo(String name) throws ErrorException {
		LogUtilities.logFunctionEntrance(getConnectionLog());
		return super.getClientInfo(name);
	}

	@Override
	public void establishConnection(ConnSettingRequestMap connectionSettings, int timeout) throws ErrorException, BadAuthException {
		connectionSettings.setHiddenKey("ExtraCredentials", "ProxyUid", "ProxyPwd");

		LogUtilities.logFunctionEntrance(getConnectionLog(), connectionSettings);

		//-------------------------------------------------------------
		//---------------------- Set Hard Coded Settings --------------
		//-------------------------------------------------------------

		m_settings.m_authType = "No Authentication";
		m_settings.m_connectionTest = true;
		m_settings.m_connectionSuccess = false;
		m_settings.m_serverCapabilities = new PRServerCapabilities();
		m_settings.m_transactionID = "NONE";
		//Set some hardcoded values before solidifying presto connection
		m_settings.m_jaasAuthType = false;
		m_settings.m_credDelegation = false;
		m_settings.m_sslMode = 0;
		m_settings.m_sslKeyStoreType = KeyStore.getDefaultType();
		m_settings.m_sslTrustStoreType = KeyStore.getDefaultType();

		m_clientInfoProperties.put("CLIENTTAGS", new ClientInfoData("CLIENTTAGS", 1000, null, "Indicating list of client-provided tags associated with the query for Resource Group feature"));
		//-------------------------------------------------------------
		//----------------- Presto Connection If Statements -----------
		//-------------------------------------------------------------

		try {
			m_productInfoHandler.validateLicense();
		} catch (Exception e) {
			throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.LICENSE_VALIDATION_ERROR.name(), e);
		}

		/* REQUIRED - Parse Host and Port Settings */
		try {
			m_settings.m_host = getRequiredSetting("Host", connectionSettings).getString();
			m_settings.m_port = getRequiredSetting("Port", connectionSettings).getInt();
			m_settings.m_source = "presto-jdbc";
		} catch (UtilsException e) {
			throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.INVALID_CONNECTION_KEY_ERR.name(), e);
		}

		/* OPTIONAL - Parse optional connection key : AuthenticationType */
		Variant tmpAuthenticationType = getOptionalSetting("AuthenticationType", connectionSettings);

		//.. Check if optional parameters were given as expected
		if (null != tmpAuthenticationType) {
			String strValue = tmpAuthenticationType.getString();
			if(strValue.equalsIgnoreCase("Kerberos Authentication")){
				m_settings.m_authType = "Kerberos Authentication";
			}
			else if(strValue.equalsIgnoreCase("LDAP Authentication")){
				m_settings.m_authType = "LDAP Authentication";
			}
			else if(strValue.equalsIgnoreCase("No Authentication")){
				m_settings.m_authType = "No Authentication";
			}
			else if(strValue.equalsIgnoreCase("Password File Authentication")){
				m_settings.m_authType = "Password File Authentication";
			}
			else{
				throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.CONN_STRING_INVALID_ERR.name(),
						"AuthenticationType value is not recognized");
			}
		} else { //check old key
			tmpAuthenticationType = getOptionalSetting("EnableKerberos", connectionSettings);

			if (null != tmpAuthenticationType && Boolean.parseBoolean(tmpAuthenticationType.getString())) {
				m_settings.m_authType = "Kerberos Authentication";
			}
		}

		/* OPTIONAL - Parse Catalog Settings */		
		Variant tmpCatalog = getOptionalSetting("Catalog", connectionSettings);	
		if (null != tmpCatalog) {	
			try {
				m_connectionProperties.setProperty(22, tmpCatalog);
			} catch (Exception ex) {
				//  Do nothing
			}
		}

		/* OPTIONAL - Parse Schema Settings */
		Variant tmpSchema = getOptionalSetting("Schema", connectionSettings);	
		if (null != tmpSchema) {	
			try {
				m_connectionProperties.setProperty(1008, tmpSchema);
			} catch (Exception ex) {
				//  Do nothing
			}
		}

		/* OPTIONAL - Parse TimeZone Settings */
		Variant tmpTimeZoneID = getOptionalSetting("TimeZoneID", connectionSettings);
		if(null != tmpTimeZoneID){
			try {
				//.. Value retrieved from the connection options
				String strValue = tmpTimeZoneID.getString();
				m_settings.m_timeZoneId = strValue.trim();
				LogUtilities.logInfo("Timezone retrieved from connection string: " + m_settings.m_timeZoneId, getConnectionLog());
			}
			catch(Exception e) {
				//.. Connection option was not set up. Does nothing on purpose
			}
		}
		if(null==m_settings.m_timeZoneId || m_settings.m_timeZoneId.isEmpty())
		{
			m_settings.m_timeZoneId = TimeZone.getDefault().getID();
			LogUtilities.logInfo("System timezone retrieved from JVM: " + m_settings.m_timeZoneId, getConnectionLog());
		}

		/* OPTIONAL - Check SSL settings and parse it */
		Variant tmpSSLMode = getOptionalSetting("SSL", connectionSettings);	
		m_settings.m_customNetworkHooksSettings = new CustomNetworkHooksSettings();
		DSConnectionUtils.readCustomNetworkHooksProperties(connectionSettings, m_settings.m_customNetworkHooksSettings);

		if (null != tmpSSLMode) {	
			try
			{
				int tempSSLMode = tmpSSLMode.getInt();
				if (0 == tempSSLMode || 1 == tempSSLMode || 2 == tempSSLMode) {
					m_settings.m_sslMode = tempSSLMode;
				} else {
					throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.CONN_STRING_INVALID_ERR.name(),
							"SSL value is not 0, 1 or 2");
				}
			} catch(ErrorException ex){
				throw ex;
			} catch(Exception ex) {
				throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.CONN_STRING_INVALID_ERR.name(),
						"SSL value is not recognized");
			}
			if ((m_settings.m_authType == "Kerberos Authentication" 
					|| m_settings.m_authType == "Password File Authentication")
					&& m_settings.m_sslMode == 0) {
				throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.CONN_STRING_INVALID_ERR.name(),
						"SSL value is not valid for given AuthenticationType");
			}			
		} 

		/* OPTIONAL - Parse UID and PWD Settings */
		Variant tmpUID = null;
		Variant tmpPWD = null;
		if (m_settings.m_authType == "LDAP Authentication"
				|| m_settings.m_authType == "Password File Authentication") {
			tmpUID = getRequiredSetting("UID", connectionSettings);
			m_settings.m_user = tmpUID.getString();
			if(m_settings.m_user.contains(":")){
				throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.ILLEGAL_CHARACTER.name());
			}
			tmpPWD = getRequiredSetting("PWD", connectionSettings);
			m_settings.m_password = tmpPWD.getString();
		} else {
			tmpUID = getOptionalSetting("UID", connectionSettings);
			if (null != tmpUID && !tmpUID.getString().isEmpty()) {
				m_settings.m_user = tmpUID.getString();
			} else {
				m_settings.m_user = PR_DEFAULT_USER;
			}
			// The password is not read for the other authentication types
		}

		/* OPTIONAL - Kerberos Authentication specific properties */
		if (m_settings.m_authType == "Kerberos Authentication") {
			if (m_settings.m_sslMode == 0) {
				m_settings.m_sslMode = 1;
			}

			Variant tmpKrbRDNS = getOptionalSetting("DisableKerberosReverseDNS", connectionSettings);
			if (null != tmpKrbRDNS) {
				try {
					m_settings.m_disableKerberosRDNS = tmpKrbRDNS.getInt() == 1;
				} catch (Exception ex) { }
			}

			Variant tmpKrbServiceName = getOptionalSetting("KrbServiceName", connectionSettings);
			if (null != tmpKrbServiceName) {
				m_settings.m_kerberosServiceName = tmpKrbServiceName.getString();
			} else {
				m_settings.m_kerberosServiceName = PR_DEFAULT_KRB_SERVICE_NAME;
			}
		}

		/* OPTIONAL - SSL optional connection parameters that can be enabled outside of SSL LDAP connections */
		if (m_settings.m_sslMode != 0) { //SSL enabled
			//User might optionally set these parameters if they want to override the java default

			Variant tmpTrustPath = getOptionalSetting("SSLTrustStorePath", connectionSettings);
			if (null != tmpTrustPath) {
				m_settings.m_sslTrustStorePath = tmpTrustPath.getString();
			}

			Variant tmpTrustPwd = getOptionalSetting("SSLTrustStorePwd", connectionSettings);
			if (null != tmpTrustPwd) {
				m_settings.m_sslTrustStorePwd = tmpTrustPwd.getString();
			}

			Variant tmpAllowHostName = getOptionalSetting("AllowHostNameCNMismatch", connectionSettings);
			if (null != tmpAllowHostName) {
				try {
					m_settings.m_allowHostNameCNMismatch = tmpAllowHostName.getInt() == 1;
				} catch (Exception ex) { }
			}

			Variant tmpAllowSelfSigned = getOptionalSetting("AllowSelfSignedServerCert", connectionSettings);
			if (null != tmpAllowSelfSigned) {
				try {
					m_settings.m_allowSelfSigned = tmpAllowSelfSigned.getInt() == 1;
				} catch (Exception ex) { }
			}

			Variant tmpKeyStoreType = getOptionalSetting("SSLKeyStoreType", connectionSettings);
			if (null != tmpKeyStoreType) {
				m_settings.m_sslKeyStoreType = tmpKeyStoreType.getString();
			}

			Variant tmpTrustStoreType = getOptionalSetting("SSLTrustStoreType", connectionSettings);
			if (null != tmpTrustStoreType) {
				m_settings.m_sslTrustStoreType = tmpTrustStoreType.getString();
			}

			// Setting SSLKeyStorePath enables two way SSL (MTLS) and requires SSLKeyStorePwd
			Variant tmpKeyStorePath = getOptionalSetting("SSLKeyStorePath", connectionSettings);
			if (null != tmpKeyStorePath) {
				m_settings.m_sslKeyStorePath = tmpKeyStorePath.getString();

				m_settings.m_sslMode = 2;
				Variant tmpKeyStorePwd = getOptionalSetting("SSLKeyStorePwd", connectionSettings);
				if (null != tmpKeyStorePwd) {
					m_settings.m_sslKeyStorePwd = tmpKeyStorePwd.getString();
				} else {
					throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.SSL_KEYSTORE_ERR.name());
				}
			}

			if (m_settings.m_sslMode == 2 && m_settings.m_sslKeyStorePath == null) {
				throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.SSL_MTLS_ERR.name());
			}
		}

		Variant tmpJaasAuthType = getOptionalSetting("JAASAuthType", connectionSettings);
		if (null != tmpJaasAuthType) { 
			m_settings.m_jaasAuthType = tmpJaasAuthType.getString().equalsIgnoreCase("true");
		}

		Variant tmpCredDelegation = getOptionalSetting("CredDelegation", connectionSettings);
		if (null != tmpCredDelegation) { 
			m_settings.m_credDelegation = tmpCredDelegation.getString().equalsIgnoreCase("true");
		}

		Variant tmpKrbConfigFilePath = getOptionalSetting("KrbConfigFilePath", connectionSettings);
		if (null != tmpKrbConfigFilePath) {
			m_settings.m_krbConfigFilePath = tmpKrbConfigFilePath.getString();
		}

		Variant tmpKerberosPrincipal = getOptionalSetting("KerberosPrincipal", connectionSettings);
		if (null != tmpKerberosPrincipal) {
			m_settings.m_krbPricipal = tmpKerberosPrincipal.getString();
		}

		Variant tmpKrbCacheFilePath = getOptionalSetting("KrbCacheFilePath", connectionSettings);
		if (null != tmpKrbCacheFilePath) {
			m_settings.m_krbCacheFilePath = tmpKrbCacheFilePath.getString();
		}

		Variant tmpKrbKeytabFilePath = getOptionalSetting("KrbKeytabFilePath", connectionSettings);
		if (null != tmpKrbKeytabFilePath) {
			m_settings.m_krbKeytabFilePath = tmpKrbKeytabFilePath.getString();
		}

		if (null != m_settings.m_krbPricipal) {
			if (null == m_settings.m_krbKeytabFilePath && null == m_settings.m_krbCacheFilePath) {
				throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.CONN_STRING_INVALID_ERR.name(),
						"KrbKeytabFilePath or KrbCacheFilePath should be paased if passing KerberosPrincipal");
			}
		} else {
			if (null != m_settings.m_krbKeytabFilePath || null != m_settings.m_krbCacheFilePath) {
				throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.CONN_STRING_INVALID_ERR.name(),
						"KerberosPrincipal value is not recognised. KerberosPrincipal" +
								"should be passed if KrbKeytabFilePath or KrbCacheFilePath is passed");
			}
		}

		//-------------------------------------------------------------
		//---------------------- Shared Code Settings -----------------
		//-------------------------------------------------------------

		/* OPTIONAL - Proxy Settings */
		m_settings.m_proxySettings = new ProxySettings();
		DSConnectionUtils.readProxySettings(connectionSettings, m_settings.m_proxySettings);

		/* OPTIONAL - Parse EnableWarnings flag */
		Variant tmpEnableWarnings = getOptionalSetting("EnableWarnings", connectionSettings);
		if(null != tmpEnableWarnings){
			try
			{
				m_settings.m_enableWarnings = tmpEnableWarnings.getInt() == 1;
			} 
			catch(Exception ex) { } //.. Do nothing on purpose
		}

		/* OPTIONAL - Parse client info settings */
		Variant tmpClientInfo = getOptionalSetting("ClientInfo", connectionSettings);	
		if(null != tmpClientInfo) {
			m_settings.m_clientInfo = tmpClientInfo.getString();
		}

		if (m_settings.m_proxySettings.m_proxyType.equals(ProxySettings.ProxyType.DS_PT_SOCKS)) {
			Variant tmpProxyHost = connectionSettings.getProperty("ProxyHost");
			Variant tmpProxyPort = connectionSettings.getProperty("ProxyPort");

			if (tmpProxyHost == null || tmpProxyPort == null) { 
				throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.CONN_USE_PROXY_ERR.name());			
			}

			m_settings.m_socksProxyHost = tmpProxyHost.getString();

			try {
				m_settings.m_socksProxyPort = tmpProxyPort.getInt();
			} catch (Exception ex) {
				throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.CONN_BAD_PROPERTY.name(), new String[]{"ProxyPort", tmpProxyPort.getString(), "Integers"});
			}
		}

		/* OPTIONAL - CancelOnClose */
		Variant tmpCancelOnClose = getOptionalSetting("CancelOnClose", connectionSettings);
		if (null != tmpCancelOnClose) { 
			m_settings.m_cancelOnClose = tmpCancelOnClose.getString().equalsIgnoreCase("true");
		}

		/* OPTIONAL - Last Connection Settings */
		///. ConnectionTest is set up after the settings above so they can be used if connection test is enabled
		Variant tmpConnectionTest = getOptionalSetting("ConnectionTest", connectionSettings);	
		if (null != tmpConnectionTest) { 
			int tempConnectionTest = 0;
			try{
				tempConnectionTest = tmpConnectionTest.getInt();
			}
			catch(Exception ex) { 
				throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.CONN_STRING_INVALID_ERR.name(),
						"ConnectionTest value is not recognized");
			}
			if(1 >= tempConnectionTest)
				m_settings.m_connectionTest = 1 == tempConnectionTest;
			else{
				throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.CONN_STRING_INVALID_ERR.name(),
						"ConnectionTest value is not 1 or 0");
			}
		}

		//Set up the server connection properties if needed before doing a
		//connection test.
		m_settings.m_loginTimeout = 0;

		if (m_settings.m_connectionTest) {
			try {
				m_settings.m_loginTimeout = timeout * 1000; // convert to msecs from request timeout
				// Detect (server capabilities and distro) during connection test if and only if connection test is enabled
				if (m_settings.m_serverCapabilities.detectServerVersion(this)) {
					LogUtilities.logInfo("Server version detected: " + m_settings.m_serverCapabilities.getServerVersion(), getConnectionLog());
					LogUtilities.logInfo("Server distribution detected: " + m_settings.m_serverCapabilities.getServerDistro(), getConnectionLog());
				}
			} catch (ErrorException ex) {
				if (ex.getDiagState().equals(DiagState.DIAG_TIMEOUT_EXPIRED) ) {
					throw new ErrorException(DiagState.DIAG_CONN_TIMEOUT_EXPIRED,
						DSDriver.JDBC_COMPONENT_ID,
						CommonJDBCMessageKey.CONN_LOGINTIMEOUT_ERR.name(), ex.getCause());
				}
				else if(ex.getMessageKeyOrText().equals(PRMessageKey.QUERY_FAIL_ERROR.name())){
						//. A failed query during the connection test is ignored
				}
			 	else {
					throw ex; //Connection failed, throw ErrorExceptions for connection error
				}
			} finally {
				m_settings.m_loginTimeout = 0; // reset back to 0 regardless of success/failure
			}
		}

		/* OPTIONAL - server Version and distro */ 
		Variant tmpServerVersion = getOptionalSetting("ServerVersion", connectionSettings);
		if (null != tmpServerVersion) {
			try {
				m_settings.m_serverCapabilities.setServerVersion(tmpServerVersion.getString());
			} catch (Exception ex) {
				//do nothing
			}
		} 

		Variant tmpServerDistro = getOptionalSetting("ServerDistro", connectionSettings);
		if (null != tmpServerDistro) {
			m_settings.m_serverCapabilities.setServerDistro(tmpServerDistro.getString());
		} 

		/* OPTIONAL - DbmsName */
		String tmpDbmsName = "PRESTO";
		Variant tmpDbmsNameConn = getOptionalSetting("DbmsName", connectionSettings);
			if(null != tmpDbmsNameConn) {
				try {
					//.. Value retrieved from the connection options
					tmpDbmsName = tmpDbmsNameConn.getString();
					tmpDbmsName = tmpDbmsName.trim();
					LogUtilities.logInfo("Database name retrieved from connection string: " + tmpDbmsName, getConnectionLog());
				}
				catch(Exception e) {
					//.. Connection option was not set up. Does nothing on purpose
				}
			}
		
		try {
			//Assign server version
			this.setProperty(42, new Variant(Variant.TYPE_WSTRING, m_settings.m_serverCapabilities.getServerVersion()));
			//Assign the DBMS name
			this.setProperty(41, new Variant(Variant.TYPE_WSTRING, tmpDbmsName));
		} catch (Exception ex) {
			throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.CONN_DEFAULT_PROP_ERR.name(), ex);	
		}

		m_settings.m_serverCapabilities.setCapabilities();
		LogUtilities.logInfo("Server version set to: " + m_settings.m_serverCapabilities.getServerVersion(), getConnectionLog()); //output the fetched version
		LogUtilities.logInfo("Server distribution set to: " + m_settings.m_serverCapabilities.getServerDistro(), getConnectionLog()); //output the fetched distro

		/* OPTIONAL AllowMetadataFromMultipleCatalogs setting */
		Variant tmpAllowMetadataFromMultipleCatalogs = getOptionalSetting(
				"AllowMetadataFromMultipleCatalogs", connectionSettings);

		if (null != tmpAllowMetadataFromMultipleCatalogs){
			int allowMetdata = 0;
			try {
				allowMetdata = tmpAllowMetadataFromMultipleCatalogs.getInt();
			} 
			catch (Exception e) {
				throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.CONN_STRING_INVALID_ERR.name(), 
						"AllowMetadataFromMultipleCatalogs" + "value is not recognized");
			}
			if (1 >= allowMetdata)
				m_settings.m_allowMetadataFromMultipleCatalogs = 1 == allowMetdata;
			else {
				throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.CONN_STRING_INVALID_ERR.name(), 
						"AllowMetadataFromMultipleCatalogs" + "Value is not 1 or 0");
			}
		} else {
			m_settings.m_allowMetadataFromMultipleCatalogs = true;
		}

		m_settings.m_extraCredentials = new HashMap<String, String>();

		/* OPTIONAL ExtraCredentials map */
		Variant tmpExtraCredentials = getOptionalSetting("ExtraCredentials", connectionSettings);

		if (null != tmpExtraCredentials) {
			String extraCredentialsStr = tmpExtraCredentials.getString();
			String[] extraCredentialsPairs = extraCredentialsStr.split(",");
			for (String credentialPair : extraCredentialsPairs) {
				String credKeyAndValue[] = credentialPair.split(":");
				if (2 != credKeyAndValue.length) {
					throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.INVALID_EXTRACREDENTIAL.name());
				}
				m_settings.m_extraCredentials.put(credKeyAndValue[0], credKeyAndValue[1]);
			}
		}

		/* OPTIONAL ApplicationNamePrefix */
		Variant tmpApplicationNamePrefix = getOptionalSetting("ApplicationNamePrefix", connectionSettings);
		if (null != tmpApplicationNamePrefix) {
			m_settings.m_applicationNamePrefix = tmpApplicationNamePrefix.getString();
		}

		/* OPTIONAL - Application Name Client Info Field */
		final Variant tmpApplicationName = getOptionalSetting("APPLICATIONNAME", connectionSettings);
		if (tmpApplicationName != null) {
			setClientInfoProperty("APPLICATIONNAME", tmpApplicationName.getString());
		}

		/* OPTIONAL - Retrieve clientTags */
		final Variant tmpClientTags = getOptionalSetting("CLIENTTAGS", connectionSettings);
		if (tmpClientTags != null) {
			setClientInfoProperty("CLIENTTAGS", tmpClientTags.getString());
		}

		m_settings.m_sessionProperties = new HashMap<String, String>();
		
		/* OPTIONAL SessionProperties map */
		Variant tmpSessionProperties = getOptionalSetting("SessionProperties", connectionSettings);

		if (null != tmpSessionProperties) {
			String sessionPropertiesStr = tmpSessionProperties.getString();
			String[] sessionPropertiesPairs = sessionPropertiesStr.split(",");
			boolean hasBadFormat;
			for (String sessionPropertyPair : sessionPropertiesPairs) {
				String sessionPropertyKeyAndValue[] = sessionPropertyPair.split(":");
				hasBadFormat = true;
				if(2 == sessionPropertyKeyAndValue.length)
					hasBadFormat = (0 == sessionPropertyKeyAndValue[0].length() || 0 == sessionPropertyKeyAndValue[1].length());
				if(hasBadFormat){
					throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.INVALID_SESSIONPROPERTIES.name());
				}
				m_settings.m_sessionProperties.put(sessionPropertyKeyAndValue[0], sessionPropertyKeyAndValue[1]);
			}
		}
		
		//Only when the connection test is enabled
		if (m_settings.m_connectionTest) { 
			PRClientUtil.logServerResponse("Success", this, m_settings, getConnectionLog());
		}
	}

	@Override
	public ILogger getConnectionLog(){
		return DSIDriverSingleton.getInstance().getDriverLog();
	}

	/**
	 * Get the current role name
	 * @return current role name
	 */
	public synchronized String getCurrentRole() {
		return m_currentRole;
	}

	public synchronized long getPreparedStatementCounter() {
		m_preparedStatementCounter++;
		return m_preparedStatementCounter;
	}

	/**
	 * Gets a prepared statement based on the name given and returns it for the caller to use
	 * (EXECUTE <statementName>)
	 * @param statementName Name of the prepared statement
	 * @return A String of the prepared statement
	 * @throws ErrorException
	 */
	public synchronized String getPreparedStatementValue(String statementName) throws ErrorException {
		LogUtilities.logFunctionEntrance(getConnectionLog());
		String result = m_storedPrepared.get(statementName);
		if (result == null) {
			throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.PREPARED_STATEMENT_NOT_FOUND_ERR.name(), statementName);
		}
		return result;
	}

	/**
	 * Gets a map of all session properties and their values
	 * @return A map of all the session properties and their values
	 */
	public synchronized Map<String, String> getSessionPropertiesMap() {
		return m_storedSession;
	}

	/**
	 * Get all the connection settings and additional information needed
	 * @return a Settings class with all the connection settings and some additional information needed
	 */
	public Settings getSettings() {
		return m_settings;
	}
	
	
	/**
	 * Called when a transaction has ended. Resets the transaction id and, unless the
	 * transaction was ended through this connection, notifies the transaction listener
	 * of a commit or rollback based on the commitFlag indication
	 */
	public synchronized void notifyEndTransaction(boolean commitFlag) throws ErrorException {
		LogUtilities.logFunctionEntrance(getConnectionLog(), commitFlag);
		
		m_settings.m_transactionID = "NONE";

		if (!m_isTransactionEndedByAPI) {
			if (commitFlag) {
				m_transactionListener.notifyCommit();
			} else {
				m_transactionListener.notifyRollback();
			}
		}

		m_isTransactionEndedByAPI = false;
	}

	/**
	 * Called when a transaction has started. Unless the transaction was started
	 * through this connection, notifies the transaction listener of the begin
	 */
	public synchronized void notifyStartTransaction() throws ErrorException {
		LogUtilities.logFunctionEntrance(getConnectionLog());

		if (!m_isTransactionStartedByAPI) {
			m_transactionListener.notifyBeginTransaction();
		}

		m_isTransactionStartedByAPI = false;
	}

	/**
	 * Removes a session property from the driver
	 * @param propertyName Name of the session property
	 */
	public synchronized void removeSessionProperty(String propertyName) {
		 m_storedSession.remove(propertyName);
	}
	
	/**
	 * Rolls back the current transaction by executing ROLLBACK
	 */
	@Override
	public void rollback() throws ErrorException {
		LogUtilities.logFunctionEntrance(getConnectionLog());

		synchronized (this) {
			m_isTransactionEndedByAPI = true;
		}

		try {
			this.executeTransactionQuery("ROLLBACK");	
		} catch (ErrorException e) {
			synchronized (this) {
				m_isTransactionEndedByAPI = false;
			}

			throw e;
		}
	}

	/**
	 * Checks if the settings entered by the user are valid.
	 */
	@Override
	public ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap connSettings) throws BadAuthException, ErrorException {
		LogUtilities.logFunctionEntrance(getConnectionLog());
		
		boolean sslEnabled = false;
		ConnSettingResponseMap response = new ConnSettingResponseMap();
		
		//Check the required fields for validity
		verifyRequiredSetting("Host", connSettings, response);
		verifyRequiredSetting("Port", connSettings, response);
		verifyOptionalSetting("Catalog", connSettings, response);
		verifyOptionalSetting("Schema", connSettings, response);
		verifyOptionalSetting("TimeZoneID", connSettings, response);
		verifyOptionalSetting("AuthenticationType", connSettings, response);
		verifyOptionalSetting("EnableKerberos", connSettings, response);
		verifyOptionalSetting("SSL", connSettings, response);
		verifyOptionalSetting("ConnectionTest", connSettings, response);
		verifyOptionalSetting("ServerVersion", connSettings, response);
		verifyOptionalSetting("ServerDistro", connSettings, response);
		verifyOptionalSetting("ExtraCredentials", connSettings, response);
		verifyOptionalSetting("ApplicationNamePrefix", connSettings, response);
		verifyOptionalSetting("CLIENTTAGS", connSettings, response);
		verifyOptionalSetting("APPLICATIONNAME", connSettings, response);
		verifyOptionalSetting("ClientInfo", connSettings, response);
		verifyOptionalSetting("SocketFactory", connSettings, response);
		verifyOptionalSetting("SocketFactoryArg", connSettings, response);
		verifyOptionalSetting("DnsResolver", connSettings, response);
		verifyOptionalSetting("DnsResolverArg", connSettings, response);

		String authType = "No Authentication";
		Variant tmpAuthType = getOptionalSetting("AuthenticationType", connSettings);
		Variant tmpEnableKerberos = getOptionalSetting("EnableKerberos", connSettings);
		if (null != tmpAuthType) {
			String strValue = tmpAuthType.getString();
			if(strValue.equalsIgnoreCase("LDAP Authentication")){
				authType = "LDAP Authentication";
			}
			else if(strValue.equalsIgnoreCase("Password File Authentication")){
				authType = "Password File Authentication";
			}
			else if(strValue.equalsIgnoreCase("Kerberos Authentication")){
				authType = "Kerberos Authentication";
			}
		} else if (null != tmpEnableKerberos && Boolean.parseBoolean(tmpEnableKerberos.getString())) {
			authType = "Kerberos Authentication";
		}

		if (authType == "LDAP Authentication" || authType == "Password File Authentication") {
			verifyRequiredSetting("UID", connSettings, response);
			verifyRequiredSetting("PWD", connSettings, response);
			sslEnabled = parseSSLConnectionSetting(connSettings);
		} else {
			verifyOptionalSetting("UID", connSettings, response);
		}

		if (authType == "Kerberos Authentication") {
			sslEnabled = true;
			verifyOptionalSetting("DisableKerberosReverseDNS", connSettings, response);
			verifyOptionalSetting("KrbServiceName", connSettings, response);
		}

		if (authType == "No Authentication") {
			sslEnabled = parseSSLConnectionSetting(connSettings);
		}

		if (sslEnabled == true) {
			verifyOptionalSetting("SSLTrustStorePath", connSettings, response);
			verifyOptionalSetting("SSLTrustStorePwd", connSettings, response);
			verifyOptionalSetting("AllowHostNameCNMismatch", connSettings, response);
			verifyOptionalSetting("AllowSelfSignedServerCert", connSettings, response);
		}

		return response;
	}

	public synchronized void updateCurrentRole(String p_currentRole) {
		m_currentRole = p_currentRole;
	}
	
	@Override
	protected void doReset() throws ErrorException {
	}

	private void executeTransactionQuery(String qry) throws ErrorException {
		LogUtilities.logFunctionEntrance(getConnectionLog());
		IStatement stmt = createStatement();
		PRQueryExecutor executor = new PRQueryExecutor((PRStatement) stmt, qry, true);
		executor.execute(null, null);
	}

	/**
	 * Parses the SSL connection settings to return true/false based on if SSL is enabled
	 * @param connSettings incoming connection settings
	 * @return boolean True of SSL is enabled
	 */
	private boolean parseSSLConnectionSetting(ConnSettingRequestMap connSettings) {
		LogUtilities.logFunctionEntrance(getConnectionLog());
		boolean output = false;
		
		Variant tmpSSL = getOptionalSetting("SSL", connSettings);
		if(null != tmpSSL){
			try{
				output = tmpSSL.getInt() == 1 || tmpSSL.getInt() == 2;
			}
			catch(Exception ex) { 
				//. SSL value is invalid therefore it is assumed to be disabled 
				LogUtilities.logInfo("SSL connection property value was invalid. Defaulting to SSL disabled.", getConnectionLog());
			}
		}
		
		return output;
	}

	/**
	 * Set the default configuration for driver, many of which will be replaced
	 * with variables from connection settings
	 * @throws ErrorException 
	 */
	private void setDefaultProperties() throws ErrorException {
		LogUtilities.logFunctionEntrance(getConnectionLog());
		
		/* Connection properties */
		PropertyUtilities.setCatalogSupport(this, true);
		PropertyUtilities.setSchemaSupport(this, true);
		
		try {
			/* Server properties */
			this.setProperty(101, new Variant(Variant.TYPE_WSTRING, "PrestoJDBC")); 
			
	    	/* Default properties */
			this.setProperty(40, new Variant(Variant.TYPE_WSTRING, "N"));
			this.setProperty(57, new Variant(Variant.TYPE_CHAR, Character.valueOf('\u0002')));
			this.setProperty(98, new Variant(Variant.TYPE_CHAR, Character.valueOf('\u0002')));
			this.setProperty(106, new Variant(Variant.TYPE_LONG, (long) 14709661));
			this.setProperty(107, new Variant(Variant.TYPE_LONG, (long) 0));
			this.setProperty(108, new Variant(Variant.TYPE_LONG, (long) 14709663)); 
			this.setProperty(109, new Variant(Variant.TYPE_LONG, (long) 0));
			this.setProperty(110, new Variant(Variant.TYPE_LONG, (long) 0)); 
			this.setProperty(111, new Variant(Variant.TYPE_LONG, (long) 12747520));
			this.setProperty(112, new Variant(Variant.TYPE_LONG, (long) 14705565));
			this.setProperty(113, new Variant(Variant.TYPE_LONG, (long) 14709661));
			this.setProperty(114, new Variant(Variant.TYPE_LONG, (long) 0));
			this.setProperty(115, new Variant(Variant.TYPE_LONG, (long) 0));
			this.setProperty(116, new Variant(Variant.TYPE_LONG, (long) 524288));
			this.setProperty(117, new Variant(Variant.TYPE_LONG, (long) 1048576));
			this.setProperty(118, new Variant(Variant.TYPE_LONG, (long) 0));
			this.setProperty(119, new Variant(Variant.TYPE_LONG, (long) 0));
			this.setProperty(120, new Variant(Variant.TYPE_LONG, (long) 0));
			this.setProperty(121, new Variant(Variant.TYPE_LONG, (long) 0));
			this.setProperty(122, new Variant(Variant.TYPE_LONG, (long) 0));
			this.setProperty(123, new Variant(Variant.TYPE_LONG, (long) 12780288));
			this.setProperty(124, new Variant(Variant.TYPE_LONG, (long) 12780288));
			this.setProperty(125, new Variant(Variant.TYPE_LONG, (long) 0));
			this.setProperty(126, new Variant(Variant.TYPE_LONG, (long) 14683905));
			this.setProperty(127, new Variant(Variant.TYPE_LONG, (long) 16514973));
			this.setProperty(128, new Variant(Variant.TYPE_LONG, (long) 0));
			this.setProperty(129, new Variant(Variant.TYPE_LONG, (long) 0));
			this.setProperty(130, new Variant(Variant.TYPE_LONG, (long) 16514973));
			this.setProperty(136, new Variant(Variant.TYPE_CHAR, Character.valueOf('\u0002'))); 
			this.setProperty(87, new Variant(Variant.TYPE_WSTRING, "N"));
			this.setProperty(37, new Variant(Variant.TYPE_LONG, (long) 1));
			this.setProperty(38, new Variant(Variant.TYPE_LONG, (long) 1));
			this.setProperty(137, new Variant(Variant.TYPE_LONG, (long) 15));
			this.setProperty(45, new Variant(Variant.TYPE_LONG, (long) 1));
			// Default transaction isolation
			this.setProperty(26, new Variant(Variant.TYPE_LONG, (long) 1)); 
			
		} catch (Exception ex) {
			throw PRDriver.s_PRMessages.createGeneralException(PRMessageKey.CONN_DEFAULT_PROP_ERR.name(), ex);
		}
	}


}

/*
 * Builds one shared server object from a classpath properties file, then hands out per-thread JDBC
 * connections and nested transactions. The constructor reads keys under the section named by
 * "default". It sets up a cache manager and an optional connection pool initializer, loads the
 * driver, and reads table metadata into entity definitions and a class mapping through a
 * short-lived connection. Each thread keeps its own connection and a transaction depth counter.
 * beginTransaction raises the counter; commit and rollback lower it, and only the outermost call
 * reaches the database.
 */
package com.jaltevia.norm;

import com.jaltevia.norm.cache.CacheManager;
import com.jaltevia.norm.cache.NoCacheManager;
import com.jaltevia.norm.connectionPool.ConnectionPoolInitializer;
import com.jaltevia.norm.objectMapping.TableAnnotationsHelper;
import com.jaltevia.norm.utils.CacheUtil;
import com.jaltevia.norm.utils.JDBCMetadataUtils;
import com.jaltevia.norm.utils.Logger;
import com.jaltevia.norm.utils.StringUtils;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class NormServer {
	
	private static final Logger configLogger = Logger.getLogger(Norm.NormSelect.class);
	private static final Logger selectLog = Logger.getLogger(Norm.NormSelect.class);
	private static final Logger updateLog = Logger.getLogger(Norm.NormUpdate.class);
	private static final Logger transactionLog = Logger.getLogger(Norm.Transaction.class);
	
	
	/**
	 * Set only by initialize and cleared by forceInitialize; both run under the class lock, as
	 * does get.
	 */
	private static NormServer singleton = null; 
	private Properties config;	
	private String driver; 
	private String url; 
	private String username; 
	private String password;
	private String tablePrefix;
	private String cacheManagerStr;
	
	/**
	 * Replaced in the constructor by the class mapping built from entityDefines.
	 */
	private Map<String, Class<?>> pojos = new HashMap<String, Class<?>>();

	public CacheManager cacheManager = null; 

	//the name of default properties file
	private static String propertiesFile = "/norm.properties";
	
	/**
	 * Replaced in the constructor by definitions read from the database metadata.
	 */
	private Map<String, NEntityDefine> entityDefines = new HashMap<String,NEntityDefine>();
	/**
	 * One connection per thread, opened lazily by getConnection and cleared by closeConnection;
	 * static, so every instance shares it.
	 */
	private static ThreadLocal<Connection> connTL = new ThreadLocal<Connection>();
	/**
	 * Transaction nesting depth for the current thread: null before its first transaction, 1 for
	 * the outermost, and reset to 0 after the real commit or rollback.
	 */
	private static ThreadLocal<Integer> transactionCountTL = new ThreadLocal<Integer>();

	/**
	 * Per-thread option map, created on the first setThreadOption; commit and rollback read
	 * "autoCloseConnectionAfterTransaction" from it.
	 */
	private static ThreadLocal<Map<String,Object>> threadOptions = new ThreadLocal<Map<String,Object>>();
	
	/**
	 * Every key is prefixed by the value of "default"; for example default=db makes the URL come
	 * from "db.url". A missing "default" makes the prefix "null".
	 */
	private NormServer(Properties properties) throws ClassNotFoundException, SQLException {
		config = properties;
		String defaultSection = config.getProperty("default");
		driver = config.getProperty(defaultSection + ".driverClass");
		url = config.getProperty(defaultSection + ".url");
		username = config.getProperty(defaultSection + ".username");
		password = config.getProperty(defaultSection + ".password");
		tablePrefix = config.getProperty(defaultSection + ".table_prefix");
		cacheManagerStr = config.getProperty(defaultSection + ".cacheManagerClass");
		
		Class cacheManagerClass = null;
		// An empty cacheManagerClass selects NoCacheManager; otherwise the class is created
		// through its no-argument constructor and given the init params, which may be null.
		if (StringUtils.isEmpty(cacheManagerStr)) {
			cacheManager = new NoCacheManager();
		} else {
			cacheManagerClass = Class.forName(cacheManagerStr);
			try {
				cacheManager = (CacheManager) cacheManagerClass.newInstance();
				String params = config.getProperty( defaultSection + ".cacheManagerInitParams");
				cacheManager.init(params);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}			
		}

		String connectionPoolClassStr = config.getProperty( defaultSection + ".connectionPoolClass");
		// The pool initializer is optional and is not stored; it is only created and initialized
		// here.
		if(!StringUtils.isEmpty(connectionPoolClassStr)){
			ConnectionPoolInitializer connectionPool;
			try {
				connectionPool = (ConnectionPoolInitializer) Class.forName(connectionPoolClassStr).newInstance();
				String connectionPoolInitParams = config.getProperty( defaultSection + ".connectionPoolInitParams");
				connectionPool.init(connectionPoolInitParams);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		configLogger.info("Norm Server initialized. dirver="+driver+",url="+url+",cacheManager=" + cacheManager);

		// The driver is loaded before the first connection so DriverManager can find it. The
		// finally block releases the metadata connection, so the building thread does not keep it.
		Class.forName(driver);
		Connection c1 = getConnection();
		configLogger.info("connection="+c1);
		try {
			entityDefines = JDBCMetadataUtils.createEntityDefines(c1,"", username,tablePrefix);
			pojos = TableAnnotationsHelper.createTableAnnotationesClassesMapping(entityDefines);
		} finally {
			closeConnection();
		}
 	}
	
	public static String getPropertiesFile() {
		return propertiesFile;
	}


	/**
	 * Takes effect only at the next initialization, that is the first get or a forceInitialize.
	 */
	public static void setPropertiesFile(String propertiesFile) {
		NormServer.propertiesFile = propertiesFile;
	}


	/**
	 * The leading "/" makes the path absolute on the classpath. A missing resource gives a null
	 * stream, and load then fails; that failure and any other load error are reported as "not
	 * found".
	 */
	private synchronized static void initialize() { 
		String propsFilename = NormServer.propertiesFile;
		
		InputStream is = NormServer.class.getResourceAsStream(propsFilename);

		Properties properties = new Properties();
		try {			
			properties.load(is);			
			is.close();
		} catch (Exception e) {
			throw new RuntimeException("NORM initialize fail! norm.properties not found.");
		}
		try {
			singleton = new NormServer(properties);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	} 	
	
	public synchronized static NormServer get(){
		if(singleton == null)
			initialize();
		return singleton;
	}
	
	/**
	 * Rebuilds from the current propertiesFile, then clears the cache returned by CacheUtil. If
	 * the rebuild throws, singleton stays null and the next get tries again.
	 */
	public synchronized static void forceInitialize(){
		singleton = null;
		initialize();
		CacheUtil.getCacheManager().clearAll();
	}
	
	/**
	 * Reuses the thread's connection when present. Otherwise it opens one with the URL alone when
	 * username is null or empty, or with credentials when it is not, and stores it for this
	 * thread. Any failure is wrapped unchecked.
	 */
	public Connection getConnection() { 
		Connection conn = connTL.get();
		if(conn == null){
			try { 
				if (username == null || username.equals("")) { 
					conn = DriverManager.getConnection(url); 
				} else { 
					conn = DriverManager.getConnection(url, username, password); 
				}
				connTL.set(conn);
			} catch (Throwable e) { 
				throw new RuntimeException(e);
			} 
		}
		return conn; 
	} 

	/**
	 * Does nothing when the thread has no connection. The slot is cleared only after close
	 * succeeds, so a failed close leaves the old connection in place.
	 */
	public void closeConnection() { 
		Connection conn = connTL.get();
		if( conn != null){
			try { 
				conn.close();
				connTL.set(null);
			} catch (Throwable e) { 
				throw new RuntimeException(e);
			}
		}
	} 
	
	/**
	 * With auto-commit on, this call is the outermost: the depth is set to 1 and auto-commit is
	 * turned off. Otherwise it is nested and the depth rises, for example from 1 to 2.
	 */
	public void beginTransaction(){
		Connection conn = this.getConnection();
		try{
			if(conn.getAutoCommit()){
				transactionCountTL.set(1);
				conn.setAutoCommit(false);
				transactionLog.debug(Thread.currentThread()+" " + conn +" transaction started");
			}
			else{
				Integer oldValue = transactionCountTL.get();
				transactionCountTL.set(oldValue+1);
				transactionLog.debug(Thread.currentThread()+" transaction count ++, ="+(oldValue+1));
			}
		}catch(SQLException e){
			throw new RuntimeException(e);
		}
	}
	
	public void commit(){
		transactionLog.debug(Thread.currentThread()+" commiting");
		Integer oldValue = transactionCountTL.get();
		// An inner commit only lowers the depth, for example from 2 to 1, and commits nothing.
		if (oldValue != null && oldValue > 1){
			transactionCountTL.set(oldValue-1);
			transactionLog.debug(Thread.currentThread()+" connection commit, transaction count --, ="+(oldValue-1));
			return;
		}
		transactionLog.debug(Thread.currentThread()+" begin to get connection");
		Connection conn = this.getConnection();
		transactionLog.debug(Thread.currentThread()+" connection got");
		try {
			
			// The real commit happens only while auto-commit is off. If the connection is already
			// in auto-commit, nothing is committed and the depth is left as it was.
			if(!conn.getAutoCommit()){
				
				conn.commit();
				
				conn.setAutoCommit(true);
				
				Boolean closeConnection = (Boolean)NormServer.getThreadOption("autoCloseConnectionAfterTransaction");
				
				// A missing option counts as true, so the connection is closed unless the thread
				// set it to false; the next getConnection then opens a new one.
				if(closeConnection == null || closeConnection){
					this.closeConnection();
				}
				
				transactionCountTL.set(0);
				transactionLog.debug(Thread.currentThread()+" conn commited");
			}
			else{
				transactionLog.debug(Thread.currentThread()+" conn not in a transaction");
			}
		}catch(SQLException e){
			transactionLog.error(e);
			throw new RuntimeException(e);
		}
	}
	
	public void rollback(){
		
		Integer oldValue = transactionCountTL.get();
		// Mirrors commit: an inner rollback only lowers the depth and undoes nothing; only the
		// outermost call rolls back.
		if (oldValue != null && oldValue > 1){
			transactionCountTL.set(oldValue-1);
			transactionLog.debug(Thread.currentThread()+" "+ this.getConnection() + " rollback, transaction count --, ="+(oldValue-1));
			return;
		}
		
		Connection conn = this.getConnection();
		try{
			// A real rollback needs an open transaction; a connection in auto-commit mode makes
			// this throw.
			if(conn.getAutoCommit()){
				throw new RuntimeException("not in a transaction");
			}
			else{
				conn.rollback();
				conn.setAutoCommit(true);
				
				Boolean closeConnection = (Boolean)NormServer.getThreadOption("autoCloseConnectionAfterTransaction");
				
				if(closeConnection == null || closeConnection){
					this.closeConnection();
				}
				
				transactionLog.debug(Thread.currentThread()+" connection rollback");
				transactionCountTL.set(0);
			}
		}catch(SQLException e){
			throw new RuntimeException(e);
		}
	}

	public Map<String, NEntityDefine> getEntityDefines() {
		return entityDefines;
	}
	
	/**
	 * Values stay on the thread until they are overwritten; nothing here removes them.
	 */
	public static void setThreadOption(String option, Object value){
		
		Map<String,Object> options = threadOptions.get();
		if(options == null)
			options = new HashMap<String,Object>();
		options.put(option, value);
		threadOptions.set(options);
		
	}
	
	/**
	 * Returns null both when the thread has set no options and when this option is absent.
	 */
	public static Object getThreadOption(String option){
		
		Map<String,Object> options = threadOptions.get();
		if(options == null)
			return null;
		
		return options.get(option);
	}


	public Properties getConfig() {
		return config;
	}


	public void setConfig(Properties config) {
		this.config = config;
	}

	
}

/*
 * Caches, per surface-form key, the candidate map a trie returns, using a size-bounded Guava
 * loading cache whose loader calls getCandidates on a miss. The four-argument constructor selects
 * database mode, with a connection pool and a usage counter for each connection. The two-argument
 * one selects a web-service lookup and leaves the pool unset. In database mode each load takes the
 * least-used connection, probes it and reopens it if needed, queries the trie while holding that
 * connection's lock, then gives its count back.
 */
package edu.melvatix.websail.el.adapter.trie.w2cTrieUtils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLCandidate;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrie;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrieMaximalMatch;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.utils.MySQLQueryHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeSet;

public class TrieSurface2CandidateCache  {
	private final LoadingCache<String, HashMap<String, TreeSet<W2CSQLCandidate>>> cache;
	private W2CSQLTrie trie;
	private Connection[] connPool;
	/**
	 * Index-aligned with connPool: the number of loads now using each connection, always read and
	 * changed while holding the lock on this array.
	 */
	private int[] connUsage;
	private Properties dbConfig;

	private Boolean trieInMemory=false;
	public TrieSurface2CandidateCache(W2CSQLTrie trie, Connection[] connPool, Properties dbConfig, int size) {
		this.trie = trie;
		this.connPool = connPool;
		this.dbConfig=dbConfig;
		trieInMemory=true;
		this.connUsage = new int[connPool.length];
		for (int i = 0; i < connPool.length; i++) {
			connUsage[i] = 0;
		}
		// maximumSize bounds how many keys stay cached; Guava evicts older entries as the count
		// approaches it.
		this.cache = CacheBuilder.newBuilder()
				.maximumSize(size)
				.build(
						new CacheLoader<String, HashMap<String, TreeSet<W2CSQLCandidate>>>() {
							@Override
							public HashMap<String, TreeSet<W2CSQLCandidate>> load(String key)
									throws Exception {
								return getCandidates(key);
							}
						});
	}

	public TrieSurface2CandidateCache(W2CSQLTrie trie, int size) {
		this.trie = trie;
		trieInMemory=false;
		this.cache = CacheBuilder.newBuilder()
				.maximumSize(size)
				.build(
						new CacheLoader<String, HashMap<String, TreeSet<W2CSQLCandidate>>>() {
							@Override
							public HashMap<String, TreeSet<W2CSQLCandidate>> load(String key)
									throws Exception {
								return getCandidates(key);
							}
						});
	}

	/**
	 * A cached key returns its stored map without another lookup. Guava refuses a null from the
	 * loader and throws InvalidCacheLoadException, so a load that ends in getCandidates' catch
	 * path surfaces as an exception here.
	 */
	public HashMap<String, TreeSet<W2CSQLCandidate>> getAllCandidates(String key) {
		return  cache.getUnchecked(key);
	}

	/**
	 * Ties keep the lowest index. Example: counts {2,0,0} give index 1 and become {2,1,0}. Scan
	 * and increment share one lock, so two threads cannot both take the same minimum before it is
	 * raised.
	 */
	private int getConnectionIndex() {
		int minIndex = 0;
		synchronized (connUsage) {
			int min = connUsage[0];
			for (int i = 0; i<connUsage.length;i++) {
				if (connUsage[i]<min) {
					min = connUsage[i];
					minIndex = i;
				}
			}
			connUsage[minIndex]++;
		}
		return minIndex;
	}

	/**
	 * Same least-used choice as getConnectionIndex, but it hands out the Connection itself. Its
	 * count stays raised, because getCandidates decrements only the counts it took.
	 */
	public Connection getConnection() {
		int min = connUsage[0];
		int minIndex = 0;
		synchronized (connUsage) {
			for (int i = 0; i<connUsage.length;i++) {
				if (connUsage[i]<min) {
					min = connUsage[i];
					minIndex = i;
				}
			}
			connUsage[minIndex]++;
		}
		return connPool[minIndex];
	}

	private HashMap<String, TreeSet<W2CSQLCandidate>> getCandidates(String key){
		// Only the database branch uses these single-space tokens; the web-service branch sends
		// the whole key.
		String[] tokens = key.split(" ");
		try {
			HashMap<String, TreeSet<W2CSQLCandidate>> r = null;
			if(trieInMemory) {
				int index = getConnectionIndex();
				Connection conn = connPool[index];
				try {
					// Locking the connection keeps concurrent loads that picked the same index
					// from sharing one JDBC connection at the same time.
					synchronized(conn) {
						// refreshConnection returns the same connection if it still answers, a new
						// one if it had to reopen, or null if reopening failed; on null the pool
						// slot keeps the old, closed connection.
						Connection refreshed = refreshConnection(connPool[index], dbConfig.getProperty("user"), dbConfig.getProperty("password"), dbConfig.getProperty("dbhost"), dbConfig.getProperty("dbname"));
						// keep the reopened connection in the pool
						if (refreshed != null) connPool[index] = refreshed;
						r =trie.getAllCandidates(tokens, GlobalSystemConfig.trieGlobalLimit,  connPool[index]);
					}
				} finally {
					// The finally returns the count taken in getConnectionIndex even when the
					// query throws.
					synchronized (connUsage) {
						connUsage[index]--;
					}
				}
			}
			else{
				ArrayList<W2CSQLTrieMaximalMatch>  matches = 
						GeneralUtils.getMaximalMatchFromTrieWebService(key.toLowerCase(), GlobalSystemConfig.trieGlobalLimit);
				r =  (matches.size() >0) ? matches.get(0).getAllCandidates():null;
			}
			// Null from either branch becomes an empty map, so a key with no candidates is cached
			// as empty and not looked up again.
			if (r ==null) return new HashMap<String, TreeSet<W2CSQLCandidate>>();			

			return r;
		} catch (SQLException e) {
			System.out.println("SQL Error!");
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private Connection refreshConnection(Connection conn, String username, String password, String host, String dbName) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		try {
			// A trivial query serves as a liveness probe: if it throws SQLException, the
			// connection is closed and replaced with one from a new MySQLQueryHandler.
			PreparedStatement ps = conn.prepareStatement("SELECT 1;");
            ResultSet result = ps.executeQuery();
            result.close();
            ps.close();
			return conn;
		} catch (SQLException e) {
			try {
				conn.close();
				MySQLQueryHandler handler = new MySQLQueryHandler(host,dbName, username, password);
				return handler.getConn();
			} catch (SQLException e1) {
				e1.printStackTrace();
				return null;
			}
		}
	}

}

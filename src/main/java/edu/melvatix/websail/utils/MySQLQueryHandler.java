/*
 * Opens MySQL connections through JDBC and reads one column of a prepared query's results into a
 * list. The constructor holds a single connection, which the getters expose. initConnectionPool
 * opens a separate list of connections to the same database.
 */
package edu.melvatix.websail.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class MySQLQueryHandler {
	
	
	Connection conn;
	
	public MySQLQueryHandler(String host, String db, String user, String pwd) throws InstantiationException, IllegalAccessException, ClassNotFoundException {

		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			// If connecting fails, the error is only printed: conn stays null and the object is
			// still created.
			conn = DriverManager.getConnection("jdbc:mysql://" + host + ":3306/" + db + "?autoReconnect=true", user, pwd);
		} catch (SQLException e) {
			System.err.println("Failed to connect: " + e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	public Connection getConnection() {
		return this.conn;
	}
	
	public Connection getConn() {
		return conn;
	}

	public void setConn(Connection conn) {
		this.conn = conn;
	}
	
	/**
	 * ps must be a query, because getResultSet returns null for an update or a count and rs.next
	 * would then throw NullPointerException. Rows are read in result order, and the statement
	 * itself is left open.
	 */
	public ArrayList<String> getResultSetStringField(PreparedStatement ps, String field) throws SQLException {

		ArrayList<String> resultSet = new ArrayList<String>();
		
		ps.execute();
		   
		ResultSet rs= ps.getResultSet();
	              
		while (rs.next()) {
		       resultSet.add(rs.getString(field));     
		}	
		rs.close();
		
		return resultSet;
	}
	
	public ArrayList<Integer> getResultSetIntegerField(PreparedStatement ps, String field) throws SQLException {
		ArrayList<Integer> resultSet = new ArrayList<Integer>();
		
		ps.execute();
		   
		ResultSet rs = ps.getResultSet();
	              
		while (rs.next()) {
		       resultSet.add(rs.getInt(field));     
		}	
		rs.close();
		
		return resultSet;
	}
	
	public static ArrayList<Connection> initConnectionPool(
			int numConnections, String host, String db, String user, String pwd) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		ArrayList<Connection> pool = new ArrayList<Connection>();
		
		Class.forName("com.mysql.jdbc.Driver").newInstance();
		
		for ( int i = 0; i < numConnections; i++ ) {
			// Each pass of the loop opens a separate connection, and these URLs leave out the
			// autoReconnect option that the constructor uses.
			pool.add( DriverManager.getConnection("jdbc:mysql://" + host + ":3306/" + db, user, pwd) );			 
		}	
		
		return pool;
	}

}

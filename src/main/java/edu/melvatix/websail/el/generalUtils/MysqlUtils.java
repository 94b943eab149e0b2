/*
 * Opens a MySQL connection from the dbhost, dbname, user and password properties of the config,
 * through MySQLQueryHandler.
 */
package edu.melvatix.websail.el.generalUtils;

import edu.melvatix.websail.utils.MySQLQueryHandler;

import java.sql.Connection;
import java.util.Properties;

public class MysqlUtils {

	public static Connection getNewConnection(Properties config)
			throws IllegalAccessException, ClassNotFoundException,
			InstantiationException {
		String host = config.getProperty("dbhost");
		String db = config.getProperty("dbname");
		String user = config.getProperty("user");
		String pwd = config.getProperty("password");
		// A handler is built on each call, and closing the returned connection is left to the
		// caller.
		MySQLQueryHandler handler = new MySQLQueryHandler(host, db, user, pwd);
		return handler.getConnection();
	}

}

/*
 * Reads a tab-separated file and, for each line, looks up its second field in the MySQL table
 * w2ctrie_surface_forms_map_test, printing the line number and surface form when no row matches.
 * Connection settings come from config/mysql.config, and one prepared statement is reused for
 * every line.
 */
package edu.melvatix.websail.el.tableWikifier.utils;

import edu.melvatix.websail.utils.MySQLQueryHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class TestTrie {
	public static void main(String[] args) throws IOException, IllegalAccessException, ClassNotFoundException, InstantiationException, SQLException {
		// open the file
		BufferedReader in = new BufferedReader(new FileReader(new File(args[0])));
		try {
		String line = "";
		
		// open the db connections
		String configFile="config/mysql.config";
		Properties config =  new Properties();
		try (FileInputStream configIn = new FileInputStream(configFile)) { config.load(configIn); }
		MySQLQueryHandler handler=new MySQLQueryHandler(
				config.getProperty("dbhost"),
				config.getProperty("dbname"),
				config.getProperty("user"),
				config.getProperty("password"));
		Connection con = handler.getConn();
		
		PreparedStatement ps = con.prepareStatement("SELECT * FROM w2ctrie_surface_forms_map_test where value = ? ");
		int lineNum=0;
		while ((line=in.readLine())!=null) {
			lineNum++;
			String[] parts = line.split("\t");
			// A line with fewer than two tab-separated fields throws here.
			String surface = parts[1];
			
			// The surface form is bound as its UTF-8 bytes, so the lookup compares byte values.
			ps.setBytes(1, surface.getBytes("UTF-8"));
			ResultSet rs = ps.executeQuery();
			boolean found=false;
			// Any returned row counts as found; the row's contents are not read.
			while (rs.next()) {
				found=true;
			} 
			if (!found) {
				System.out.println(lineNum+"\t"+surface);
			}
		}
		ps.close();
		con.close();
		} finally {
			in.close();
		}
	}
}

/*
 * Exports one id/title map from a MySQL database to a UTF-8 text file, writing one tab-separated
 * pair per line. The first argument is the output path. The second picks the map: 1 for titles,
 * including redirects, mapped to ids, built with two connections; 2 for ids mapped to titles. Any
 * other number leaves an empty file. Connection settings come from the dbhost, dbname, user and
 * password keys of config/mysql.config.
 */
package edu.melvatix.websail.el.main.sandbox;

import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.utils.MySQLQueryHandler;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class GeneralUtilsTester {
    public static void main(String[] args) throws FileNotFoundException, IOException, InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
        String outputFile = args[0];
        Integer type = Integer.valueOf(args[1]);
        String configFile = "config/mysql.config";
        Properties config = new Properties();
        try (FileInputStream configIn = new FileInputStream(configFile)) {
            config.load(configIn);
        }
        MySQLQueryHandler handler = new MySQLQueryHandler(
                config.getProperty("dbhost"), config.getProperty("dbname"),
                config.getProperty("user"), config.getProperty("password"));
        Connection conn = handler.getConn();
        // A second connection is opened with the same settings because the redirect export takes
        // two connections, one named for streaming.
        MySQLQueryHandler streamHandler = new MySQLQueryHandler(
                config.getProperty("dbhost"), config.getProperty("dbname"),
                config.getProperty("user"), config.getProperty("password"));
        Connection streamConn = streamHandler.getConn();

        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));

        try {
        switch (type) {
            case 1:
                HashMap<String, Integer> titleRedirIdMap = GeneralUtils.getTitleRedirectsIDMapsFromDB(streamConn, conn);
                for (Map.Entry<String, Integer> e: titleRedirIdMap.entrySet()) {
                    out.write(e.getKey() + "\t" + e.getValue() + "\n");
                }
                // Closing here and again in finally does no harm, since closing an already closed
                // BufferedWriter has no effect.
                out.close();
                break;
            case 2:
                HashMap<Integer, String> idToTitleMap = GeneralUtils.getIDToTitleMap(streamConn);
                for (Map.Entry<Integer,String> e: idToTitleMap.entrySet()) {
                    out.write(e.getKey() + "\t" + e.getValue() + "\n");
                }
                out.close();
                break;
            default:
                break;
        }
        } finally {
            out.close();
        }

        conn.close();
        streamConn.close();
    }
}

/*
 * Repoints each entity whose page is a main-namespace redirect to the page its redirect chain
 * finally reaches. One connection streams the entity/page join, and a second connection with the
 * same settings resolves each redirect through GeneralUtils.getFinalRedirectId. The second
 * connection is needed because a streaming MySQL result set keeps its connection busy until it is
 * closed. Resolved pairs are collected in a map and the streaming connection is closed. The map is
 * then written back as batched UPDATE statements on the second connection.
 */
package edu.melvatix.websail.el.tableWikifier.main;

import edu.melvatix.websail.el.generalUtils.GeneralUtils;
import edu.melvatix.websail.utils.MySQLQueryHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class EntityIdRedirFixer {

    public static void main(String[] args) throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {

        Properties config = new Properties();
        // Reads dbhost, dbname, user and password from a properties file relative to the working
        // directory. A missing file ends the run with an IOException.
        try (FileInputStream configIn = new FileInputStream("./config/mysql.config")) {
            config.load(configIn);
        }

        String host = config.getProperty("dbhost");
        String db = config.getProperty("dbname");
        String user = config.getProperty("user");
        String pwd = config.getProperty("password");

        MySQLQueryHandler streamHandler = new MySQLQueryHandler(host, db, user, pwd);
        Connection streamConn = streamHandler.getConnection();

        MySQLQueryHandler handler = new MySQLQueryHandler(host, db, user, pwd);
        Connection conn = handler.getConnection();


        PreparedStatement entityPageIdPS =
                streamConn.prepareStatement(" SELECT e.entityID , e.page_id from entities e , page p "
                                + " WHERE e.page_id  = p.page_id" +
                                " AND p.page_namespace = 0 AND p.page_is_redirect = 1"

                        , ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY
                );
        // With the MySQL driver, a forward-only, read-only statement with fetch size
        // Integer.MIN_VALUE streams rows one at a time instead of loading the whole result into
        // memory.
        entityPageIdPS.setFetchSize(Integer.MIN_VALUE);

        // The map is keyed by entity id, so if the join returned an entity twice, only the last
        // resolved target would be kept.
        HashMap<Integer, Integer> updateEidRedirIdMap = new HashMap<Integer, Integer>();
        ResultSet entityPageIdRS = entityPageIdPS.executeQuery();
        while (entityPageIdRS.next()) {

            Integer eId = entityPageIdRS.getInt("entityID");
            Integer pId = entityPageIdRS.getInt("page_id");
            Integer redirPgId = GeneralUtils.getFinalRedirectId(conn, pId);
            // A value of -1 marks a redirect that could not be resolved; such entities keep their
            // current page id.
            if (redirPgId != -1) {
                updateEidRedirIdMap.put(eId, redirPgId);
            }
        }
        entityPageIdRS.close();
        entityPageIdPS.close();
        streamConn.close();

        int c = 0;
        PreparedStatement eidRedirIdUpdatePS =
                conn.prepareStatement(
                        "UPDATE entities SET page_id = ? WHERE entityID = ? ");
        System.out.println("Updating DB");
        for (Map.Entry<Integer, Integer> e : updateEidRedirIdMap.entrySet()) {
            eidRedirIdUpdatePS.setInt(1, e.getValue());
            eidRedirIdUpdatePS.setInt(2, e.getKey());
            eidRedirIdUpdatePS.addBatch();
            c++;
            // Batches are flushed every 1000 rows. With 2500 entries, batches run at 1000 and
            // 2000, and the final executeBatch below sends the last 500.
            if (c % 1000 == 0) {
                eidRedirIdUpdatePS.executeBatch();
            }
        }

        eidRedirIdUpdatePS.executeBatch();
        eidRedirIdUpdatePS.close();

        conn.close();

    }
}

package edu.melvatix.websail.el.tableWikifier.main;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * The EntityIdRedirFixer job on the sample entities and pages (bin/mysql-setup): entity 1 stands
 * for NYC, a redirect to New_York_City (10); entity 3 for a redirect to a missing page.
 */
public class EntityIdRedirFixerTest {

	private static int pageOf(Connection conn, int entityId) throws Exception {
		PreparedStatement ps = conn.prepareStatement("SELECT page_id FROM entities WHERE entityID = ?");
		ps.setInt(1, entityId);
		ResultSet rs = ps.executeQuery();
		rs.next();
		int pageId = rs.getInt(1);
		ps.close();
		return pageId;
	}

	@Test
	public void redirectEntitiesMoveToTheFinalTarget() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/websail", "websail", "websail");
		try {
			EntityIdRedirFixer.main(new String[0]);
			assertEquals(10, pageOf(conn, 1));
			assertEquals(20, pageOf(conn, 2));
			assertEquals(40, pageOf(conn, 3));
		} finally {
			// back to the sample data
			PreparedStatement ps = conn.prepareStatement("UPDATE entities SET page_id = ? WHERE entityID = ?");
			ps.setInt(1, 11);
			ps.setInt(2, 1);
			ps.executeUpdate();
			ps.close();
			conn.close();
		}
	}
}

package fr.fenvavio.sgbd.MySQL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Against the MariaDB that .ci/run starts (nds/nds on 127.0.0.1:3306).
 */
class MySQLDataSourceManagerTest {

	@Test
	void aBackupRestoresTheRowsExceptThoseOfTheIgnoredTables(@TempDir Path tmp) throws Exception {
		exec(new MySQLDataSourceManager("//127.0.0.1:3306/", "nds", "nds"),
				"DROP DATABASE IF EXISTS foundation_test", "CREATE DATABASE foundation_test");
		// the pooled form NSAS uses
		MySQLDataSourceManager sql = new MySQLDataSourceManager("//127.0.0.1:3306/foundation_test", "nds", "nds", 5, true);
		exec(sql, "CREATE TABLE device (name VARCHAR(20))", "INSERT INTO device VALUES ('tv1')",
				"CREATE TABLE log (text VARCHAR(20))", "INSERT INTO log VALUES ('connected')");
		assertTrue(sql.isLastConnectionSuccess());

		MySQLTools.dump("//127.0.0.1:3306/foundation_test", "nds", "nds", tmp.toString(), "nds.sql", Arrays.asList("log"));
		exec(sql, "DELETE FROM device", "DROP TABLE log");
		MySQLTools.restore("127.0.0.1:3306", "foundation_test", "nds", "nds", tmp.toString(), "nds.sql");
		assertEquals(1, count(sql, "device"));
		assertEquals(0, count(sql, "log"));
		// closed by a server stop, the manager fails at once rather than waiting for the pool
		sql.closeConnection();
		assertThrows(SQLException.class, sql::getConnection);

		MySQLDataSourceManager wrong = new MySQLDataSourceManager("//127.0.0.1:3306/foundation_test", "nds", "wrong");
		assertThrows(SQLException.class, wrong::getConnection);
		assertFalse(wrong.isLastConnectionSuccess());
		assertThrows(Exception.class, () -> MySQLTools.dump("127.0.0.1:3306", "foundation_test", "nds", "wrong",
				tmp.toString(), "bad.sql", Arrays.asList()));
	}

	private static void exec(MySQLDataSourceManager sql, String... queries) throws SQLException {
		try (Connection c = sql.getConnection(); Statement st = c.createStatement()) {
			for (String q : queries) {
				st.execute(q);
			}
		}
	}

	private static int count(MySQLDataSourceManager sql, String table) throws SQLException {
		try (Connection c = sql.getConnection(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}
}

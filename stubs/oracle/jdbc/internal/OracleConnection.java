package oracle.jdbc.internal;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Properties;

/**
 * Stand-in for the driver's internal connection type: commit with options and direct path statements.
 */
public interface OracleConnection extends oracle.jdbc.OracleConnection {

	void commit(EnumSet<CommitOption> options) throws SQLException;

	PreparedStatement prepareDirectPath(String schema, String table, String[] columns, Properties props)
			throws SQLException;

	PreparedStatement prepareDirectPath(String schema, String table, String[] columns, String partition,
			Properties props) throws SQLException;
}

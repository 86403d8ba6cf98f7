package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stand-in for the driver's prepared statement type: only what the library calls.
 */
public interface OraclePreparedStatement extends PreparedStatement {

	void setFormOfUse(int parameterIndex, short formOfUse) throws SQLException;
}

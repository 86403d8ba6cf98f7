/*
 * The driver's CommitOption also has WAIT and WRITEIMMED; here only two.
 */
package oracle.jdbc;

import java.sql.Connection;

/**
 * Stand-in for the driver's connection type: only what the library calls.
 */
public interface OracleConnection extends Connection {

	enum CommitOption {
		WRITEBATCH, NOWAIT
	}
}

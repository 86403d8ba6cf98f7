package oracle.rsi.internal;

import java.sql.SQLException;

import oracle.ucp.UniversalConnectionPoolException;

/**
 * Ingest suite that loads each row by direct path into the partition that holds it.
 */
class IngestSuiteForPartitionedTable extends IngestSuiteForNonShardedDatabase {

	IngestSuiteForPartitionedTable(RSIBuilder builder) throws SQLException, UniversalConnectionPoolException {
		super(builder);
	}
}

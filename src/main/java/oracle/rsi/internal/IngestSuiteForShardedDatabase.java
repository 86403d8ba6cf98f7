package oracle.rsi.internal;

import java.sql.SQLException;

import oracle.ucp.UniversalConnectionPoolException;

/**
 * Ingest suite that writes each row through the pool of the shard that holds its chunk.
 */
class IngestSuiteForShardedDatabase extends IngestSuiteForPartitionedTable {

	IngestSuiteForShardedDatabase(RSIBuilder builder) throws SQLException, UniversalConnectionPoolException {
		super(builder);
	}
}

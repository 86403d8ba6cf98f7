/*
 * Routes each item to the connect string of the shard that holds its partition's chunk and writes
 * each list through a pool for that shard. The base constructor still makes one pool on the
 * builder's url, which no job here uses.
 */
package oracle.rsi.internal;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.jdbc.PoolDataSourceImpl;

/**
 * Ingest suite that writes each row through the pool of the shard that holds its chunk.
 */
class IngestSuiteForShardedDatabase extends IngestSuiteForPartitionedTable {

	private final Map<String, PoolDataSourceImpl> shardPools = new HashMap<>();

	IngestSuiteForShardedDatabase(RSIBuilder builder) throws SQLException, UniversalConnectionPoolException {
		super(builder);
	}

	@Override
	protected String routeOf(Object item) throws ReflectiveOperationException {
		return partitionOf(item).getShard();
	}

	@Override
	protected IngestJob newIngestJob(String shard, List<Object> items) {
		// Pools are made on first use per shard, and going through newConnectionPool adds each
		// name to the list destroyed on close. This runs under the suite's lock, since submit is
		// only called from synchronized methods.
		return new IngestJob(shardPools.computeIfAbsent(shard, this::newConnectionPool), items);
	}
}

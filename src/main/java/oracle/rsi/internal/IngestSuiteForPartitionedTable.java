/*
 * Routes each item by the name of the partition its key value falls in, so every staged list and
 * IngestJob covers one partition. The builder picks this suite only for direct path on a
 * partitioned table.
 */
package oracle.rsi.internal;

import java.sql.SQLException;
import java.util.List;

import oracle.ucp.UniversalConnectionPoolException;

/**
 * Ingest suite that loads each row by direct path into the partition that holds it.
 */
class IngestSuiteForPartitionedTable extends IngestSuiteForNonShardedDatabase {

	private final int partitionKeyIndex;

	IngestSuiteForPartitionedTable(RSIBuilder builder) throws SQLException, UniversalConnectionPoolException {
		super(builder);
		// Position of the partition key among the predeclared columns, used to pick the key out of
		// getValues: columns ID, NAME with key ID give 0. A key column that is not among them
		// gives -1, and partitionOf then fails on the array index.
		this.partitionKeyIndex = predeclaredColumnsMetadataList.stream().map(Metadata.ColumnMetadata::getName).toList()
				.indexOf(dbMetadata.getTable().getPartitionKeyColumn());
	}

	/**
	 * @return the partition that holds the item, from its partition key value
	 */
	protected Metadata.Partition partitionOf(Object item) throws ReflectiveOperationException {
		return dbMetadata.getTable().getPartition(getValues(item)[partitionKeyIndex]);
	}

	@Override
	protected String routeOf(Object item) throws ReflectiveOperationException {
		return partitionOf(item).getName();
	}

	@Override
	protected IngestJob newIngestJob(String partitionName, List<Object> items) {
		return new IngestJob(poolDataSource, partitionName, items);
	}
}

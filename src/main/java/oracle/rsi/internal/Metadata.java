/*
 * Reads, once per build, the table's columns and primary key through JDBC DatabaseMetaData. It
 * reads the partitions, with their high values and shard connect strings, through one dictionary
 * query. The result is held in a TableMetadata that the ingest suites read, for example to route a
 * row to its partition.
 */
package oracle.rsi.internal;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleType;
import oracle.rsi.RSIException;

/**
 * Metadata of the destination table, read from the database.
 */
final class Metadata {

	/**
	 * Gives one row per partition in position order, with the key column repeated on each. The
	 * LEFT JOIN keeps partitions without a chunk row and gives them a null connect string; with a
	 * null service name, c.SERVICE_NAME = ? never matches, so every shard is null.
	 */
	private static final String PARTITIONS_SQL = "SELECT k.COLUMN_NAME, p.PARTITION_NAME, p.HIGH_VALUE, c.CONNECT_STRING"
			+ " FROM ALL_PART_KEY_COLUMNS k JOIN ALL_TAB_PARTITIONS p ON p.TABLE_OWNER = k.OWNER AND p.TABLE_NAME = k.NAME"
			+ " LEFT JOIN SHARD_CHUNKS c ON c.SERVICE_NAME = ? AND c.TABLE_NAME = p.TABLE_NAME"
			+ " AND c.PARTITION_NAME = p.PARTITION_NAME WHERE k.OWNER = ? AND k.NAME = ? ORDER BY p.PARTITION_POSITION";

	private final TableMetadata table = new TableMetadata();

	static Metadata fetch(Connection conn, String schema, String table, String globalServiceName) throws SQLException {
		Metadata metadata = new Metadata();
		DatabaseMetaData dbMetaData = conn.getMetaData();
		// A null column pattern returns every column; DATA_TYPE is a java.sql.Types code and
		// COLUMN_SIZE its size.
		try (ResultSet rs = dbMetaData.getColumns(null, schema, table, null)) {
			while (rs.next()) {
				ColumnMetadata column = new ColumnMetadata(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
						rs.getInt("COLUMN_SIZE"));
				// Keyed by the exact dictionary name, so getColumn needs names as normalize
				// produces them.
				metadata.table.columns.put(column.getName(), column);
			}
		}
		List<String> keys = new ArrayList<>();
		try (ResultSet rs = dbMetaData.getPrimaryKeys(null, schema, table)) {
			while (rs.next()) {
				keys.add(rs.getString("COLUMN_NAME"));
			}
		}
		// An empty array, not null, for a table without a primary key.
		metadata.table.primaryConstraintColumns = keys.toArray(new String[0]);
		try (PreparedStatement stmt = conn.prepareStatement(PARTITIONS_SQL)) {
			stmt.setString(1, globalServiceName);
			stmt.setString(2, schema);
			stmt.setString(3, table);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					// Set on every row, with the same value for a one-column key; a table with no
					// partition rows leaves it null, which build reads as not partitioned.
					metadata.table.partitionKeyColumn = rs.getString(1);
					metadata.table.partitions.add(new Partition(rs.getString(2), rs.getString(3), rs.getString(4)));
				}
			}
		}
		return metadata;
	}

	TableMetadata getTable() {
		return table;
	}

	static final class TableMetadata {
		private final Map<String, ColumnMetadata> columns = new HashMap<>();
		private String[] primaryConstraintColumns;
		private String partitionKeyColumn;
		private final List<Partition> partitions = new ArrayList<>();

		ColumnMetadata getColumn(String name) {
			return columns.get(name);
		}

		String[] getPrimaryConstraintColumns() {
			return primaryConstraintColumns;
		}

		/**
		 * @return the partition key column, or null when the table is not partitioned
		 */
		String getPartitionKeyColumn() {
			return partitionKeyColumn;
		}

		/**
		 * @return the first partition, in position order, whose high value is above the key
		 */
		Partition getPartition(Object key) {
			// Partitions are in position order, so the first bound above the key is the lowest
			// partition that can hold it: bounds 10, 20 and 30 send key 15 to the second. A key at
			// or above every bound, such as 35, throws.
			for (Partition partition : partitions) {
				if (partition.isAbove(key)) {
					return partition;
				}
			}
			throw new RSIException("No partition found for the key - " + key);
		}
	}

	static final class Partition {
		private final String name;
		private final String highValue;
		private final String shard;

		private Partition(String name, String highValue, String shard) {
			this.name = name;
			this.highValue = highValue;
			this.shard = shard;
		}

		String getName() {
			return name;
		}

		/**
		 * @return the connect string of the shard that holds the partition, or null outside a sharded database
		 */
		String getShard() {
			return shard;
		}

		private boolean isAbove(Object key) {
			// MAXVALUE bounds the last partition and accepts every key.
			if (highValue.equals("MAXVALUE")) {
				return true;
			}
			// A quoted bound is compared as text without its quotes, so 'M' is above key K.
			if (highValue.startsWith("'")) {
				return highValue.substring(1, highValue.length() - 1).compareTo(String.valueOf(key)) > 0;
			}
			// Other bounds are compared as numbers, and the bound itself is excluded: 100 is above
			// key 99 but not above 100. A key that is not numeric throws NumberFormatException
			// here.
			return new BigDecimal(highValue).compareTo(new BigDecimal(String.valueOf(key))) > 0;
		}
	}

	static final class ColumnMetadata {
		private final String name;
		private final int dataType;
		private final int length;

		private ColumnMetadata(String name, int dataType, int length) {
			this.name = name;
			this.dataType = dataType;
			this.length = length;
		}

		String getName() {
			return name;
		}

		SQLType getSQLType() {
			OracleType type = OracleType.toOracleType(dataType);
			// OracleType is tried first for the Types code; when it gives null, the JDBCType of
			// the same code is used, which throws IllegalArgumentException for a code it does not
			// know.
			return (type != null) ? type : JDBCType.valueOf(dataType);
		}

		int getLength() {
			return length;
		}

		boolean isNChar() {
			return dataType == Types.NCHAR || dataType == Types.NVARCHAR || dataType == Types.LONGNVARCHAR;
		}

		boolean isNClob() {
			return dataType == Types.NCLOB;
		}
	}
}

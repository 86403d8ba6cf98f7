package oracle.rsi.internal;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleType;

/**
 * Metadata of the destination table, read from the database.
 */
final class Metadata {

	private final TableMetadata table = new TableMetadata();

	static Metadata fetch(Connection conn, String schema, String table, String globalServiceName) throws SQLException {
		Metadata metadata = new Metadata();
		DatabaseMetaData dbMetaData = conn.getMetaData();
		try (ResultSet rs = dbMetaData.getColumns(null, schema, table, null)) {
			while (rs.next()) {
				ColumnMetadata column = new ColumnMetadata(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
						rs.getInt("COLUMN_SIZE"));
				metadata.table.columns.put(column.getName(), column);
			}
		}
		List<String> keys = new ArrayList<>();
		try (ResultSet rs = dbMetaData.getPrimaryKeys(null, schema, table)) {
			while (rs.next()) {
				keys.add(rs.getString("COLUMN_NAME"));
			}
		}
		metadata.table.primaryConstraintColumns = keys.toArray(new String[0]);
		return metadata;
	}

	TableMetadata getTable() {
		return table;
	}

	static final class TableMetadata {
		private final Map<String, ColumnMetadata> columns = new HashMap<>();
		private String[] primaryConstraintColumns;
		private String partitionKeyColumn;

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

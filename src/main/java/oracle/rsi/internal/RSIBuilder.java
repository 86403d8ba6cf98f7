/*
 * Collects settings in package-private fields that are handed to an ingest suite's constructor,
 * with each setter returning the builder for chaining. entity derives the columns and readable
 * members from annotations. build reads the table metadata on a short-lived connection before
 * choosing the sharded, partitioned direct-path or plain suite. A password and a table name (given
 * by table or entity) must be set before build, since build dereferences both.
 */
package oracle.rsi.internal;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.IntFunction;

import oracle.jdbc.internal.OpaqueString;
import oracle.rsi.RSIException;
import oracle.rsi.ReactiveStreamsIngestion;
import oracle.rsi.StreamEntity;
import oracle.rsi.StreamField;

/**
 * Builder of a {@link ReactiveStreamsIngestion}.
 */
public class RSIBuilder {

	String dbUrl;
	String dbUser;
	OpaqueString dbPassword;
	String dbSchema;
	String tableName;
	String[] columns;
	/**
	 * Parallel to columns, with each name passed through normalize: quoted "ID" gives ID and name
	 * gives NAME.
	 */
	String[] normalizedColumns;
	Class<?> entityClass;
	Field[] fields;
	Method[] methods;
	Function<byte[], Object> transformer;
	Executor executor;
	Duration bufferInterval = Duration.ofSeconds(1);
	long maxRowsToBuffer;
	int rowsPerBatch;
	boolean isUpsert;
	boolean isUseDP;
	boolean isUseDPParallel;
	boolean isUseDPNoLog;
	boolean isUseDPSkipUnusableIndexes;
	boolean isUseDPSkipIndexMaintenance;
	String directPathStorageInitValue;
	String directPathStorageNextValue;
	String shardedDbGlobalServiceName;
	Metadata dbMetadata;

	public RSIBuilder url(String url) {
		this.dbUrl = url;
		return this;
	}

	public RSIBuilder username(String username) {
		this.dbUser = username;
		return this;
	}

	public RSIBuilder password(String password) {
		this.dbPassword = OpaqueString.newOpaqueString(password);
		return this;
	}

	public RSIBuilder schema(String schema) {
		this.dbSchema = schema;
		return this;
	}

	public RSIBuilder table(String table) {
		this.tableName = table;
		return this;
	}

	public RSIBuilder columns(String... columns) {
		this.columns = columns;
		this.normalizedColumns = Arrays.stream(columns).map(RSIBuilder::normalize).toArray(String[]::new);
		return this;
	}

	/**
	 * Maps the {@link StreamField} members of the class to the columns, fields first.
	 */
	public RSIBuilder entity(Class<?> entityClass) {
		this.entityClass = entityClass;
		StreamEntity entity = entityClass.getAnnotation(StreamEntity.class);
		// The annotation's name applies only when table was not called first and the name is not
		// empty; a later table call still overrides it.
		if (this.tableName == null && entity != null && !entity.tableName().isEmpty()) {
			this.tableName = entity.tableName();
		}
		List<String> columnNames = new ArrayList<>();
		// Fields are scanned before methods into one name list, so the columns list annotated
		// fields first and then methods; Person in the tests gives id, then name.
		this.fields = streamFields(entityClass.getDeclaredFields(), columnNames, Field[]::new);
		this.methods = streamFields(entityClass.getDeclaredMethods(), columnNames, Method[]::new);
		// Goes through columns, so the names are normalized like explicitly given ones and replace
		// any columns set earlier.
		return columns(columnNames.toArray(new String[0]));
	}

	public RSIBuilder transformer(Function<byte[], Object> transformer) {
		this.transformer = transformer;
		return this;
	}

	public RSIBuilder executor(Executor executor) {
		this.executor = executor;
		return this;
	}

	public RSIBuilder bufferInterval(Duration bufferInterval) {
		this.bufferInterval = bufferInterval;
		return this;
	}

	public RSIBuilder bufferRows(long bufferRows) {
		this.maxRowsToBuffer = bufferRows;
		return this;
	}

	public RSIBuilder rowsPerBatch(int rowsPerBatch) {
		this.rowsPerBatch = rowsPerBatch;
		return this;
	}

	public RSIBuilder upsert(boolean upsert) {
		this.isUpsert = upsert;
		return this;
	}

	public RSIBuilder useDirectPath(boolean useDirectPath) {
		this.isUseDP = useDirectPath;
		return this;
	}

	public RSIBuilder useDirectPathParallel(boolean parallel) {
		this.isUseDPParallel = parallel;
		return this;
	}

	public RSIBuilder useDirectPathNoLog(boolean noLog) {
		this.isUseDPNoLog = noLog;
		return this;
	}

	public RSIBuilder useDirectPathSkipUnusableIndexes(boolean skipUnusableIndexes) {
		this.isUseDPSkipUnusableIndexes = skipUnusableIndexes;
		return this;
	}

	public RSIBuilder useDirectPathSkipIndexMaintenance(boolean skipIndexMaintenance) {
		this.isUseDPSkipIndexMaintenance = skipIndexMaintenance;
		return this;
	}

	public RSIBuilder directPathStorageInit(String storageInit) {
		this.directPathStorageInitValue = storageInit;
		return this;
	}

	public RSIBuilder directPathStorageNext(String storageNext) {
		this.directPathStorageNextValue = storageNext;
		return this;
	}

	public RSIBuilder globalServiceName(String globalServiceName) {
		this.shardedDbGlobalServiceName = globalServiceName;
		return this;
	}

	/**
	 * Reads the table's metadata and creates the ingestion that fits the database and the table.
	 */
	public ReactiveStreamsIngestion build() {
		// This connection only reads metadata and is closed before the suite is created.
		try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPassword.get())) {
			if (dbSchema == null) {
				// Without a schema, the connection's current schema is used and kept in the
				// builder.
				dbSchema = conn.getSchema();
			}
			// Schema and table are normalized because the dictionary is searched by exact name:
			// table t becomes T.
			dbMetadata = Metadata.fetch(conn, normalize(dbSchema), normalize(tableName), shardedDbGlobalServiceName);
		} catch (SQLException e) {
			throw new RSIException(e);
		}
		try {
			// A global service name always wins, even without direct path. A partitioned table
			// gets its own suite only with direct path, and everything else, partitioned or not,
			// uses the plain suite.
			if (shardedDbGlobalServiceName != null) {
				return IngestSuite.newIngestSuiteForShardedDatabase(this);
			}
			if (isUseDP && dbMetadata.getTable().getPartitionKeyColumn() != null) {
				return IngestSuite.newIngestSuiteForPartitionedTable(this);
			}
			return IngestSuite.newIngestSuiteForNonShardedDatabase(this);
		} catch (RSIException e) {
			throw e;
		} catch (Exception e) {
			throw new RSIException(e);
		}
	}

	/**
	 * @return the name without its quotes when quoted, else upper-cased
	 */
	static String normalize(String name) {
		// Quotes are stripped and the case kept only when the name both starts and ends with a
		// quote: "Mixed" gives Mixed, mixed gives MIXED, and a lone quote character is only
		// upper-cased.
		if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
			return name.substring(1, name.length() - 1);
		}
		return name.toUpperCase();
	}

	/**
	 * T is both an AccessibleObject, for the annotation and setAccessible, and a Member, for
	 * getName, so one method serves fields and methods; newArray supplies a result array of the
	 * right type.
	 */
	private static <T extends AccessibleObject & Member> T[] streamFields(T[] members, List<String> columnNames,
			IntFunction<T[]> newArray) {
		List<T> annotated = new ArrayList<>();
		for (T member : members) {
			StreamField streamField = member.getAnnotation(StreamField.class);
			if (streamField != null) {
				// Lets non-public fields and methods be read later, when an item's values are
				// taken.
				member.setAccessible(true);
				annotated.add(member);
				// An empty columnName means the member's own name: field id gives column id, which
				// normalize then turns into ID.
				columnNames.add(streamField.columnName().isEmpty() ? member.getName() : streamField.columnName());
			}
		}
		return annotated.toArray(newArray.apply(0));
	}
}

/*
 * Buffers records published by subscribers and writes them to one database table in background
 * batches, either through a cached INSERT or a driver direct path statement, retrying failed rows
 * as an UPDATE when upsert is on. Subscribers pull demand one row at a time through getNextDemand,
 * which reserves a slot in recordsDueFromSubscriptions; putRecord releases that slot, converts and
 * validates the item and hands it to the subclass accept, counting it in currentBufferedRows. Each
 * IngestJob run ends in onBatchComplete, which releases its rows and job slot and resumes
 * subscribers. A scheduled task and a full buffer both call flushItemsIfDue, and close sets the
 * closed flag, waits for jobs, flushes, waits for buffered rows to drain, then shuts down. The
 * constructor must read configuration before sizing the buffer, because the sizing divides by
 * maxRowLength.
 */
package oracle.rsi.internal;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleType;
import oracle.jdbc.internal.OpaqueString;
import oracle.rsi.RSIException;
import oracle.rsi.ReactiveStreamsIngestion;
import oracle.rsi.StreamEntity;
import oracle.rsi.diagnostics.Diagnosable;
import oracle.rsi.diagnostics.RSIDiagnosable;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.jdbc.PoolDataSourceImpl;

/**
 * Suite of facilities for managing publisher subscriber communication and
 * issuing the ingest tasks to the destination Oracle Data base. The task can
 * be insert or upsert depending on wether or not the use has enabled upsert.
 *
 */
abstract class IngestSuite implements ReactiveStreamsIngestion, Diagnosable {

	// Factory methods to create ingest suite for various use-cases
	static ReactiveStreamsIngestion newIngestSuiteForNonShardedDatabase(final RSIBuilder builder) throws Exception {
		// Each factory only passes the builder to a concrete subclass, whose construction runs
		// this class's constructor first, so errors such as an unknown column are thrown from
		// here.
		return new IngestSuiteForNonShardedDatabase(builder);
	}

	static ReactiveStreamsIngestion newIngestSuiteForShardedDatabase(final RSIBuilder builder) throws Exception {
		return new IngestSuiteForShardedDatabase(builder);
	}

	static ReactiveStreamsIngestion newIngestSuiteForPartitionedTable(final RSIBuilder builder) throws Exception {
		return new IngestSuiteForPartitionedTable(builder);
	}
	
	/**
	 * Subclass hooks: accept receives each validated item from putRecord, flushItemsIfDue is
	 * called with false by the scheduler and with true by getNextDemand and close, and cleanup
	 * then destroyConnectionPool run in that order during shutdown.
	 */
	protected abstract void destroyConnectionPool() throws UniversalConnectionPoolException;
	protected abstract void accept(Object item) ;
	protected abstract void flushItemsIfDue(boolean isOnClose);
	protected abstract void cleanup();

	// logging
	private final static String CLASS_NAME = IngestSuite.class.getName();
	
	/**
	 * Rows accepted by putRecord and not yet released by onBatchComplete; close spins until this
	 * returns to zero, so every accepted row has to be reported back through onBatchComplete or
	 * handleRejectedExecutionException.
	 */
	private final AtomicInteger currentBufferedRows = new AtomicInteger(0);
	/**
	 * Set once by close; putRecord, getNextDemand, subscriber and register throw
	 * IllegalStateException after it is set.
	 */
	private final AtomicBoolean isClosed = new AtomicBoolean(false);

	/**
	 * One thread, so buffer interval flushes never overlap each other; it is shut down in
	 * shutdown.
	 */
	private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Decremented in onBatchComplete; getNextDemand forces a flush only when it is zero, and close
	 * waits for it to reach zero.
	 */
	protected final AtomicInteger jobsQueuedForExecution = new AtomicInteger(0);

	protected Executor executor ;
	protected Duration bufferInterval;
	/**
	 * Zero means derive the limit from heap size in configureRowBuffer.
	 */
	private long maxRowsToBuffer = 0;
	protected int maxRowsPerStagingQueue = 0;
	protected boolean isUseDP;
	protected boolean isUpsert;
	protected String dbUrl;
	protected String dbSchema;
	protected String dbUser;
	protected OpaqueString dbPassword;
	protected String shardedDbGlobalServiceName;
	private String tableName;
	private String[] columns;
	private String[] normalizedColumns;
	private Class<?> entityClass;
	private Field[] fields;
	private Method[] methods;
	/**
	 * Filled only on the direct path and passed unchanged to prepareDirectPath.
	 */
	private final Properties dpStmtProps = new Properties();

	// user implemented transformer lambda. Instance is created by builder.
	private Function<byte[], Object> transformer;
	// cached insert SQL
	private String insertSql = null;
	// cached update SQL
	private String updateSql = null;
	// fetched DB metadata
	protected Metadata dbMetadata;
	/**
	 * Entry i describes columns[i] and position i of each values array from getValues, and
	 * bindParameter uses it to choose a setter.
	 */
	protected final List<Metadata.ColumnMetadata> predeclaredColumnsMetadataList = new ArrayList<>();
	// columns in this 'cached' table with primary constraints
	private String[] primaryConstraintsColumns = null;
	// sum of the column lengths, a zero length column counts as one
	private int maxRowLength = 0;

	/**
	 * Read once at class load, one per available processor.
	 */
	protected static final int CONNECTION_POOL_SIZE = Runtime.getRuntime().availableProcessors();
	private final static int NEW_DEMAND = 1;
	/**
	 * Rows requested through getNextDemand but not yet delivered to putRecord; they count against
	 * the buffer limit before they arrive.
	 */
	private final AtomicInteger recordsDueFromSubscriptions = new AtomicInteger(0);
	private final Queue<FlowSubscriber<?>> subscribersList = new ConcurrentLinkedQueue<>();
	private static final String RSI_CLOSED_ERROR_MSG = "Reactive Streams Ingestion is in closed state.";
	/**
	 * Applied to every commit in doInsert and doUpdate instead of a plain commit.
	 */
	private static final EnumSet<OracleConnection.CommitOption> COMMIT_OPTIONS = EnumSet.of(OracleConnection.CommitOption.WRITEBATCH,
			OracleConnection.CommitOption.NOWAIT);

	/**
	 * Constructor
	 * 
	 * @param builder
	 * @throws UniversalConnectionPoolException
	 * @throws SQLException
	 */
	protected IngestSuite(RSIBuilder builder) throws SQLException, UniversalConnectionPoolException  {
		// readConfiguration computes maxRowLength, which configureRowBuffer divides by, so this
		// order is required.
		readConfiguration(builder);
		configureRowBuffer();
	}

	/**
	 * Method to initialize RSIBuilder into IngestSuite object
	 * 
	 * @param builder
	 */
	private void readConfiguration(RSIBuilder builder) {
		// isUpsert can still be cleared by initializePredeclaredColumnsMetadata when no selected
		// column is a primary key column, which happens before prepareUpdateSql is considered.
		this.isUpsert = builder.isUpsert;
		this.isUseDP = builder.isUseDP;
		this.columns = builder.columns;
		this.normalizedColumns = builder.normalizedColumns;
		this.fields = builder.fields;
		this.methods = builder.methods;
		this.executor = builder.executor;
		this.tableName = builder.tableName;
		this.entityClass = builder.entityClass;

		this.bufferInterval = builder.bufferInterval;
		this.maxRowsToBuffer = builder.maxRowsToBuffer;
		this.maxRowsPerStagingQueue = builder.rowsPerBatch;

		this.dbUrl = builder.dbUrl;
		this.dbUser = builder.dbUser;
		this.dbSchema = builder.dbSchema;
		this.dbPassword = builder.dbPassword;
		this.shardedDbGlobalServiceName = builder.shardedDbGlobalServiceName;

		this.transformer = builder.transformer;

		// dbMetadata must be set before the next call reads it, and that call must precede the SQL
		// builders because prepareUpdateSql splits columns by primaryConstraintsColumns.
		this.dbMetadata = builder.dbMetadata;
		this.initializePredeclaredColumnsMetadata();
		// Validate and set direct path related properties
		if (this.isUseDP == false) {
			// Only the conventional path needs cached SQL; the direct path builds its statement
			// from the column list in prepareStatement.
			this.prepareInsertSql();
			if (isUpsert) {
				this.prepareUpdateSql();
			}
		} else {
			if (builder.isUseDPParallel) {
				dpStmtProps.setProperty("DPPDEF_IN_PARALLEL", "true");
			}
			if (builder.isUseDPNoLog) {
				dpStmtProps.setProperty("DPPDEF_IN_NOLOG", "true");
			}
			if (builder.isUseDPSkipUnusableIndexes) {
				dpStmtProps.setProperty("DPPDEF_IN_SKIP_UNUSABLE_INDEX", "true");
			}
			if (builder.isUseDPSkipIndexMaintenance) {
				dpStmtProps.setProperty("DPPDEF_IN_SKIP_INDEX_MAINT", "true");
			}
			if (builder.directPathStorageInitValue != null) {
				dpStmtProps.setProperty("DPPDEF_IN_STORAGE_INIT", builder.directPathStorageInitValue);
			}
			if (builder.directPathStorageNextValue != null) {
				dpStmtProps.setProperty("DPPDEF_IN_STORAGE_NEXT", builder.directPathStorageNextValue);
			}
		}

	}

	/**
	 * Looks each column up by its normalized name but reports the name the user supplied; for
	 * column lengths 10, 0 and 20, maxRowLength becomes 10 + 1 + 20 = 31.
	 */
	private final void initializePredeclaredColumnsMetadata() {
		List<String> normalizedColumnsNamesList = Arrays.asList(normalizedColumns);
		for (int i = 0; i < columns.length; i++) {
			Metadata.ColumnMetadata column = this.dbMetadata.getTable().getColumn(normalizedColumnsNamesList.get(i));
			if (column == null) {
				String message = "Column does not exist - " + columns[i];
				trace(Level.SEVERE, CLASS_NAME, "initializePredeclaredColumnsMetadata", message, null);
				throw new RSIException(message);
			}
			this.predeclaredColumnsMetadataList.add(column);
			int length = column.getLength();
			maxRowLength = maxRowLength + ((length == 0) ? 1 : length);
		}
		// Keeps only the table's primary key columns that were also selected; for a key (ID, TS)
		// with only ID selected the result is [ID], and with neither selected upsert is turned
		// off.
		this.primaryConstraintsColumns = Arrays.stream(dbMetadata.getTable().getPrimaryConstraintColumns())
				.filter(column -> normalizedColumnsNamesList.contains(column)).collect(Collectors.toList())
				.toArray(new String[] {});
		if (this.primaryConstraintsColumns.length == 0) {
			this.isUpsert = false;
		}
	}

	/**
	 * Decide on row count in buffer.
	 * Default : use half of max available memory
	 */
	private void configureRowBuffer() {
		// Example: maxMemory 4,000,000,000 and maxRowLength 31 give 2,000,000,000 / 31 =
		// 64,516,129 rows.
		if (maxRowsToBuffer == 0) {
			maxRowsToBuffer = (Runtime.getRuntime().maxMemory() / 2) / maxRowLength;

			// avoid downcast overflow
			if (maxRowsToBuffer > Integer.MAX_VALUE) {
				// Clamped because the value is later cast to int and compared against int counter
				// sums.
				maxRowsToBuffer = Integer.MAX_VALUE;
			}
		}

		if (maxRowsPerStagingQueue == 0) {
			// Example: with maxRowLength 31 this gives 2097152 / 31 = 67650 rows, then lowered to
			// maxRowsToBuffer if that is smaller; a rowsPerBatch from the builder is used as
			// given.
			maxRowsPerStagingQueue = 2097152 / maxRowLength;
			if (maxRowsPerStagingQueue >= maxRowsToBuffer) {
				maxRowsPerStagingQueue = (int) maxRowsToBuffer;
			}
		}
	}

	/**
	 * Receives items from the producers. Might call transformation or validation.
	 * 
	 * @param item
	 * @throws RSIException
	 */
	void putRecord(Object item) throws RSIException {
		if (isClosed.get()) {
			throw new IllegalStateException(RSI_CLOSED_ERROR_MSG);
		}
		
		// Released before any checks, so a discarded item still frees its reserved slot instead of
		// holding buffer room forever.
		recordsDueFromSubscriptions.decrementAndGet();
		try {
			Object obj = item;
			// Byte arrays go through the transformer; any other non-null item is passed on
			// unchanged to validate.
			if (item == null) {
				throw new RSIException("Published item is null. Discarding.");
			} else if (item instanceof byte[]) {
				// invoke lambda
				if(this.transformer == null) {
					throw new RSIException("Transformer lambda isn't supplied. Discarding the record.");
				}
				Object transformedObject = this.transformer.apply((byte[]) item);
				if(transformedObject == null) {
					throw new RSIException("Published item is transformed to null. Discarding.");
				}
				obj = transformedObject; 
			}
			validate(obj);
			this.accept(obj);
			// Counted only after accept returns, so an item that accept rejects with an exception
			// is never added to the buffer count.
			currentBufferedRows.incrementAndGet();
		} catch (Exception e) {
			// Every failure is logged at INFO and swallowed, so the item is dropped and the caller
			// of putRecord sees no exception.
			debug(Level.INFO, CLASS_NAME, "putRecord", null, e);
		}
	}

	/**
	 * Checks supplied item is of valid type
	 * @param item
	 */
	protected void validate(Object item) {

		// Annotated items need an entity class, Object[] and Map items pass as they are, and any
		// other type is rejected.
		if (item.getClass().isAnnotationPresent(StreamEntity.class)) {

			if (this.entityClass == null) {
				throw new RSIException(
						"The mapping entity class cannot be null for annotated records. Discarding");
			}
			
		} else if (item instanceof Object[] || item instanceof Map<?, ?>) {
			
			return;
			
		} else
			throw new RSIException("Unsupported item type. Discarding.");
	}

	/**
	 * @param rowCount
	 * @param errorMsg
	 */
	protected void handleRejectedExecutionException(int rowCount, String errorMsg) {
		// Releases the rows and job slot as if the batch had run, so close does not wait forever
		// for counters that would never drop.
		trace(Level.WARNING, CLASS_NAME, "handleRejectedExecutionException", errorMsg, null);
		onBatchComplete(rowCount);
	}
	
	/**
	 * @param item
	 * @return the item's column values, in the order of the columns
	 */
	protected Object[] getValues(Object item) throws IllegalAccessException, InvocationTargetException {
		// An Object[] must have exactly one value per column and is returned as the same array.
		if (item instanceof Object[]) {
			if (((Object[]) item).length == columns.length) {
				return (Object[]) item;
			} else {
				throw new IllegalArgumentException(
						"Discarding the record due to invalid number of column values."
								+ " Number of columns: " + columns.length + ", number of supplied values: "
								+ ((Object[]) item).length + ".");
			}
		} else if (item instanceof Map<?, ?>) {
			final Object[] vals = new Object[columns.length];
			
			for (int i = 0; i < columns.length; i++) {
				// Map keys are the user-supplied column names, not the normalized ones; a missing
				// key binds null.
				vals[i] = ((Map<?, ?>) item).get(columns[i]);
			}
			return vals;
		} else {
			final Object[] vals = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				// handle field value
				if (fields != null && i < fields.length) {
					// Entity values come from fields first, then from methods offset by
					// fields.length; with 2 fields and 1 method, column 2 is read from methods[0].
					vals[i] = fields[i].get(item);
				} else {
					// handle method invocation if needed
					if (methods != null && (i - fields.length) < methods.length) {
						vals[i] = methods[i - fields.length].invoke(item);
					}
				}
			}
			return vals;
		}
	}

	/**
	 * Inner class to execute the direct path or insert/upsert task in the
	 * background.
	 * 
	 *
	 */
	class IngestJob implements Runnable {
		private final PoolDataSourceImpl poolDataSource;
		/**
		 * When set, the direct path statement targets this partition; the conventional INSERT
		 * ignores it.
		 */
		private String partitionName = null;
		private final List<Object> items;

		public IngestJob(PoolDataSourceImpl pds, List<Object> items) {
			this.poolDataSource = pds;
			this.items = items;
		}

		public IngestJob(PoolDataSourceImpl poolDataSource, String partitionName, List<Object> items) {
			this(poolDataSource, items);
			this.partitionName = partitionName;
		}

		@Override
		public void run() {
			String logMsg = "New ingest job is being run by " + Thread.currentThread().getName();
			debug(Level.FINEST, CLASS_NAME, "run", logMsg, null);

			// Each job borrows its own pooled connection, returned by try-with-resources;
			// autocommit is off because doInsert and doUpdate commit explicitly.
			try (Connection conn = this.poolDataSource.getConnection()) {
				conn.setAutoCommit(false);

				// construct values array
				final List<Object[]> values = this.getValuesToBind();

				// issue bulk insert
				try {
					// Items that failed conversion are already missing from values, so batch
					// positions follow values, not items.
					doInsert(conn, values);
				} catch (BatchUpdateException bue) {

					// fall back to update on unique constraint violation (1) or array DML error (24381)
					if (isUpsert && (bue.getErrorCode() == 24381
							|| bue.getErrorCode() == 1)) {

						// Update counts line up with values; rows marked as failed are retried as
						// updates.
						doUpdate(conn, bue.getLargeUpdateCounts(), values);

					} else {
						// Rethrown so the outer handler logs it at SEVERE; the batch is not
						// retried.
						throw bue;
					}
				}
			} catch (SQLException se) {
				// Connection and statement errors are logged and not rethrown, so the job still
				// ends through the finally block.
				trace(Level.SEVERE, CLASS_NAME, "run", null, se);
			} finally {
				// Releases items.size(), not values.size(), so rows dropped during conversion are
				// released too.
				onBatchComplete(this.items.size());
			}

		}

		/**
		 * @return one array of column values per valid item
		 */
		private List<Object[]> getValuesToBind() {
			// Items whose conversion fails are logged and skipped, so the list can be shorter than
			// items.
			final List<Object[]> values = new ArrayList<>(this.items.size());

			for (Object item : this.items) {
				try {
					values.add(getValues(item));
				} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
					trace(Level.WARNING, CLASS_NAME, "getValuesToBind", null, e);
				}
			}
			return values;
		}

		private void bindParameter(final PreparedStatement preparedStatement, final int index, final Object value,
				final Metadata.ColumnMetadata columnMetadata) throws SQLException {
			// BINARY_FLOAT and BINARY_DOUBLE columns are always bound with their explicit type;
			// streams are then routed by column type, and everything else uses plain setObject.
			SQLType type = columnMetadata.getSQLType();

			if ((type == OracleType.BINARY_FLOAT) || (type == OracleType.BINARY_DOUBLE)) {
				preparedStatement.setObject(index, value, type);
			} else if ((value instanceof InputStream)) {
				// Example: an InputStream for a BLOB column uses setBinaryStream, while one for an
				// NCLOB column sets the form of use on the driver statement before setAsciiStream.
				if ((type == JDBCType.BINARY) || (type == OracleType.RAW) || (type == OracleType.LONG_RAW)
						|| (type == OracleType.BLOB)) {
					preparedStatement.setBinaryStream(index, (InputStream) value);
				} else if (isNationalCharacterSetType(columnMetadata)) {
					preparedStatement.unwrap(OraclePreparedStatement.class).setFormOfUse(index, (short) 2);
					preparedStatement.setAsciiStream(index, (InputStream) value);
				} else if (isAsciiCharacterSetType(type)) {
					preparedStatement.setAsciiStream(index, (InputStream) value);
				} else {
					preparedStatement.setObject(index, value);
				}
			} else if ((value instanceof Reader)) {
				// Readers for NCHAR or NCLOB columns use setNCharacterStream; for CHAR, VARCHAR2,
				// LONG or CLOB they use setCharacterStream.
				if (isNationalCharacterSetType(columnMetadata))
					preparedStatement.setNCharacterStream(index, (Reader) value);
				else if (isAsciiCharacterSetType(type)) {
					preparedStatement.setCharacterStream(index, (Reader) value);
				} else
					preparedStatement.setObject(index, value);
			}
			else {
				preparedStatement.setObject(index, value);
			}
		}

		private boolean isAsciiCharacterSetType(SQLType type) {
			if ((type == OracleType.CHAR) || (type == OracleType.VARCHAR2) || (type == OracleType.LONG)
					|| (type == OracleType.CLOB))
				return true;
			return false;
		}

		private boolean isNationalCharacterSetType(Metadata.ColumnMetadata columnMetadata) {
			// Decided from the metadata flags, not from the SQL type.
			return (columnMetadata.isNChar()) || (columnMetadata.isNClob());
		}

		/**
		 * @param conn
		 * @param values
		 */
		private void doInsert(Connection conn, List<Object[]> values) throws SQLException {
			// A binding error discards only that row; the rest of the batch is still executed.
			try (PreparedStatement statement = this.prepareStatement(conn)) {
				for (Object[] vals : values) {
					try {
						for (int i = 0; i < columns.length; i++) {	
							bindParameter(statement, i + 1, vals[i], predeclaredColumnsMetadataList.get(i));
						}
						statement.addBatch();// add to batch
					} catch (SQLException sqle) {
						// log, discard and continue
						trace(Level.WARNING, CLASS_NAME, "doInsert", "Discarding the record.", sqle, Arrays.toString(vals));
					}
				}
				try {
					// The commit sits in finally, so rows that succeeded are committed even when
					// the batch throws, before the exception reaches run and the update fallback.
					statement.executeLargeBatch();
				} finally {
					((oracle.jdbc.internal.OracleConnection) conn).commit(COMMIT_OPTIONS);
				}
			}
		}

		/**
		 * @param conn
		 * @param updateCounts
		 * @param values
		 */
		private void doUpdate(Connection conn, long[] updateCounts, List<Object[]> values) throws SQLException {
			// updateSql exists only when upsert was on at construction, matching the isUpsert
			// check in run.
			try (PreparedStatement statement = conn.prepareStatement(updateSql)) {

				// With no update counts, only the first value row is re-bound for update.
				if (updateCounts.length == 0) {
					addBatchForUpdate(statement, values.get(0));
				} else {
					// Example: counts [1, EXECUTE_FAILED, 1] re-bind only values.get(1).
					for (int i = 0; i < updateCounts.length; i++) {
						if (updateCounts[i] == Statement.EXECUTE_FAILED) {
							addBatchForUpdate(statement, values.get(i));
						}
					}
				}
				try {
					statement.executeLargeBatch();
				} finally {
					((oracle.jdbc.internal.OracleConnection) conn).commit(COMMIT_OPTIONS);
				}
			}
		}

		private void addBatchForUpdate(PreparedStatement statement, Object[] vals) {
			int ndx = 1;
			// Parameter positions follow updateSql: non-key columns fill the SET list first and
			// key columns the WHERE clause after them; for [ID, NAME, AGE] with key ID, upndx
			// starts at 3, so NAME is 1, AGE is 2 and ID is 3.
			int upndx = columns.length - primaryConstraintsColumns.length + 1;
			try {
				for (int i = 0; i < columns.length; i++) {
					if (isPrimaryKeyColumn(columns[i]) == false) {
						bindParameter(statement, ndx, vals[i], predeclaredColumnsMetadataList.get(i));
						ndx++;
					} else {
						bindParameter(statement, upndx, vals[i], predeclaredColumnsMetadataList.get(i));
						upndx++;
					}
				}
				statement.addBatch();
			} catch (SQLException e) {
				// log, discard and continue
				trace(Level.WARNING, CLASS_NAME, "addBatchForUpdate", "Discarding the record",
						e, Arrays.toString(vals));
			}
		}

		/**
		 * @param conn
		 * @return insert or direct path statement
		 * @throws SQLException
		 */
		private PreparedStatement prepareStatement(Connection conn) throws SQLException {
			// The conventional path reuses the cached INSERT; the direct path asks the driver for
			// a statement over schema, table and columns, per partition when one is set.
			if (!isUseDP) {
				return conn.prepareStatement(insertSql);
			} else {
				if (this.partitionName != null) {
					return ((oracle.jdbc.internal.OracleConnection) conn).prepareDirectPath(dbSchema, tableName, columns,
							this.partitionName, dpStmtProps);
				}
				return ((oracle.jdbc.internal.OracleConnection) conn).prepareDirectPath(dbSchema, tableName, columns,
						dpStmtProps);
			}
		}
	}

	/**
	 * Create the insert sql
	 */
	private void prepareInsertSql() {
		if (insertSql == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("INSERT INTO " + tableName + " (");
			// Arrays.toString yields "[ID, NAME]" and the brackets are cut off, so columns [ID,
			// NAME] give INSERT INTO T (ID, NAME) VALUES (?, ?).
			String cols = Arrays.toString(columns);
			sb.append(cols.substring(1, cols.length() - 1));
			sb.append(") VALUES (");
			for (int i = 0; i < columns.length - 1; i++)
				sb.append("?, ");
			sb.append("?)");
			insertSql = sb.toString();
		}
	}

	/**
	 * Create the update sql
	 */
	private void prepareUpdateSql() {

		// Columns [ID, NAME, AGE] with key ID give UPDATE T SET NAME = ?, AGE = ? WHERE ID = ?,
		// with each fragment on a new line.
		if (updateSql == null) {
			List<String> pkConds = new ArrayList<>();
			List<String> nonPkCols = new ArrayList<>();

			StringBuilder sb = new StringBuilder();
			sb.append("UPDATE " + tableName + " SET ");

			for (int i = 0; i < columns.length; i++) {
				if (isPrimaryKeyColumn(columns[i])) {
					pkConds.add("\n" + columns[i] + " = ?");
				} else {
					nonPkCols.add("\n" + columns[i] + " = ?");
				}
			}

			sb.append(String.join(", ", nonPkCols));
			sb.append("\nWHERE ");
			sb.append(String.join(" AND ", pkConds));

			updateSql = sb.toString();
		}
	}

	/**
	 * Strips one leading and one trailing double quote and compares case-insensitively, so "Id" in
	 * quotes matches the key column ID.
	 */
	private boolean isPrimaryKeyColumn(String column) {
		for (String pkc : primaryConstraintsColumns) {
			// if quoted column - remove quotes
			column = column.replaceAll("^\"|\"$", "");
			if (pkc.equalsIgnoreCase(column)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Callback method, invoked after completion of a batch. If RSI is not in closed
	 * state then resumes all subscribers to issue more items.
	 * 
	 * @param batchSize
	 */
	private void onBatchComplete(int batchSize) {
		// Both counters drop before subscribers resume, so their next getNextDemand sees the freed
		// room; once closed, subscribers are no longer resumed.
		currentBufferedRows.addAndGet(-batchSize);
		jobsQueuedForExecution.decrementAndGet();
		if (isClosed.get() == false) {
			resumeSubscribers();
		}
	}

	/**
	 * Schedule a task that calls {@link IngestSuite#flushIfDue(boolean)}.
	 */
	protected void scheduleBufferIntervalTask() {
		// Initial delay and period both equal bufferInterval; exceptions are caught because an
		// uncaught one would stop all later runs of a fixed-rate task.
		scheduledExecutorService.scheduleAtFixedRate(() -> {
			try {
				debug(Level.FINEST, CLASS_NAME, "scheduleBufferIntervalTask",
						"Scheduler initiated flush event. Buffer will be flushed if due.", null);
				this.flushIfDue(false);
			} catch (Exception e) {
				trace(Level.WARNING, CLASS_NAME, "scheduleBufferIntervalTask", "Buffer flush task encountered an error", e);
			}
		}, this.bufferInterval.toMillis(), this.bufferInterval.toMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Calls {@link IngestSuite#flushItemsIfDue(boolean)}.
	 * 
	 * @param isOnClose
	 */
	private void flushIfDue(boolean isOnClose) {
		flushItemsIfDue(isOnClose);
	}

	/**
	 * Calculate current buffer headroom.
	 * 
	 * @param howMuch
	 * @return whether the buffer can take the given number of rows
	 */
	private boolean isBufferAvailableFor(int howMuch) {
		// Example: 990 buffered, 9 due and limit 1000 give 990 + 9 + 1 = 1000, which fits; one
		// more request gives 1001 and is refused.
		final int total = this.currentBufferedRows.get() + this.recordsDueFromSubscriptions.get() + howMuch;
		return (total <= maxRowsToBuffer);
	}

	/**
	 * @return the next demand (number of rows to process/buffer)
	 * @throws IllegalStateException
	 */
	long getNextDemand()  {
		if (isClosed.get()) {
			throw new IllegalStateException(RSI_CLOSED_ERROR_MSG);
		}

		// Grants at most one row per call and reserves it at once, so concurrent subscribers
		// cannot overrun the limit between check and delivery.
		if (isBufferAvailableFor(NEW_DEMAND)) {
			this.recordsDueFromSubscriptions.addAndGet(NEW_DEMAND);
			return NEW_DEMAND;
		}
		// With jobs in flight their completion will resume subscribers; with none, a forced flush
		// turns the buffered rows into a job whose completion does so.
		if (this.jobsQueuedForExecution.get() == 0) {
			debug(Level.FINEST, CLASS_NAME, "getNextDemand",
					"Buffer is full. All previous ingest jobs have finished. "
							+ " Stalling the subscribers and initiating flush event.",
					null);
			flushIfDue(true);
		}
		// Zero stalls the caller until resumeSubscribers runs.
		return 0;
	}

	/**
	 * Resume the subscribers after successful processing of a bulk insert in case
	 * of processing through {@link PreparedStatement} or flushing a direct path
	 * stream, or Resume/ honors upstream request.
	 */
	private void resumeSubscribers() {
		this.subscribersList.forEach(FlowSubscriber::resume);
	}

	/**
	 * Clean the list and call complete
	 */
	private void clearSubscribers() {
		// Each subscriber is completed before the list is emptied.
		for (FlowSubscriber<?> subscriber : subscribersList) {
			subscriber.onComplete();
		}
		this.subscribersList.clear();
	}

	/**
	 * Verifies state and return a new {@link FlowSubscriber}.
	 */
	@Override
	public Flow.Subscriber<Object> subscriber() {
		if (isClosed.get()) {
			throw new IllegalStateException(RSI_CLOSED_ERROR_MSG);
		}
		return new FlowSubscriber<>(this);
	}

	/**
	 * Verifies state add the supplied subscriber to list.
	 * @param subscriber
	 */
	void register(FlowSubscriber<?> subscriber) {
		if (isClosed.get()) {
			throw new IllegalStateException(RSI_CLOSED_ERROR_MSG);
		}
		subscribersList.add(subscriber);
	}

	/**
	 * Method to close RSI and shutdown system gracefully
	 */
	@Override
	public void close() {
		if (isClosed.get()) {
			return;
		}
		// compareAndSet lets only one caller run the shutdown sequence; a concurrent second caller
		// returns at once without waiting for it.
		if (isClosed.compareAndSet(false, true)) {
			// wait till all the ingest tasks finish
			while (this.jobsQueuedForExecution.get() > 0) {
			}
			debug(Level.FINEST, CLASS_NAME, "close", "Initiating flush on close event.", null);
			// Runs only after earlier jobs finish, so the final flush sees every accepted row; the
			// next loop then waits for those flush jobs to release their rows.
			flushIfDue(true);
			// wait for rows to get released
			while (this.currentBufferedRows.get() != 0)
				;
			shutdown();
		}
	}

	/**
	 *  Shutdown and cleanup
	 */
	private void shutdown() {
		// Order: subclass cleanup, stop the scheduler, complete subscribers, then destroy the
		// pool, whose failure is only logged.
		cleanup();
		this.scheduledExecutorService.shutdown();
		clearSubscribers();
		try {
			destroyConnectionPool();
		} catch (UniversalConnectionPoolException e) {
			trace(Level.WARNING, CLASS_NAME, "shutdown", null, e);
		}
	}

	@Override
	public Diagnosable getDiagnosable() {
		// Returns the shared diagnostics instance, not one per ingest suite.
		return RSIDiagnosable.getInstance();
	}
}

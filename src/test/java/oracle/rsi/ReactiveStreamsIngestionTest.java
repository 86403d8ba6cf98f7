/*
 * End-to-end tests against in-memory H2 databases in Oracle mode. Each test builds an ingestion on
 * its own named database, publishes items through a synchronous publisher and checks the table
 * rows. Together they cover name normalization, arrays, maps, annotated entities, byte records,
 * timed and size-based flushing, stalled demand, upsert, direct path, close, partition routing and
 * shard routing.
 */
package oracle.rsi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import oracle.rsi.internal.RSIBuilder;

class ReactiveStreamsIngestionTest {

	/**
	 * A distinct database name per test keeps the tables apart, and DB_CLOSE_DELAY=-1 keeps each
	 * database alive after its connections close, so setup, ingestion and checks all see it.
	 */
	static String url(String database) {
		return "jdbc:h2:mem:" + database + ";MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/dictionary.sql'";
	}

	static void execute(String url, String... sqls) throws SQLException {
		try (Connection conn = DriverManager.getConnection(url, "sa", ""); Statement stmt = conn.createStatement()) {
			for (String sql : sqls) {
				stmt.execute(sql);
			}
		}
	}

	/**
	 * Each row becomes its first two columns joined by a comma, ordered by the first column; a
	 * null name reads as 2,null through string concatenation.
	 */
	static List<String> rows(String url, String table) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection conn = DriverManager.getConnection(url, "sa", "");
				ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM " + table + " ORDER BY 1")) {
			while (rs.next()) {
				rows.add(rs.getString(1) + "," + rs.getString(2));
			}
		}
		return rows;
	}

	static List<String> awaitRows(String url, String table, int count) throws Exception {
		// Polls every 50 ms for at most 200 rounds (about 10 s) and returns whatever rows exist
		// then, so a shortfall shows up in the caller's assertion.
		for (int i = 0; i < 200 && rows(url, table).size() < count; i++) {
			Thread.sleep(50);
		}
		return rows(url, table);
	}

	/**
	 * Also creates table T, so it runs once per database; the lower-case t is normalized to T by
	 * the builder.
	 */
	static RSIBuilder builder(String database) throws SQLException {
		execute(url(database), "CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(20))");
		return ReactiveStreamsIngestion.builder().url(url(database)).username("sa").password("").table("t")
				.columns("ID", "NAME");
	}

	static void publish(ReactiveStreamsIngestion rsi, Object... items) {
		// Runnable::run makes the publisher deliver on the calling thread, and closing the
		// publisher sends onComplete to the subscriber.
		try (SubmissionPublisher<Object> publisher = new SubmissionPublisher<>(Runnable::run, Flow.defaultBufferSize())) {
			publisher.subscribe(rsi.subscriber());
			for (Object item : items) {
				publisher.submit(item);
			}
		}
	}

	@Test
	void buildNormalizesNamesAndRejectsUnknownColumn() throws Exception {
		RSIBuilder builder = builder("build");
		try (ReactiveStreamsIngestion rsi = builder.columns("\"ID\"", "name").build()) {
			// The cast passes the array as one item instead of spreading it as varargs.
			publish(rsi, (Object) new Object[] { 1, "a" });
		}
		assertEquals(List.of("1,a"), rows(url("build"), "T"));
		// The same builder is reused with an unknown column, and build rejects it with this
		// message.
		RSIException e = assertThrows(RSIException.class, () -> builder.columns("ID", "missing").build());
		assertEquals("Column does not exist - missing", e.getMessage());
	}

	@Test
	void arraysAreWrittenInBatchesAndWrongLengthIsLogged() throws Exception {
		List<LogRecord> records = new ArrayList<>();
		// Collects log records; publish and the later read both lock the handler, because logging
		// may happen on other threads.
		Handler handler = new Handler() {
			public synchronized void publish(LogRecord record) {
				records.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger("oracle.rsi").addHandler(handler);
		// An hour-long interval leaves row count as the only trigger before close. The one-value
		// array is logged as invalid and skipped; the assertion expects 1, 2 and 4 written before
		// close and 5 only after it.
		try (ReactiveStreamsIngestion rsi = builder("arrays").rowsPerBatch(2).bufferInterval(Duration.ofHours(1)).build()) {
			publish(rsi, new Object[] { 1, "a" }, new Object[] { 2, "b" }, new Object[] { 3 }, new Object[] { 4, "d" },
					new Object[] { 5, "e" });
			assertEquals(List.of("1,a", "2,b", "4,d"), awaitRows(url("arrays"), "T", 3));
		} finally {
			Logger.getLogger("oracle.rsi").removeHandler(handler);
		}
		assertEquals(List.of("1,a", "2,b", "4,d", "5,e"), rows(url("arrays"), "T"));
		synchronized (handler) {
			assertTrue(records.stream().anyMatch(r -> r.getMessage().contains("invalid number of column values")));
		}
	}

	@Test
	void mapsAreBoundByConfiguredColumnNames() throws Exception {
		try (ReactiveStreamsIngestion rsi = builder("maps").columns("id", "name").build()) {
			// Map keys are matched to the configured names as given, so lower-case keys work, and
			// the missing name key writes null.
			publish(rsi, Map.of("id", 1, "name", "a"), Map.of("id", 2));
		}
		assertEquals(List.of("1,a", "2,null"), rows(url("maps"), "T"));
	}

	/**
	 * Table people comes from the annotation, and id is read from the field. The unannotated name
	 * field is ignored, and the getter supplies the name column upper-cased, which shows that the
	 * method's value is the one written.
	 */
	@StreamEntity(tableName = "people")
	static class Person {
		@StreamField
		int id;
		String name;

		Person(int id, String name) {
			this.id = id;
			this.name = name;
		}

		@StreamField(columnName = "name")
		String getName() {
			return name.toUpperCase();
		}
	}

	@Test
	void entitiesGiveTheirStreamFields() throws Exception {
		execute(url("entities"), "CREATE TABLE PEOPLE (ID INT, NAME VARCHAR(20))");
		try (ReactiveStreamsIngestion rsi = ReactiveStreamsIngestion.builder().url(url("entities")).username("sa")
				.password("").entity(Person.class).build()) {
			publish(rsi, new Person(1, "ann"), new Person(2, "bob"));
		}
		assertEquals(List.of("1,ANN", "2,BOB"), rows(url("entities"), "PEOPLE"));
	}

	@Test
	void bytesNeedTheTransformer() throws Exception {
		byte[] record = "7,g".getBytes(StandardCharsets.UTF_8);
		RSIBuilder builder = builder("bytes");
		try (ReactiveStreamsIngestion rsi = builder.build()) {
			// Without a transformer, the raw bytes produce no row.
			publish(rsi, record);
		}
		assertEquals(List.of(), rows(url("bytes"), "T"));
		try (ReactiveStreamsIngestion rsi = builder
				.transformer(bytes -> new String(bytes, StandardCharsets.UTF_8).split(",")).build()) {
			publish(rsi, record);
		}
		assertEquals(List.of("7,g"), rows(url("bytes"), "T"));
	}

	@Test
	void rowsBelowABatchAreFlushedAfterTheInterval() throws Exception {
		// A batch of 100 never fills, so the two rows can only arrive through the 100 ms interval,
		// before close.
		try (ReactiveStreamsIngestion rsi = builder("timed").rowsPerBatch(100).bufferInterval(Duration.ofMillis(100))
				.build()) {
			publish(rsi, new Object[] { 1, "a" }, new Object[] { 2, "b" });
			assertEquals(List.of("1,a", "2,b"), awaitRows(url("timed"), "T", 2));
		}
	}

	@Test
	void fullBufferStallsDemandWithoutLosingRows() throws Exception {
		Object[] items = new Object[50];
		for (int i = 0; i < items.length; i++) {
			items[i] = new Object[] { i, "r" + i };
		}
		// A buffer of two rows stalls demand again and again; all 50 rows must still arrive, so
		// stalled subscribers have to be resumed.
		try (ReactiveStreamsIngestion rsi = builder("pressure").bufferRows(2).rowsPerBatch(2).build()) {
			publish(rsi, items);
			assertEquals(items.length, awaitRows(url("pressure"), "T", items.length).size());
		}
	}

	@Test
	void upsertUpdatesExistingKeys() throws Exception {
		// Row 1 exists before the build; upsert changes its name to b and inserts row 2.
		RSIBuilder builder = builder("upsert").upsert(true);
		execute(url("upsert"), "INSERT INTO T VALUES (1, 'a')");
		try (ReactiveStreamsIngestion rsi = builder.build()) {
			publish(rsi, new Object[] { 1, "b" }, new Object[] { 2, "c" });
		}
		assertEquals(List.of("1,b", "2,c"), rows(url("upsert"), "T"));
	}

	@Test
	void directPathLoadsWithItsOptions() throws Exception {
		try (ReactiveStreamsIngestion rsi = builder("direct").useDirectPath(true).useDirectPathParallel(true)
				.useDirectPathNoLog(true).useDirectPathSkipUnusableIndexes(true)
				.useDirectPathSkipIndexMaintenance(true).directPathStorageInit("1M").directPathStorageNext("1M")
				.build()) {
			publish(rsi, new Object[] { 1, "a" }, new Object[] { 2, "b" });
		}
		assertEquals(List.of("1,a", "2,b"), rows(url("direct"), "T"));
	}

	@Test
	void closeFlushesStagedRowsAndEndsTheIngestion() throws Exception {
		// Not in try-with-resources, so the test can call close itself and check the state
		// afterwards.
		ReactiveStreamsIngestion rsi = builder("close").rowsPerBatch(100).bufferInterval(Duration.ofHours(1)).build();
		publish(rsi, new Object[] { 1, "a" }, new Object[] { 2, "b" });
		// Nothing is written yet: 100 rows per batch and an hour-long interval leave both rows
		// staged until close.
		assertEquals(List.of(), rows(url("close"), "T"));
		rsi.close();
		assertEquals(List.of("1,a", "2,b"), rows(url("close"), "T"));
		// A closed ingestion refuses new subscribers.
		assertThrows(IllegalStateException.class, rsi::subscriber);
	}

	@Test
	void partitionedDirectPathStagesRowsPerPartition() throws Exception {
		RSIBuilder builder = builder("partitioned").useDirectPath(true).rowsPerBatch(2).bufferInterval(Duration.ofHours(1));
		// These dictionary rows make ID the partition key with bounds 10, 20 and 30; they go in
		// after T exists and before build reads them. Keys 5 and 6 fill P1's list of two and are
		// written at once, 15 and 25 wait alone in P2 and P3 until close, and 35 lies above every
		// bound and never appears.
		execute(url("partitioned"), "INSERT INTO ALL_PART_KEY_COLUMNS VALUES ('PUBLIC', 'T', 'ID')",
				"INSERT INTO ALL_TAB_PARTITIONS VALUES ('PUBLIC', 'T', 'P1', '10', 1), ('PUBLIC', 'T', 'P2', '20', 2),"
						+ " ('PUBLIC', 'T', 'P3', '30', 3)");
		try (ReactiveStreamsIngestion rsi = builder.build()) {
			publish(rsi, new Object[] { 5, "a" }, new Object[] { 15, "b" }, new Object[] { 25, "c" },
					new Object[] { 35, "d" }, new Object[] { 6, "e" });
			assertEquals(List.of("5,a", "6,e"), awaitRows(url("partitioned"), "T", 2));
		}
		assertEquals(List.of("5,a", "6,e", "15,b", "25,c"), rows(url("partitioned"), "T"));
	}

	@Test
	void shardedRowsEndInTheShardOfTheirChunk() throws Exception {
		// The shards are plain H2 databases holding table T, while the catalog database holds the
		// dictionary rows.
		String shard1 = "jdbc:h2:mem:shard1;DB_CLOSE_DELAY=-1", shard2 = "jdbc:h2:mem:shard2;DB_CLOSE_DELAY=-1";
		execute(shard1, "CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(20))");
		execute(shard2, "CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(20))");
		RSIBuilder builder = builder("catalog").globalServiceName("orders");
		// C1 takes keys below 100 and lives in shard1, and C2 takes the rest in shard2. So 1 and
		// 99 go to shard1, 150 goes to shard2, and the catalog's own T stays empty.
		execute(url("catalog"), "INSERT INTO ALL_PART_KEY_COLUMNS VALUES ('PUBLIC', 'T', 'ID')",
				"INSERT INTO ALL_TAB_PARTITIONS VALUES ('PUBLIC', 'T', 'C1', '100', 1), ('PUBLIC', 'T', 'C2', 'MAXVALUE', 2)",
				"INSERT INTO SHARD_CHUNKS VALUES ('orders', 'T', 'C1', '" + shard1 + "'), ('orders', 'T', 'C2', '"
						+ shard2 + "')");
		try (ReactiveStreamsIngestion rsi = builder.build()) {
			publish(rsi, new Object[] { 1, "a" }, new Object[] { 150, "b" }, new Object[] { 99, "c" });
		}
		assertEquals(List.of("1,a", "99,c"), rows(shard1, "T"));
		assertEquals(List.of("150,b"), rows(shard2, "T"));
		assertEquals(List.of(), rows(url("catalog"), "T"));
	}
}

/*
 * Stages incoming items in lists keyed by a route and hands each full list to the executor as one
 * IngestJob. Here routeOf always gives null, so every item shares one list; subclasses override
 * routeOf and newIngestJob to split by partition or shard. accept and flushItemsIfDue are
 * synchronized, so staging and the timed flush never interleave, and submit is only reached under
 * that lock. Pools made through newConnectionPool are remembered by name and destroyed on close,
 * while cleanup stops only an executor made here.
 */
package oracle.rsi.internal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.rsi.RSIException;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSourceImpl;

/**
 * Ingest suite that stages the items per route and writes each full list through one connection pool.
 */
class IngestSuiteForNonShardedDatabase extends IngestSuite {

	/**
	 * Shared by every suite in the JVM so each pool gets a distinct name (the first RSIPool-1, the
	 * next RSIPool-2), since pools are destroyed by name.
	 */
	private static final AtomicInteger POOL_COUNT = new AtomicInteger(0);

	protected final PoolDataSourceImpl poolDataSource;
	private final List<String> poolNames = new ArrayList<>();
	private final Map<String, List<Object>> stagedItems = new HashMap<>();
	private ExecutorService ownExecutor;
	/**
	 * Reset by every submit, including size-triggered ones, so a full list on one route also
	 * postpones the timed flush of the others.
	 */
	private long lastSubmitNanos = System.nanoTime();

	IngestSuiteForNonShardedDatabase(RSIBuilder builder) throws SQLException, UniversalConnectionPoolException {
		super(builder);
		this.poolDataSource = newConnectionPool(dbUrl);
		// A caller's executor is used as given; only when none was set is a fixed pool of
		// CONNECTION_POOL_SIZE threads made, which cleanup later shuts down.
		if (executor == null) {
			ownExecutor = Executors.newFixedThreadPool(CONNECTION_POOL_SIZE);
			executor = ownExecutor;
		}
		scheduleBufferIntervalTask();
	}

	/**
	 * @return a new pool on the url, destroyed on close
	 */
	protected PoolDataSourceImpl newConnectionPool(String url) {
		PoolDataSourceImpl pds = new PoolDataSourceImpl();
		String poolName = "RSIPool-" + POOL_COUNT.incrementAndGet();
		pds.setURL(url);
		pds.setUser(dbUser);
		pds.setPassword(dbPassword.get());
		pds.setConnectionPoolName(poolName);
		pds.setMaxPoolSize(CONNECTION_POOL_SIZE);
		// Recorded so destroyConnectionPool reaches every pool this suite made, including those
		// created later for shards.
		poolNames.add(poolName);
		return pds;
	}

	/**
	 * @return the route under which the item is staged
	 */
	protected String routeOf(Object item) throws ReflectiveOperationException {
		return null;
	}

	/**
	 * @return the job that writes the items staged under the route
	 */
	protected IngestJob newIngestJob(String route, List<Object> items) {
		return new IngestJob(poolDataSource, items);
	}

	@Override
	protected synchronized void accept(Object item) {
		String route;
		try {
			route = routeOf(item);
		} catch (ReflectiveOperationException e) {
			throw new RSIException(e);
		}
		// HashMap accepts the null route of this class, so the base suite keeps one list under the
		// null key.
		List<Object> items = stagedItems.computeIfAbsent(route, r -> new ArrayList<>());
		items.add(item);
		// With maxRowsPerStagingQueue 2, the second item on a route brings its list to 2 and
		// submits it, and the next item starts a fresh list.
		if (items.size() >= maxRowsPerStagingQueue) {
			submit(route);
		}
	}

	@Override
	protected synchronized void flushItemsIfDue(boolean isOnClose) {
		// Due on close, or once bufferInterval has passed since the last submit: with an interval
		// of one second and a submit 0.4 s ago, nothing is written yet.
		if (isOnClose || System.nanoTime() - lastSubmitNanos >= bufferInterval.toNanos()) {
			// The keys are copied first because submit removes entries from stagedItems while the
			// loop runs.
			new ArrayList<>(stagedItems.keySet()).forEach(this::submit);
		}
	}

	private void submit(String route) {
		// Removing the list hands it to the job, so later items for this route start a new list.
		List<Object> items = stagedItems.remove(route);
		lastSubmitNanos = System.nanoTime();
		// Counted before execute; on rejection the list's size goes to
		// handleRejectedExecutionException.
		jobsQueuedForExecution.incrementAndGet();
		try {
			executor.execute(newIngestJob(route, items));
		} catch (RejectedExecutionException e) {
			handleRejectedExecutionException(items.size(), e.getMessage());
		}
	}

	@Override
	protected void cleanup() {
		// An executor supplied through the builder is left running for its owner.
		if (ownExecutor != null) {
			ownExecutor.shutdown();
		}
	}

	@Override
	protected void destroyConnectionPool() throws UniversalConnectionPoolException {
		for (String poolName : poolNames) {
			UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().destroyConnectionPool(poolName);
		}
	}
}

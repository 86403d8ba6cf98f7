package oracle.ucp.admin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.ucp.UniversalConnectionPoolException;

/**
 * Stand-in for the pool manager: remembers the destroyed pools by name.
 */
public final class UniversalConnectionPoolManagerImpl {

	private static final UniversalConnectionPoolManagerImpl INSTANCE = new UniversalConnectionPoolManagerImpl();
	private final Set<String> destroyedPools = ConcurrentHashMap.newKeySet();

	public static UniversalConnectionPoolManagerImpl getUniversalConnectionPoolManager() {
		return INSTANCE;
	}

	public void destroyConnectionPool(String poolName) throws UniversalConnectionPoolException {
		// Only records the name, unlike UCP, which also closes the pool's connections.
		destroyedPools.add(poolName);
	}

	public boolean isDestroyed(String poolName) {
		return destroyedPools.contains(poolName);
	}
}

package oracle.ucp.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.internal.OracleConnection;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;

/**
 * Stand-in for the connection pool: at most max-size connections at once, opened through DriverManager
 * and wrapped to answer the driver calls the library makes. Direct path is a plain insert here.
 */
public class PoolDataSourceImpl {

	private static final int DUPLICATE_KEY = 23505;
	private static final int UNIQUE_CONSTRAINT_VIOLATED = 1;

	private String url;
	private String user;
	private String password;
	private String connectionPoolName;
	private Semaphore permits = new Semaphore(Integer.MAX_VALUE);

	public void setURL(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setConnectionPoolName(String connectionPoolName) {
		this.connectionPoolName = connectionPoolName;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.permits = new Semaphore(maxPoolSize);
	}

	public Connection getConnection() throws SQLException {
		if (UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().isDestroyed(connectionPoolName)) {
			throw new SQLException("Connection pool is destroyed: " + connectionPoolName);
		}
		// Waits without limit when the pool is full, unlike UCP, which gives up after its
		// connection wait timeout.
		permits.acquireUninterruptibly();
		try {
			return wrap(DriverManager.getConnection(url, user, password));
		} catch (SQLException e) {
			permits.release();
			throw e;
		}
	}

	private Connection wrap(Connection conn) {
		AtomicBoolean closed = new AtomicBoolean();
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { OracleConnection.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "commit":
						// Commit options are ignored here, unlike the driver, which applies them.
						conn.commit();
						return null;
					case "prepareDirectPath":
						// Any partition and properties are ignored, unlike the driver's direct
						// path load.
						return wrap(conn.prepareStatement(directPathInsert((String) args[0], (String) args[1],
								(String[]) args[2])));
					case "prepareStatement":
						return wrap((PreparedStatement) invoke(conn, method, args));
					case "close":
						conn.close();
						if (closed.compareAndSet(false, true)) {
							permits.release();
						}
						return null;
					default:
						return invoke(conn, method, args);
					}
				});
	}

	private PreparedStatement wrap(PreparedStatement statement) {
		return (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { OraclePreparedStatement.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "setFormOfUse":
						// Does nothing, unlike the driver, which sets the parameter's character
						// form.
						return null;
					case "unwrap":
						return ((Class<?>) args[0]).isInstance(proxy) ? proxy : invoke(statement, method, args);
					case "executeLargeBatch":
						try {
							return statement.executeLargeBatch();
						} catch (BatchUpdateException e) {
							if (e.getErrorCode() != DUPLICATE_KEY) {
								throw e;
							}
							// Gives a duplicate key error code 1, the Oracle code for a unique
							// constraint violation.
							throw new BatchUpdateException(e.getMessage(), e.getSQLState(), UNIQUE_CONSTRAINT_VIOLATED,
									e.getLargeUpdateCounts(), e);
						}
					default:
						return invoke(statement, method, args);
					}
				});
	}

	private static String directPathInsert(String schema, String table, String[] columns) {
		return "INSERT INTO " + schema + "." + table + " (" + String.join(", ", columns) + ") VALUES ("
				+ "?, ".repeat(columns.length - 1) + "?)";
	}

	private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}

package oracle.ucp;

/**
 * Stand-in for the pool's error type.
 */
public class UniversalConnectionPoolException extends Exception {

	private static final long serialVersionUID = 1L;

	public UniversalConnectionPoolException(String message) {
		super(message);
	}
}

/*
 * Unchecked error of the ingestion; build wraps SQL, pool and reflection failures in it.
 */
package oracle.rsi;

/**
 * Error raised by the reactive streams ingestion.
 */
public class RSIException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RSIException(String message) {
		super(message);
	}

	public RSIException(Throwable cause) {
		super(cause);
	}
}

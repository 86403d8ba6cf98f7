/*
 * Eagerly created singleton; all its behaviour comes from Diagnosable's default methods, and the
 * private constructor blocks other instances.
 */
package oracle.rsi.diagnostics;

/**
 * The diagnostics shared by every ingestion.
 */
public final class RSIDiagnosable implements Diagnosable {

	private static final Diagnosable INSTANCE = new RSIDiagnosable();

	private RSIDiagnosable() {
	}

	public static Diagnosable getInstance() {
		return INSTANCE;
	}
}

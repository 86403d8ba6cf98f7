/*
 * Public entry point: builder() starts an RSIBuilder whose build() picks the implementation. Any
 * number of subscribers can then be attached to publishers, and close() ends the ingestion.
 */
package oracle.rsi;

import java.util.concurrent.Flow;

import oracle.rsi.diagnostics.Diagnosable;
import oracle.rsi.internal.RSIBuilder;

/**
 * Ingests the rows published to its subscribers into a database table, in batches.
 */
public interface ReactiveStreamsIngestion extends AutoCloseable {

	/**
	 * @return a new builder of an ingestion
	 */
	static RSIBuilder builder() {
		// Each call gives an independent builder, so settings never carry over between ingestions.
		return new RSIBuilder();
	}

	/**
	 * @return a new subscriber that ingests the items it receives
	 * @throws IllegalStateException when closed
	 */
	Flow.Subscriber<Object> subscriber();

	/**
	 * @return the diagnostics through which the ingestion logs
	 */
	Diagnosable getDiagnosable();

	/**
	 * Flushes what is staged, completes the subscribers and releases the resources.
	 */
	@Override
	void close();
}

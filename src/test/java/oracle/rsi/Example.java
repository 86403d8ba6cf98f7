/*
 * Creates a CUSTOMERS table in an in-memory H2 database in Oracle mode and ingests three array
 * rows through a synchronous SubmissionPublisher. It prints what the table holds once the
 * ingestion is closed.
 */
package oracle.rsi;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;

/**
 * Ingests a few rows into a table of the stand-in database and prints them back.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the
		// ingestion's own connections see the table; INIT runs the script on every new connection.
		String url = "jdbc:h2:mem:example;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/dictionary.sql'";
		try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
			conn.createStatement().execute("CREATE TABLE CUSTOMERS (ID INT PRIMARY KEY, NAME VARCHAR(40))");
			// The lower-case table name is upper-cased by the builder to match CUSTOMERS.
			// Resources close in reverse order: the publisher completes first, then closing the
			// ingestion flushes whatever is still staged before the query below runs.
			try (ReactiveStreamsIngestion rsi = ReactiveStreamsIngestion.builder().url(url).username("sa").password("")
					.table("customers").columns("ID", "NAME").rowsPerBatch(2).build();
					SubmissionPublisher<Object> publisher = new SubmissionPublisher<>(Runnable::run,
							Flow.defaultBufferSize())) {
				publisher.subscribe(rsi.subscriber());
				publisher.submit(new Object[] { 1, "Ada" });
				publisher.submit(new Object[] { 2, "Grace" });
				publisher.submit(new Object[] { 3, "Linus" });
			}
			ResultSet rs = conn.createStatement().executeQuery("SELECT ID, NAME FROM CUSTOMERS ORDER BY ID");
			while (rs.next()) {
				System.out.println(rs.getInt(1) + " " + rs.getString(2));
			}
		}
	}
}

package nz.co.selvifen.db;

/**
 * Collects the text of a batch of SQL statements; the Extractor reports it after a poll.
 */
public class DataSQLBatchQueryBuilder {
	private StringBuilder batch = new StringBuilder();

	public DataSQLBatchQueryBuilder() {
	}

	public String getBatchQuery() {
		return batch.toString();
	}
}

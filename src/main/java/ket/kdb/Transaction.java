package ket.kdb;

import java.util.Map;

/**
 * A unit of work on named tables, handed to DB.execute. doTransaction runs with the tables locked;
 * returning false undoes every put and del it made.
 */
public abstract class Transaction {
	public enum ErrorCode { eOK, eUserCancel, eRejected, eTableNotFound }

	final String[] tableNames;
	Map<String, Table<byte[], byte[]>> tables;

	protected Transaction(String... tableNames) {
		this.tableNames = tableNames;
	}

	/**
	 * True commits, false cancels.
	 */
	public abstract boolean doTransaction();

	public abstract void onCallback(ErrorCode errcode);

	/**
	 * One of the tables named at construction, usable inside doTransaction.
	 */
	protected final Table<byte[], byte[]> getTable(String name) {
		return tables.get(name);
	}
}

package ket.kdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the locking and undo side of one transaction: locks its tables in seq order, records the
 * old value before each change and, on rollback, puts the old values back.
 */
final class TransImp {
	private record Undo(AbstractTable table, byte[] key, byte[] oldValue) {}

	/**
	 * Records the old value of a key before handing the change to the table.
	 */
	private final class TableView implements Table<byte[], byte[]> {
		private final AbstractTable table;

		TableView(AbstractTable table) {
			this.table = table;
		}

		@Override
		public byte[] get(byte[] key) {
			return table.get(key);
		}

		@Override
		public void put(byte[] key, byte[] value) {
			undos.add(new Undo(table, key, table.get(key)));
			table.put(key, value);
		}

		@Override
		public void del(byte[] key) {
			undos.add(new Undo(table, key, table.get(key)));
			table.del(key);
		}
	}

	private final List<Undo> undos = new ArrayList<>();
	private AbstractTable[] locked;
	private Transaction transaction;

	Transaction.ErrorCode begin(Transaction transaction, DBImp dbImp) {
		AbstractTable[] tables = new AbstractTable[transaction.tableNames.length];
		Map<String, Table<byte[], byte[]>> views = new HashMap<>();
		for (int i = 0; i < tables.length; i++) {
			tables[i] = dbImp.getTable(transaction.tableNames[i]);
			if (tables[i] == null)
				return Transaction.ErrorCode.eTableNotFound;
			views.put(transaction.tableNames[i], new TableView(tables[i]));
		}

		Arrays.sort(tables);
		for (AbstractTable table : tables)
			table.getLock().writeLock().lock();

		this.locked = tables;
		this.transaction = transaction;
		transaction.tables = views;
		return Transaction.ErrorCode.eOK;
	}

	void commit() {
		undos.clear();
		unlock();
	}

	void rollback() {
		for (int i = undos.size() - 1; i >= 0; i--) {
			Undo u = undos.get(i);
			if (u.oldValue() == null)
				u.table().del(u.key());
			else
				u.table().put(u.key(), u.oldValue());
		}
		undos.clear();
		unlock();
	}

	private void unlock() {
		transaction.tables = null;
		for (AbstractTable table : locked)
			table.getLock().writeLock().unlock();
	}
}

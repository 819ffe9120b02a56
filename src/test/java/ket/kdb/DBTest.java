/*
 * Exercises the database the way a caller would. Each test writes a kdb.xml into a fresh folder,
 * opens the database through Factory.newDB and runs Tx transactions, waiting on each one's
 * callback future. The tests cover the folder lock, rollback, rejection, table locking,
 * checkpoints, log recovery, backups, slave sync and the statistics MBean. Several of them sleep
 * for a few seconds so that the one-second timers set in the config have time to fire.
 */
package ket.kdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import ket.kdb.Transaction.ErrorCode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the database through Factory.newDB as a caller does.
 */
public class DBTest {
	/**
	 * Each test gets fresh folders that are deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs its body as the transaction; done completes with the callback's code.
	 */
	static class Tx extends Transaction {
		final Predicate<Tx> body;
		/**
		 * Completed by onCallback, so a test waits on it rather than on execute.
		 */
		final CompletableFuture<ErrorCode> done = new CompletableFuture<>();

		Tx(Predicate<Tx> body, String... tables) {
			super(tables);
			this.body = body;
		}

		@Override
		public boolean doTransaction() {
			// The body's result decides the outcome: true commits and false cancels.
			return body.test(this);
		}

		@Override
		public void onCallback(ErrorCode errcode) {
			done.complete(errcode);
		}
	}

	/**
	 * A fresh folder holding kdb.xml: no queued task beyond one, checkpoint timer every second.
	 */
	private Path config(int pool, int cpMax, int backup, int slave, int cacheLow) throws IOException {
		Path dir = tmp.newFolder().toPath();
		// The five numbers fill corePoolSize, checkPoint intervalMax, backup interval, slaveSync
		// interval and user's cacheLow, in that order.
		Files.writeString(dir.resolve("kdb.xml"), String.format("<kdb><log directory='log' fileName='kdb.log'/>"
			+ "<threadPool corePoolSize='%d' maxTaskCount='0'/><checkPoint intervalMin='1' intervalMax='%d'/>"
			+ "<backup directory='backup' interval='%d'/>"
			+ "<slaveSync directory='slave' interval='%d' logAccMaxCount='100' logAccMaxTime='3600'/>"
			+ "<table name='user' cacheLow='%d' cacheHigh='64'/><table name='role' cacheLow='16' cacheHigh='64'/></kdb>",
			pool, cpMax, backup, slave, cacheLow));
		return dir;
	}

	private static DB open(Path dir) {
		DB db = Factory.newDB();
		db.open(dir.resolve("kdb.xml"), dir);
		return db;
	}

	private static ErrorCode exec(DB db, Predicate<Tx> body, String... tables) throws Exception {
		Tx tx = new Tx(body, tables);
		db.execute(tx);
		// If no callback comes within 20 seconds, this fails with a TimeoutException.
		return tx.done.get(20, TimeUnit.SECONDS);
	}

	private static void put(DB db, String key, String value) throws Exception {
		assertEquals(ErrorCode.eOK, exec(db, t -> {
			t.getTable("user").put(key.getBytes(), value.getBytes());
			return true;
		}, "user"));
	}

	private static String get(DB db, String table, String key) throws Exception {
		// A one-element array lets the lambda hand the value out.
		String[] out = new String[1];
		assertEquals(ErrorCode.eOK, exec(db, t -> {
			byte[] v = t.getTable(table).get(key.getBytes());
			out[0] = v == null ? null : new String(v);
			return true;
		}, table));
		return out[0];
	}

	private static void copy(Path from, Path to) throws IOException {
		Files.createDirectories(to);
		// The empty prefix matches every name, so every entry directly under from is copied.
		for (Path p : list(from, ""))
			Files.copy(p, to.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
	}

	private static List<Path> list(Path dir, String prefix) throws IOException {
		try (Stream<Path> s = Files.list(dir)) {
			// Sorted by path, so the last entry has the greatest name.
			return s.filter(p -> p.getFileName().toString().startsWith(prefix)).sorted().toList();
		}
	}

	@Test
	public void testOpenLocksFolder() throws Exception {
		Path dir = config(1, 3600, 0, 0, 16);
		DB db = open(dir);
		assertTrue(Files.exists(dir.resolve("data/user")) && Files.exists(dir.resolve("data/role")));
		// A second open of a folder that is already open throws an Error, and the open after close
		// succeeds.
		assertThrows(Error.class, () -> open(dir));
		db.close();
		open(dir).close();
	}

	@Test
	public void testExecute() throws Exception {
		DB db = open(config(1, 3600, 0, 0, 16));
		put(db, "a", "1");
		put(db, "b", "2");
		// Rollback undoes from the end. The two puts recorded old values 1 and 3, so undoing gives
		// 3 and then 1, b comes back, and role loses c.
		assertEquals(ErrorCode.eUserCancel, exec(db, t -> {
			Table<byte[], byte[]> user = t.getTable("user");
			user.put("a".getBytes(), "3".getBytes());
			user.put("a".getBytes(), "4".getBytes());
			user.del("b".getBytes());
			t.getTable("role").put("c".getBytes(), "5".getBytes());
			return false;
		}, "user", "role"));
		assertEquals("1", get(db, "user", "a"));
		assertEquals("2", get(db, "user", "b"));
		assertNull(get(db, "role", "c"));
		// An unknown table name gives eTableNotFound.
		assertEquals(ErrorCode.eTableNotFound, exec(db, t -> true, "user", "nope"));
		assertEquals(ErrorCode.eUserCancel, exec(db, t -> {
			t.getTable("user").put("a".getBytes(), "6".getBytes());
			// A body that throws counts as a cancel, and its put is undone.
			throw new AssertionError("thrown by the transaction");
		}, "user"));
		assertEquals("1", get(db, "user", "a"));
		db.close();
	}

	/**
	 * Starts a transaction on the tables that runs until the returned future completes.
	 */
	private static CompletableFuture<Void> block(DB db, String... tables) throws Exception {
		CompletableFuture<Void> started = new CompletableFuture<>();
		CompletableFuture<Void> release = new CompletableFuture<>();
		db.execute(new Tx(t -> {
			started.complete(null);
			// Keeps a pool thread busy, and the tables locked, until the test completes release.
			release.join();
			return true;
		}, tables));
		started.get(20, TimeUnit.SECONDS);
		return release;
	}

	@Test
	public void testRejectWhenQueueFull() throws Exception {
		DB db = open(config(1, 3600, 0, 0, 16));
		// With the single thread held, queued is accepted, the next transaction is rejected, and
		// queued still ends with eOK once the thread is freed.
		CompletableFuture<Void> release = block(db, "user");
		Tx queued = new Tx(t -> true, "user");
		db.execute(queued);
		assertEquals(ErrorCode.eRejected, exec(db, t -> true, "user"));
		release.complete(null);
		assertEquals(ErrorCode.eOK, queued.done.get(20, TimeUnit.SECONDS));
		db.close();
	}

	@Test
	public void testTableLockedWhileRunning() throws Exception {
		DB db = open(config(2, 3600, 0, 0, 16));
		// A pool of two leaves waiting a free thread, so its timeout can only come from the lock
		// on user that block holds.
		CompletableFuture<Void> release = block(db, "role", "user");
		Tx waiting = new Tx(t -> true, "user");
		db.execute(waiting);
		assertThrows(TimeoutException.class, () -> waiting.done.get(200, TimeUnit.MILLISECONDS));
		release.complete(null);
		assertEquals(ErrorCode.eOK, waiting.done.get(20, TimeUnit.SECONDS));
		db.close();
	}

	private static String big(int i) {
		// 65536 copies of one letter, from 'A' for i = 0 upward, so the 48 values come to about 3
		// MiB.
		return Character.toString('A' + i).repeat(65536);
	}

	private static void assertBig(DB db) throws Exception {
		for (int i = 0; i < 48; i++)
			assertTrue("k" + i, big(i).equals(get(db, "user", "k" + i)));
	}

	@Test
	public void testCheckPoint() throws Exception {
		// A one-second checkpoint timer and a cacheLow of 1 for user.
		Path dir = config(1, 1, 0, 0, 1);
		DB db = open(dir);
		assertEquals(ErrorCode.eOK, exec(db, t -> {
			for (int i = 0; i < 48; i++)
				t.getTable("user").put(("k" + i).getBytes(), big(i).getBytes());
			return true;
		}, "user"));
		// Leaves time for at least one checkpoint.
		Thread.sleep(2500);
		assertBig(db);
		// The data folder is copied while db is still open and no log is copied, so db2 can only
		// see the 48 values if the checkpoint wrote them to the data files.
		Path crashed = tmp.newFolder().toPath();
		Files.copy(dir.resolve("kdb.xml"), crashed.resolve("kdb.xml"));
		copy(dir.resolve("data"), crashed.resolve("data"));
		DB db2 = open(crashed);
		assertBig(db2);
		db2.close();
		db.close();
	}

	@Test
	public void testRecoverFromLog() throws Exception {
		// With a 3600-second checkpoint and a huge slave interval, neither timer fires during this
		// test.
		Path dir = config(1, 3600, 0, 1000000000, 16);
		Path log = dir.resolve("log");
		open(dir).close();
		Path aside = tmp.newFolder().toPath();
		copy(dir.resolve("data"), aside);
		for (Path p : list(log, "kdb.log_S"))
			Files.delete(p);
		DB db = open(dir);
		put(db, "k", "v");
		db.close();
		List<Path> signed = list(log, "kdb.log_S");
		// The session holding the put leaves exactly one file whose name starts with kdb.log_S.
		assertEquals(1, signed.size());
		copy(aside, dir.resolve("data"));
		// The old data together with that file renamed to kdb.log must give back the put when the
		// database is opened.
		Files.move(signed.get(0), log.resolve("kdb.log"), StandardCopyOption.REPLACE_EXISTING);
		db = open(dir);
		assertEquals("v", get(db, "user", "k"));
		db.close();
	}

	@Test
	public void testBackup() throws Exception {
		Path dir = config(1, 1, 1, 0, 16);
		DB db = open(dir);
		put(db, "k", "v");
		Thread.sleep(3000);
		db.close();
		List<Path> backups = list(dir.resolve("backup"), "kdbbackup_");
		// Opens the last backup by name as a database folder of its own, with its own kdb.xml.
		db = open(backups.get(backups.size() - 1));
		assertEquals("v", get(db, "user", "k"));
		db.close();
	}

	@Test
	public void testSlaveSync() throws Exception {
		Path dir = config(1, 1, 0, 1, 16);
		Path slave = dir.resolve("slave/dbslave");
		DB db = open(dir);
		put(db, "k1", "v1");
		long deadline = System.currentTimeMillis() + 20000;
		// Polls every 50 ms, for up to 20 seconds, until the first sync creates the slave folder.
		while (!Files.exists(slave)) {
			assertTrue(System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
		put(db, "k2", "v2");
		// Leaves time for k2 to reach the slave.
		Thread.sleep(3000);
		db.close();
		db = open(slave);
		assertEquals("v1", get(db, "user", "k1"));
		assertEquals("v2", get(db, "user", "k2"));
		db.close();
		// A full sync interrupted between its two moves leaves only dbslave1; opening restores it.
		Files.move(slave, slave.resolveSibling("dbslave1"));
		db = open(slave);
		assertEquals("v2", get(db, "user", "k2"));
		db.close();
	}

	@Test
	public void testStatistics() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("ket.kdb:type=DBStat");
		// Removes an MBean left over from an earlier test in the same JVM, so the counts start at
		// zero.
		if (mbs.isRegistered(name))
			mbs.unregisterMBean(name);
		DB db = open(config(1, 3600, 0, 0, 16));
		put(db, "a", "1");
		put(db, "b", "2");
		assertEquals(2, mbs.getAttribute(name, "TransExecutedCount"));
		db.close();
		// execute after close is rejected, and reading the counter shows that the MBean is still
		// registered.
		assertEquals(ErrorCode.eRejected, exec(db, t -> true, "user"));
		assertEquals(1, mbs.getAttribute(name, "TransRejectedCount"));
	}
}

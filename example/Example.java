/*
 * Runs three transactions on the "user" table in turn, each awaited before the next starts: one
 * puts two keys and returns true, one puts a third key and returns false, and one reads all three
 * keys back.
 */
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;

import ket.kdb.DB;
import ket.kdb.Factory;
import ket.kdb.Transaction;

import org.apache.log4j.BasicConfigurator;

/**
 * Opens the database in the folder args[0], commits keys, cancels a put and reads the keys back.
 */
public class Example {
	/**
	 * A transaction on "user" whose callback code can be waited for.
	 */
	abstract static class Step extends Transaction {
		final CompletableFuture<ErrorCode> done = new CompletableFuture<>();

		Step() {
			super("user");
		}

		@Override
		public void onCallback(ErrorCode errcode) {
			// Completing the future is what releases run, which hands back this step's error code.
			done.complete(errcode);
		}
	}

	static final String[] KEYS = { "alice", "bob", "carol" };

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		Path dir = Paths.get(args[0]);
		DB db = Factory.newDB();
		db.open(dir.resolve("kdb.xml"), dir);

		System.out.println("commit: " + run(db, new Step() {
			@Override
			public boolean doTransaction() {
				getTable("user").put("alice".getBytes(), "admin".getBytes());
				getTable("user").put("bob".getBytes(), "guest".getBytes());
				return true;
			}
		}));

		System.out.println("cancel: " + run(db, new Step() {
			@Override
			public boolean doTransaction() {
				getTable("user").put("carol".getBytes(), "owner".getBytes());
				// Only this step returns false, so the read step shows how carol fared against the
				// committed keys.
				return false;
			}
		}));

		run(db, new Step() {
			@Override
			public boolean doTransaction() {
				for (String key : KEYS) {
					byte[] value = getTable("user").get(key.getBytes());
					// A null from get is printed as absent instead of reaching new String.
					System.out.println(key + " = " + (value == null ? "absent" : new String(value)));
				}
				return true;
			}
		});

		db.close();
	}

	static Transaction.ErrorCode run(DB db, Step step) throws Exception {
		db.execute(step);
		// Blocks until onCallback completes the future, so the steps never overlap.
		return step.done.get();
	}
}

/*
 * Opens table files on their own and runs one maintenance job on them: a consistency check, a
 * dump, a rewrite into a fresh file, or an upgrade of a whole database through a Translator. open
 * builds and loads a HashTableImp from a file name, and openTables does this for each table listed
 * in a config. Each job opens its tables, does its work and closes them again.
 */
package ket.kdb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Maintenance on table files opened stand-alone: check, dump, rewrite, and the upgrade of a whole
 * database through a user's Translator.
 */
class ToolImp implements Tool {

	/**
	 * The tests call this on files that do not exist yet and then put entries into them. The
	 * caller owns the returned table and must close it.
	 */
	static HashTableImp open(String fileName) {
		final HashTableImp table = new HashTableImp(null, fileName, true);
		table.load();
		return table;
	}

	/**
	 * Every table of the config, by table name; each file is the table name in the data folder.
	 */
	private static Map<String, HashTableImp> openTables(Path dbDir, Path cfgFile) {
		final Config config = new Config();
		config.load(dbDir, cfgFile);
		final Map<String, HashTableImp> tables = new HashMap<String, HashTableImp>();
		for (Config.TableConfig tc : config.getTablesConfig()) {
			// The file for table "a" is the config's data directory resolved with "a".
			tables.put(tc.name, open(config.getDataDirectory().resolve(tc.name).toString()));
		}
		return tables;
	}

	@Override
	public void upgradeDB(Path oldDir, Path oldCfg, Path newDir, Path newCfg, String translatorClassName) {
		final Translator translator;
		try {
			// Needs a no-argument constructor. A missing class or constructor ends in the Error
			// below. A class that is not a Translator fails the cast with a ClassCastException,
			// which is not wrapped.
			translator = (Translator) Class.forName(translatorClassName).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			// Thrown before any table is opened, so nothing needs closing.
			throw new Error("DBErr: translator " + translatorClassName + " can not be created", ex);
		}
		final Map<String, HashTableImp> oldTables = openTables(oldDir, oldCfg);
		final Map<String, HashTableImp> newTables = openTables(newDir, newCfg);
		// The maps are copied into maps of the interface types, so changes the translator makes to
		// those maps do not change which tables are closed below.
		translator.translate(new HashMap<String, TableReadonly<byte[], byte[]>>(oldTables),
			new HashMap<String, Table<byte[], byte[]>>(newTables));
		for (HashTableImp table : oldTables.values()) {
			table.close();
		}
		for (HashTableImp table : newTables.values()) {
			table.close();
		}
	}

	@Override
	public void dumpTable(String tableName, int level) {
		final HashTableImp table = open(tableName);
		table.dump(tableName, level);
		table.close();
	}

	@Override
	public void checkTable(String tableName) {
		final HashTableImp table = open(tableName);
		final boolean bOk = table.testConsistency(true);
		System.out.println("check table " + tableName + (bOk ? ": ok" : ": failed"));
		table.close();
	}

	/**
	 * The copy is built outside the table's folder, so a walk over that folder never meets it.
	 */
	@Override
	public void rewriteTable(String tableName) {
		try {
			// createTempFile creates an empty file in the system temp folder, and dst is opened on
			// that file.
			final Path tmp = Files.createTempFile("kdb", ".tmp");
			final HashTableImp src = open(tableName);
			final HashTableImp dst = new HashTableImp(null, tmp.toString(), true);
			// Empties dst before any entry is copied.
			dst.clear();
			int n = 0;
			for (TableEntry<byte[], byte[]> e : src) {
				dst.put(e.getKey(), e.getValue());
				// n counts copied entries. For example, 300 puts with every third key deleted
				// leave 200.
				++n;
			}
			// Both tables are closed before the move, so no open table still refers to either file
			// when the copy replaces the original.
			src.close();
			dst.close();
			// REPLACE_EXISTING lets the copy take the original's name.
			Files.move(tmp, Paths.get(tableName), StandardCopyOption.REPLACE_EXISTING);
			System.out.println("rewrite table " + tableName + ": " + n + " entries");
		} catch (IOException ex) {
			// An IOException from creating the temp file or from the move ends here.
			throw new Error("DBErr: rewrite table " + tableName + " failed", ex);
		}
	}

}

/*
 * Runs DBTool.main with each mode's arguments and reads what it prints by swapping System.out.
 * fill and read open table files directly through ToolImp.open, and cfg writes a kdb.xml whose
 * tables all live under data in the given folder. The tests cover check, dump, rewrite, update,
 * and the usage text when an argument is missing.
 */
package ket.kdb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import ket.util.FileSys;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each DBTool mode as a user does, on stand-alone tables in a fresh folder.
 */
public class DBToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes dir/kdb.xml with the given tables and returns its path.
	 */
	private static String cfg(File dir, String... tables) throws Exception {
		// Backup and slave sync are set to interval 0 in every config written here.
		final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kdb>\n"
			+ "<log directory=\"log\" fileName=\"kdb.log\"/>\n"
			+ "<threadPool corePoolSize=\"2\" maxTaskCount=\"10000\"/>\n"
			+ "<checkPoint intervalMin=\"10\" intervalMax=\"60\"/>\n"
			+ "<backup directory=\"backup\" interval=\"0\"/>\n"
			+ "<slaveSync directory=\"slave\" interval=\"0\" logAccMaxCount=\"100\" logAccMaxTime=\"3600\"/>\n");
		for (String t : tables) {
			sb.append("<table name=\"").append(t).append("\" cacheLow=\"16\" cacheHigh=\"64\"/>\n");
		}
		final File f = new File(dir, "kdb.xml");
		Files.write(f.toPath(), sb.append("</kdb>\n").toString().getBytes("UTF-8"));
		return f.getAbsolutePath();
	}

	/**
	 * Puts key/value pairs given as strings, and closes the table.
	 */
	private static void fill(File file, String... kv) {
		// Used on files that do not exist yet, data folder included, and the open table creates
		// them.
		final HashTableImp table = ToolImp.open(file.getAbsolutePath());
		for (int i = 0; i < kv.length; i += 2) {
			table.put(kv[i].getBytes(), kv[i + 1].getBytes());
		}
		table.close();
	}

	private static Map<String, String> read(File file) {
		final HashTableImp table = ToolImp.open(file.getAbsolutePath());
		final Map<String, String> m = new HashMap<String, String>();
		for (TableEntry<byte[], byte[]> e : table) {
			m.put(new String(e.getKey()), new String(e.getValue()));
		}
		table.close();
		return m;
	}

	private static String run(String... args) {
		final PrintStream out = System.out;
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Prints from main go into buf. The finally block puts the real System.out back even when
		// main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			DBTool.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	public void testCheck() throws Exception {
		final File dir = tmp.newFolder();
		final File a = new File(dir, "data/a");
		final File b = new File(dir, "data/b");
		fill(a, "k1", "v1", "k2", "v2");
		fill(b, "k3", "v3");
		Assert.assertTrue(run("-ck", "--t=" + a).contains("check table " + a + ": ok"));
		try (RandomAccessFile raf = new RandomAccessFile(a, "rw")) {
			// Writes 7 at a fixed place in a's file, which the next check must report as failed.
			raf.seek(4096 + 8);
			raf.writeInt(7);
		}
		Assert.assertTrue(run("-ck", "--t=" + a).contains("check table " + a + ": failed"));
		// Both of the config's tables are checked, each named by its data folder path, which is
		// the same path as a and b.
		final String s = run("-ck", "--cfg=" + cfg(dir, "a", "b"));
		Assert.assertTrue(s, s.contains("check table " + a + ": failed") && s.contains("check table " + b + ": ok"));
		// A config named without a folder is the one in the working directory.
		final File here = new File("").getAbsoluteFile();
		fill(new File(here, "data/c"), "k4", "v4");
		cfg(here, "c");
		try {
			final String h = run("-ck", "--cfg=kdb.xml");
			Assert.assertTrue(h, h.contains("check table " + new File(here, "data/c") + ": ok"));
		} finally {
			// Done in finally, so a failed assertion still removes the files made in the working
			// directory.
			FileSys.removeDirectory(new File(here, "data").toPath());
			new File(here, "kdb.xml").delete();
		}
	}

	@Test
	public void testDump() throws Exception {
		final File a = new File(tmp.newFolder(), "a");
		final HashTableImp table = ToolImp.open(a.getAbsolutePath());
		// The dump prints keys as hex and values by length only, so {0x12, 0x34} with three bytes
		// prints "key 1234 value length 3".
		table.put(new byte[] { 0x12, 0x34 }, new byte[3]);
		table.put(new byte[] { 0x56 }, new byte[0]);
		table.close();
		final String s = run("-du", "--t=" + a, "--dumpLevel=1");
		Assert.assertTrue(s, s.contains("table " + a + ": entries 2, pages ")
			&& s.contains("  key 1234 value length 3") && s.contains("  key 56 value length 0"));
	}

	@Test
	public void testRewrite() throws Exception {
		final File dir = tmp.newFolder();
		final File a = new File(dir, "data/a");
		final HashTableImp table = ToolImp.open(a.getAbsolutePath());
		final Map<String, String> expected = new HashMap<String, String>();
		// Keys alternate between two prefixes, each value is i % 64 letters, and every i with i %
		// 3 == 0 is deleted again: 100 deletions, leaving 200 entries.
		for (int i = 0; i < 300; i++) {
			final String k = (i % 2 == 0 ? "key" : "shared prefix ") + i;
			final String v = new String(new char[i % 64]).replace('\0', 'v');
			table.put(k.getBytes(), v.getBytes());
			expected.put(k, v);
			if (i % 3 == 0) {
				table.del(k.getBytes());
				expected.remove(k);
			}
		}
		table.close();
		final String s = run("-rewrite", "--cfg=" + cfg(dir, "a"));
		Assert.assertTrue(s, s.contains("rewrite table " + a + ": 200 entries"));
		Assert.assertEquals(expected, read(a));
		// After the rewrite the data folder holds only a, so the temp copy was made elsewhere.
		Assert.assertArrayEquals(new String[] { "a" }, a.getParentFile().list());
	}

	/**
	 * Copies old table a into new table b with the values upper-cased.
	 */
	public static class Upper implements Translator {
		@Override
		public void translate(Map<String, TableReadonly<byte[], byte[]>> oldTables, Map<String, Table<byte[], byte[]>> newTables) {
			for (TableEntry<byte[], byte[]> e : oldTables.get("a")) {
				newTables.get("b").put(e.getKey(), new String(e.getValue()).toUpperCase().getBytes());
			}
		}
	}

	@Test
	public void testUpdate() throws Exception {
		final File o = tmp.newFolder();
		final File n = tmp.newFolder();
		fill(new File(o, "data/a"), "k1", "v1", "k2", "v2");
		final String co = cfg(o, "a");
		final String cn = cfg(n, "b");
		// Upper fills new table b from old table a.
		run("-update", "--cfgold=" + co, "--cfgnew=" + cn, "--translator=" + Upper.class.getName());
		final Map<String, String> expected = new HashMap<String, String>();
		expected.put("k1", "V1");
		expected.put("k2", "V2");
		Assert.assertEquals(expected, read(new File(n, "data/b")));
		// Without --translator, only the usage text is printed.
		Assert.assertTrue(run("-update", "--cfgold=" + co, "--cfgnew=" + cn).startsWith("usage: DBTool -update"));
	}

}

/*
 * JUnit tests for HashTableImp. They put, get, overwrite and delete byte-array keys, then reopen
 * the table with load to check that the data persisted, asserting testConsistency(false) along the
 * way. Each value encodes its own index in its length and first byte, so a read can be checked
 * without keeping the expected values. testDBTable and main load tables from fixed paths and names
 * and check them.
 */
package ket.kdb;

import java.nio.ByteBuffer;
import java.util.Random;

import ket.util.Stream;

import org.junit.Assert;
import org.junit.Test;

public class HashTableImpTest {
	
	/**
	 * Joins the first i%9 characters of orange11 with the digits of i. For example, i = 12 gives
	 * ora12, i = 9 gives 9, and i = 17 gives orange1117.
	 */
	private byte[] getKey(int i) {
		final String s = "orange11";
		final String keystr = new StringBuilder().append(s.substring(0, i%9)).append(i).toString();
		return keystr.getBytes();
	}
	
	private byte[] getKeyI(int i) {		
		return Stream.encodeIntegerLE(i);
	}
	
	@Test
	public void testPutAndGet() throws Exception {
		final String name = this.getClass().getSimpleName();
		HashTableImp table = new HashTableImp(null, name, true);
		table.load();
		Assert.assertTrue(table.testConsistency(false));
		final int n = 200;
		for(int i = 1; i < n; i++) {
			final byte[] key = getKey(i);
			// The length is i%512+1, from 1 to 512 bytes, and the first byte holds the length cast
			// to byte, so a length of 300 stores 44.
			final byte[] val = new byte[i%512+1]; val[0] = (byte)val.length;
			table.put(key, val);
			final byte[] valGet = table.get(key);
			Assert.assertArrayEquals(new StringBuilder().append("TestError: get != last put [").append(new String(key)).append("](").append(i).append(")").toString(), val, valGet);					
		}
		Assert.assertTrue(table.testConsistency(false));
		table.close();
		// A fresh instance loaded from storage must return the same lengths and first bytes.
		table = new HashTableImp(null, name, true);
		table.load();
		Assert.assertTrue(table.testConsistency(false));
		for(int i = 1; i < n; i++) {
			final byte[] key = getKey(i);
			final byte[] valGet = table.get(key);		
			Assert.assertEquals(valGet.length, i%512+1);
			Assert.assertEquals(valGet[0], (byte)valGet.length);

		}
		Assert.assertTrue(table.testConsistency(false));
		table.close();
	}
	
	private Random random = new Random();
	
	@Test
	public void testEmptyValue() {
		final String name = this.getClass().getSimpleName();
		final HashTableImp table = new HashTableImp(null, name, true);
		table.clear();
		Assert.assertTrue(table.testConsistency(false));
		
		final int n = 10000;
		// Keys are big-endian ints from 0 to 9999 (the ByteBuffer default order), and every value
		// is zero-length.
		for(int i = 0; i < n; i++) {
			final byte[] key = new byte[4];			
			final ByteBuffer bb = ByteBuffer.wrap(key);
			bb.putInt(i);
			final byte[] val = new byte[0];
			table.put(key, val);
		}
		Assert.assertTrue(table.testConsistency(false));
		table.close();
	}
	
	@Test
	public void testUpdate() {
		final String name = this.getClass().getSimpleName();
		HashTableImp table = new HashTableImp(null, name, true);
		table.load();
		table.clear();
		Assert.assertTrue(table.testConsistency(false));
		
		final int n = 1000;
		for(int i = 1; i < n; i++) {
			final byte[] key = getKey(i);
			// Each key first gets a value of about 400 KiB, then a value over 1 MB. For example, i
			// = 1 gives 409,611 bytes, then 1,111,225 bytes, so every overwrite grows the value.
			int len1 = i%2048+10+1024*400;
			byte[] val = new byte[len1]; val[0] = (byte)(i%11);
			table.put(key, val);				
			int len2 = (i*3)%2048+1111222;
			val = new byte[len2]; val[0] = (byte)val.length;
			System.out.println(new StringBuilder().append("put i=").append(i).
					append("keylen=").append(key.length).append(",oldlen=").append(len1).append(",newlen=").append(len2).toString());
			if(i == 7592) {
				Assert.assertTrue(table.testConsistency(false));
			}
			table.put(key, val);
			final byte[] valGet = table.get(key);
			Assert.assertArrayEquals(new StringBuilder().append("TestError: get != last put [").append(i).append("]").toString(), val, valGet);						
		}
		
		// Only keys 900 to 999 are rechecked, and each must hold its second, larger value.
		for(int i = 900; i < n; i++) {
			final byte[] key = getKey(i);
			int len2 = (i*3)%2048+1111222;
			byte[] val = new byte[len2]; val[0] = (byte)val.length;
			final byte[] valGet = table.get(key);
			Assert.assertArrayEquals(new StringBuilder().append("TestError: get != last put [").append(i).append("]").toString(), val, valGet);
		}
		Assert.assertTrue(table.testConsistency(false));
		table.close();
		
		table = new HashTableImp(null, name, true);
		table.load();
		for(int i = 900; i < n; i++) {
			final byte[] key = getKey(i);
			int len2 = (i*3)%2048+1111222;
			byte[] val = new byte[len2]; val[0] = (byte)val.length;
			final byte[] valGet = table.get(key);
			Assert.assertArrayEquals(new StringBuilder().append("TestError: get != last put [").append(i).append("]").toString(), val, valGet);
		}
		Assert.assertTrue(table.testConsistency(false));
		table.close();
	}
	
	@Test
	public void testDel() {
		final String name = this.getClass().getSimpleName();
		HashTableImp table = new HashTableImp(null, name, true);
		table.clear();
		
		final int n = 2000;
		for(int i = 1; i < n; i++) {
			final byte[] key = getKey(i);
			// Value lengths are i*3, up to 5,994 bytes, with the truncated length in the first
			// byte.
			final byte[] val = new byte[i*3]; val[0] = (byte)val.length;
			table.put(key, val);
			final byte[] valGet = table.get(key);
			Assert.assertArrayEquals(new StringBuilder().append("TestError: get != last put [").append(new String(key)).append("]").toString(), val, valGet);						
		}
		
		// Odd keys are deleted and must read as null afterwards, while even keys keep their
		// values, both before and after reload.
		for(int i = 1; i < n; i+=2) {
			final byte[] key = getKey(i);
			table.del(key);
			Assert.assertNull(table.get(key));
		}
		
		for(int i = 2; i < n; i+=2) {
			final byte[] key = getKey(i);
			final byte[] val = new byte[i*3]; val[0] = (byte)val.length;
			final byte[] valGet = table.get(key);
			Assert.assertArrayEquals(new StringBuilder().append("TestError: get != last put [").append(new String(key)).append("]").toString(), val, valGet);
		}
		Assert.assertTrue(table.testConsistency(false));
		table.close();
		
		table = new HashTableImp(null, name, true);
		table.load();
		for(int i = 1; i < n; i+=2) {			
			Assert.assertNull(table.get(getKey(i)));
		}
		for(int i = 2; i < n; i+=2) {
			final byte[] key = getKey(i);
			final byte[] val = new byte[i*3]; val[0] = (byte)val.length;
			final byte[] valGet = table.get(key);
			Assert.assertArrayEquals(new StringBuilder().append("TestError: get != last put [").append(new String(key)).append("]").toString(), val, valGet);
		}
		Assert.assertTrue(table.testConsistency(false));
		table.close();
	}
	
	@Test
	public void testDBTable() {
		final String name = "C:/i3k/NewEngine/projects/msg/develop/artres/datatools/db/kdbbackup_20140814230000/data/role";
		final HashTableImp table = new HashTableImp(null, name, true);
		table.load();
		Assert.assertTrue(table.testConsistency(false));
		
		// Reads one fixed four-byte key, then overwrites it with a 3414-byte value and then a
		// 3701-byte value before checking consistency.
		final byte[] key = new byte[4];
		key[0] = 62;
		key[1] = 53;
		key[2] = 0;
		key[3] = 0;
		final byte[] val = table.get(key);
		if(val != null)
			System.out.println("val size = "+val.length);
		
		table.put( key, new byte[3414] );
		table.put( key, new byte[3701] );
		Assert.assertTrue(table.testConsistency(false));
	}
	
	public void testPut() {
		final String name = this.getClass().getSimpleName();
		final HashTableImp table = new HashTableImp(null, name, true);
		table.load();
		Assert.assertTrue(table.testConsistency(false));
		
		byte[] key = new byte[10];
		int n = 1000;
		for(int i = 0; i < n; i++) {
			// Writes i big-endian into bytes 6 to 9 of the one reused key array, leaving the first
			// six bytes zero, and stores a random value of 1000 to 9999 bytes.
			final ByteBuffer bb = ByteBuffer.wrap(key, 6, 4);
			bb.putInt(i);
			table.put(key, new byte[1000 + random.nextInt(9000)]);
		}
		table.close();
	}
	
	/**
	 * Checks the world, msg and user tables and dumps each at level 1, then checks every listed
	 * table under databad0113.
	 */
	public static void main(String args[]) {			 
		
		String name = "world";
		HashTableImp table = new HashTableImp(null, name, true);
		table.load();
		Assert.assertTrue(table.testConsistency(false));
		table.dump("world", 1);
		table.close();
		
		String[] names = new String[] {"msg", "user"};				
		for(String tbname : names) {
			table = new HashTableImp(null, tbname, true);
			table.load();
			Assert.assertTrue(table.testConsistency(false));
			table.dump(tbname, 1);		
			table.close();
		}
		
		String[] tables = new String[] { "force", "friend", "mail", "maxids", "role", "rolename", "user", "world" };				
		for(String tbname : tables) {
			name = "databad0113/" + tbname;
			System.out.println("check table: "+name);
			table = new HashTableImp(null, name, true);
			table.load();
			Assert.assertTrue(table.testConsistency(false));
			table.close();
		}
						
	}
}

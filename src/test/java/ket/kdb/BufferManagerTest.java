/*
 * JUnit tests for BufferManager page allocation. Each test starts from a cleared three-page store,
 * allocates and frees page ranges, and checks the free-page count, the total page count and
 * testConsistency. The checks are repeated after closing and reloading from disk, and after the
 * free-page bitmap grows. A main method loads a named store and prints its consistency result.
 */
package ket.kdb;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class BufferManagerTest {
	
	private BufferManager bufferManager;
	
	@Before
	public void setUp() {
		final String name = this.getClass().getSimpleName();
		// Both name arguments are the test class's simple name, and clear resets the store to the
		// three-page baseline asserted next.
		bufferManager = new BufferManager(name, name, true); 
		bufferManager.clear();
		Assert.assertEquals(bufferManager.getMeta().pageCount, 3L);
	} 
	
	@After
	public void tearDown() {
		bufferManager.close();
	}
	
	@Test
	public void testGetPages() {
		Assert.assertTrue(bufferManager.testConsistency());
		final PageView pbs = bufferManager.allocPages(1, true);
		Assert.assertNotNull(pbs);
		final int freePageCount = bufferManager.getMeta().getFreePageCount();
		// Freeing the range must return exactly its size to the free count.
		bufferManager.freePages(pbs.range);		
		Assert.assertEquals(pbs.range.size() + freePageCount, bufferManager.getMeta().getFreePageCount());
		Assert.assertTrue(bufferManager.testConsistency());
	}
	
	@Test
	public void testFreePage() {		
		Assert.assertTrue(bufferManager.testConsistency());		
		final int n = bufferManager.getMeta().getMaxFreePageCount();
		// Allocating the maximum free count and then freeing it must leave at least n free pages,
		// still fewer than the total.
		PageView pbs = bufferManager.allocPages(n, false);
		Assert.assertEquals(pbs.range.size(), n);
		bufferManager.freePages(pbs.range);
		
		int freePageCount = bufferManager.getMeta().getFreePageCount();
		Assert.assertTrue(bufferManager.testConsistency());
		Assert.assertTrue(freePageCount >= n);	
		int pageCount = bufferManager.getMeta().pageCount;
		Assert.assertTrue(pageCount > freePageCount);
		
		// Each smaller request, from n - 1 down to 1, must be served from free pages alone: the
		// free count drops by i, pageCount stays the same, and freeing restores the count.
		for(int i = n - 1; i > 0; i--) {
			pbs = bufferManager.allocPages(i, false);
			Assert.assertEquals(i + bufferManager.getMeta().getFreePageCount(), freePageCount);
			Assert.assertEquals(pageCount, bufferManager.getMeta().pageCount);
			bufferManager.freePages(pbs.range);	
			Assert.assertEquals(bufferManager.getMeta().getFreePageCount(), freePageCount);
		}
		Assert.assertTrue(bufferManager.testConsistency());
	}
	
	@Test
	public void testReload() {
		final int n = 300;
		final PageView[] pvs = new PageView[n];
		for(int i = 1; i < n; i++) {
			// Odd i allocate with the flag true, even i with false.
			final boolean bFull = i%2 == 0 ? false : true;
			pvs[i] = bufferManager.allocPages(i, bFull);
		}
		// Frees every third allocation (i = 1, 4, 7, ...), leaving scattered free ranges that the
		// reload must reproduce.
		for(int i = 1; i < n; i+=3) {
			bufferManager.freePages(pvs[i].range);			
		}
		Assert.assertTrue(bufferManager.testConsistency());

		final int pageCount = bufferManager.getMeta().pageCount;
		final int freePageCount = bufferManager.getMeta().getFreePageCount();
		// Closing and then loading a new instance checks that both counts persist.
		bufferManager.close();

		final String name = this.getClass().getSimpleName();
		bufferManager = new BufferManager(name, name, true); 
		bufferManager.load();
		Assert.assertEquals(bufferManager.getMeta().pageCount, pageCount);
		Assert.assertEquals(bufferManager.getMeta().getFreePageCount(), freePageCount);
		Assert.assertTrue(bufferManager.testConsistency());
				
		bufferManager.clear();
		Assert.assertTrue(bufferManager.getMeta().pageCount == 3);
	}
	
	@Test
	public void testGrowBitmap() {
		// 65532 pages bring the file to 65535, so the bitmap needs a third page for its own pages.
		bufferManager.allocPages(65532, false);
		Assert.assertEquals(3, bufferManager.getMeta().freePageBitmapPageCount);
		Assert.assertTrue(bufferManager.testConsistency());
		bufferManager.clear();
	}
	
	/**
	 * Takes an optional store name (default role), loads it and prints whether it is consistent.
	 */
	public static void main(String args[]) {
		String name = "role";
		if(args.length > 0)
			name = args[0];
		final BufferManager bufferManager = new BufferManager(name, name, true); 
		bufferManager.load();
		boolean bOK = bufferManager.testConsistency();
		System.out.println("testConsistency: " + bOK);
	}

}

package ket.kdb;

/**
 * The file's page 0: its page count, where the free-page bitmap lies, and the head and length of
 * each free list (list L holds runs of 2^L pages).
 */
class Meta {
	public static final int LEVEL_COUNT = 8;

	public int pageCount;
	public int freePageBitmapPageIndex;
	public int freePageBitmapPageCount;
	public int[] freePagesListHeadPageIndex = new int[LEVEL_COUNT];
	public int[] freePagesCount = new int[LEVEL_COUNT];

	public void load(PageView pv) {
		pageCount = pv.getInt(0);
		freePageBitmapPageIndex = pv.getInt(4);
		freePageBitmapPageCount = pv.getInt(8);
		for (int i = 0; i < LEVEL_COUNT; ++i) {
			freePagesListHeadPageIndex[i] = pv.getInt(12 + i * 4);
			freePagesCount[i] = pv.getInt(12 + (LEVEL_COUNT + i) * 4);
		}
	}

	public void save(PageView pv) {
		pv.setInt(0, pageCount);
		pv.setInt(4, freePageBitmapPageIndex);
		pv.setInt(8, freePageBitmapPageCount);
		for (int i = 0; i < LEVEL_COUNT; ++i) {
			pv.setInt(12 + i * 4, freePagesListHeadPageIndex[i]);
			pv.setInt(12 + (LEVEL_COUNT + i) * 4, freePagesCount[i]);
		}
	}

	public int getFreePageCount() {
		int sum = 0;
		for (int i = 0; i < LEVEL_COUNT; ++i) {
			sum += freePagesCount[i] << i;
		}
		return sum;
	}

	/**
	 * The run size of the top free list.
	 */
	public int getMaxFreePageCount() {
		return 1 << (LEVEL_COUNT - 1);
	}
}

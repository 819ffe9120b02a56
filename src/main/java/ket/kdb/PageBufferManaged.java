package ket.kdb;

import java.util.Arrays;

/**
 * A page buffer of a BufferManager: it keeps when each page was last used, which orders eviction,
 * and its CloneOnWrite for checkpoints.
 */
class PageBufferManaged extends PageBuffer {
	private final long[] accessTimes;

	public PageBufferManaged(Range range) {
		super(range, new CloneOnWrite());
		accessTimes = new long[range.size()];
		Arrays.fill(accessTimes, System.currentTimeMillis());
	}

	public CloneOnWrite getCOW() {
		return cow;
	}

	public void touch(int pageIndex) {
		accessTimes[pageIndex - range.from] = System.currentTimeMillis();
	}

	public long getAccessTime(int pageIndex) {
		return accessTimes[pageIndex - range.from];
	}

	/**
	 * Clears the dirty flags and keeps the data.
	 */
	public PageView clear() {
		clearAllDirty();
		return this;
	}
}

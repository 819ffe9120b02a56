/*
 * Tracks how many readers still share one page buffer. While any remain, a write to that same
 * buffer swaps the kept reference for what clonePageBuffer returns, and the last readerRelease
 * drops it.
 */
package ket.kdb;

/**
 * use to help PageBuffer being shared in read/write transactions 
 */
final class CloneOnWrite {	
	public void reset(final PageBuffer ref, final int count) {	
		this.readerCount = count;
		this.ref = count > 0 ? ref : null;
	}
	
	public synchronized void readerRelease() {
		if(readerCount > 0) {
			readerCount--;
			if(readerCount == 0)
				this.ref = null;
		}
	}
	
	public synchronized void write(final PageBuffer pb) {
		if(readerCount > 0) {
			// Only the shared buffer triggers the swap; writes to any other buffer leave the
			// reference unchanged.
			if(pb == ref)
				ref = ref.clonePageBuffer();
		}
	}
	
	public synchronized void save(final DBFile dbFile, final long offset, final Range range) {		
		ref.save(dbFile, offset, range);		
	}
	
	public Range getRange() {		
		return ref.range();
	}
	
	private int readerCount = 0;	
	private PageBuffer ref = null;	
}

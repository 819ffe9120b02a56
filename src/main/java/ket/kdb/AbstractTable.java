/*
 * Base class for byte-array tables. It owns a BufferManager built from the table name and file
 * name, and passes load, clear and close on to it. After load and clear it calls the subclass's
 * loadTable, so the table is rebuilt from the buffer's new contents. It also holds a read-write
 * lock, the key and value classes, cache limits, and a sequence number that sets the order of
 * tables.
 */
package ket.kdb;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * this class collects some functions on all type of tables.
 */
abstract class AbstractTable implements Table<byte[], byte[]>, TableReadonly<byte[], byte[]>, Comparable<AbstractTable>, Iterable<TableEntry<byte[], byte[]>> {
	private int seq;
	private String name;
	protected int cacheLow;
	protected int cacheHigh;
	private Class<?> classKey;
	private Class<?> classValue;
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	final String fileName;
    final BufferManager bufferManager; 
    
	protected AbstractTable(String name, String fileName, boolean bStandAlone) {
		// A null name falls back to the file name.
		this.name = name == null ? fileName : name;
		this.fileName = fileName;
		bufferManager = new BufferManager(name, fileName, bStandAlone);
	}
    
    public ReadWriteLock getLock() {
    	return lock;
    }

    public void load() {
    	bufferManager.load();
    	// loadTable runs only after the buffer manager has loaded, so the subclass builds its
    	// state from loaded data.
    	loadTable();
    }
    
    public abstract void loadTable();
    
    public void clear() {
    	bufferManager.clear();
    	// Rebuilds table state from the buffer that was just cleared.
    	loadTable();
    }

    public void close() {
    	bufferManager.close();
    }
    
    public final String getName() { return name; }
    public final void setCacheLow(int cacheLow) { this.cacheLow = cacheLow; }
    public final int getCacheLow() { return cacheLow; }
    public final void setCacheHigh(int cacheHigh) { this.cacheHigh = cacheHigh;  }
    public final int getCacheHigh() { return cacheHigh; }
    // cacheHigh is given in megabytes
    public boolean isCacheOverflow() {
    	// The check is strictly greater: with cacheHigh 2, a cache of exactly 2097152 bytes is not
    	// an overflow.
    	if (bufferManager.getCacheSize() > (1048576 * cacheHigh))
    		return true;
    	return false;
    }
    public Class<?> getClassKey() { return classKey; }
    public void setClassKey(Class<?> classKey) { this.classKey = classKey; }
    public Class<?> getClassValue() { return classValue; }
    public void setClassValue(Class<?> classValue) { this.classValue = classValue; }
    public final BufferManager getBufferManager() { return bufferManager; }

    public final void setSeq(int seq) { this.seq = seq; }
    public final int getSeq() { return seq; }
    /**
     * Orders tables by ascending seq using subtraction, so equal seq values compare as 0.
     */
    @Override
    public final int compareTo(AbstractTable o) { return this.seq - o.seq; }
}

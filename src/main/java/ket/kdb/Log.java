/*
 * Implements a redo log for checkpoints: dirty table pages are written with a header into a log
 * file, the log is marked valid, then the pages are written to their tables and the log is
 * cleared. The first int of the log file is its signature. It holds the header page count when the
 * log is valid and 0 otherwise, so a crash before the marking leaves nothing to replay, and a
 * crash after it leaves a full copy. recover replays slave logs (in slave mode) and then the main
 * log into the tables named in the shared table map, and only then loads every table.
 */
package ket.kdb;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class Log
{
	/**
	 * Figures returned by checkPoint: saveTime is the milliseconds spent writing and marking the
	 * log, dirtyDataSize the dirty pages times Page.SIZE in bytes.
	 */
	public static class LogRecord
	{
		int saveTime;
		int dirtyDataSize;
	}
	
	/**
	 * Wraps one log file; enable, disable and disableAndGet rewrite only the 4-byte signature at
	 * offset 0 and sync, so the marking reaches disk before the caller goes on.
	 */
	public static class LogFile
	{
		String fileName;
		DBFile dbFile;
		
		LogFile(String fileName)
		{
			this.fileName = fileName;
			dbFile = DBFile.newInstance(new File(fileName));
		}
		
		void enable(int signature)
		{
			ByteBuffer bb = ByteBuffer.wrap(new byte[4]);
			bb.putInt(signature);
			bb.rewind();
			dbFile.write(0L, bb);
			dbFile.sync();
		}
		
		void disable()
		{
			ByteBuffer bb = ByteBuffer.wrap(new byte[4]);
			bb.putInt(0);
			bb.rewind();
			dbFile.write(0L, bb);
			dbFile.sync();
		}
		
		/**
		 * Returns the signature as it was before zeroing it, or 0 without writing anything when
		 * the first 4 bytes cannot be read.
		 */
		int disableAndGet()
		{
			ByteBuffer bbsig = ByteBuffer.wrap(new byte[4]);
			if (!dbFile.read(0L, bbsig))
				return 0;
			int sig = bbsig.getInt();
			
			ByteBuffer bbw = ByteBuffer.wrap(new byte[4]);
			bbw.putInt(0);
			bbw.rewind();
			dbFile.write(0L, bbw);
			dbFile.sync();
			
			return sig;
		}
		
		void writeAndSync(CheckPointData cpd)
		{
			cpd.writeLog(dbFile);
			dbFile.sync();
		}
		
		boolean read(CheckPointData cpd)
		{
			return cpd.readLog(dbFile);
		}
		
		void clear()
		{
			dbFile.clear();
		}
		
		void close()
		{
			dbFile.close();
		}
	}
	
	
	private DBImp dbImp;
	
	/**
	 * Its signature is zeroed before each checkpoint write and set again only after the whole log
	 * has been synced.
	 */
	private LogFile logFileMain;

	// read only!
	private final Map<String, AbstractTable> tableMap;
	
	public Log(DBImp dbImp, String fileName, Map<String, AbstractTable> tableMap)
	{
		this.dbImp = dbImp;

		this.logFileMain = new LogFile(fileName);

		this.tableMap = tableMap;
	}
	

	
	/**
	 * One run of dirty pages: pvTable holds the pages and their table page range, and pageOffset
	 * is the page index in the log file where their copy starts.
	 */
	private static class LogData
	{
		public PageView pvTable;
		public int pageOffset;
		
		public LogData() {}
		
		public LogData(PageView pvDirty)
		{
			this.pvTable = pvDirty;
			this.pageOffset = 0;
		}
	}
	
	/**
	 * Per-table part of the log header. The name is stored as a 4-byte length plus a fixed 60-byte
	 * field, so a UTF-8 name longer than 60 bytes is rejected with an Error.
	 */
	private static class TableData
	{
		public static final int MAX_NAME_BYTES = 60;
		private static final String NAME_CHARSET = "utf-8";
		
		public String name;
		public byte[] bytesName;
		public List<LogData> logs;
		public int dirtyPageCount;

		public TableData() {}
		
		public TableData(String name, List<PageViewWithReader> pvsDirty)
		{
			this.name = name;
			
			try
			{
				this.bytesName = name.getBytes(NAME_CHARSET);
				if (bytesName.length > MAX_NAME_BYTES)
					throw new Error("DBErr: table name " + name + " is invalid ");
			}
			catch (UnsupportedEncodingException ex)
			{
				throw new Error("DBErr: table name " + name + " is invalid ", ex);
			}
			
			logs = new ArrayList<>();
			for (PageView pvDirty : pvsDirty)
			{
				logs.add(new LogData(pvDirty));
				
				this.dirtyPageCount += pvDirty.range.size();
			}
		}
		
		public void saveName(ByteBuffer bb)
		{
			bb.putInt(bytesName.length);
			// Arrays.copyOf pads with zero bytes up to 60, so every name field has the same width;
			// a 5-byte name writes 5, then its 5 bytes and 55 zeros.
			bb.put(Arrays.copyOf(bytesName, MAX_NAME_BYTES));
		}
		
		public void loadName(ByteBuffer bb)
		{
			int bytesNameLen = bb.getInt();

			byte[] bytes = new byte[MAX_NAME_BYTES];
			bb.get(bytes);
			
			// Drops the padding by keeping only the stored length.
			this.bytesName = Arrays.copyOfRange(bytes, 0, bytesNameLen);
			
			try
			{
				this.name = new String(this.bytesName, NAME_CHARSET);
			}
			catch (UnsupportedEncodingException ex)
			{
				throw new Error("DBErr: table name " + name + " is invalid ", ex);
			}
		}
	}

	private static class CheckPointData
	{
		public int headerPageCount;
		public List<TableData> tables;
		
		public int dirtyPageCount;

		/**
		 * Header layout is the page count int, the table count int, each table name, then per
		 * table a log count and three ints per log. For one table with 2 logs that is 8 + 64 + 4 +
		 * 24 = 100 bytes, so Page.getCount gives 1 header page.
		 */
		public void construct(Map<AbstractTable, List<PageViewWithReader>> pvsDirtyMap)
		{
			this.tables = new ArrayList<>();

			int headerSize = 4 + 4; 	// headerPageCount + tables.size
			
			for (Map.Entry<AbstractTable, List<PageViewWithReader>> e : pvsDirtyMap.entrySet())
			{
				TableData tableData = new TableData(e.getKey().getName(), e.getValue());
				
				headerSize += 4 + TableData.MAX_NAME_BYTES; // name length + name bytes
				headerSize += 4; 		// logs.size
				headerSize += 12 * tableData.logs.size(); // for each log
				
				tables.add(tableData);
				
				this.dirtyPageCount += tableData.dirtyPageCount;
			}

			this.headerPageCount = Page.getCount(headerSize);
			
			// Page copies follow the header pages back to back in map order; with 1 header page
			// and logs of 3 and 2 pages, the offsets are 1 and 4.
			int pageIndexStart = this.headerPageCount;
			for (TableData tableData : tables)
			{
				for (LogData logData : tableData.logs)
				{
					logData.pageOffset = pageIndexStart;
					pageIndexStart += logData.pvTable.range.size();
				}
			}
		}

		/**
		 * Returns false when the signature cannot be read or is 0, meaning there is no marked log;
		 * otherwise the signature is taken as the header page count.
		 */
		public boolean readLog(DBFile dbFile)
		{
			ByteBuffer bbsig = ByteBuffer.wrap(new byte[4]);
			if (!dbFile.read(0L, bbsig))
				return false;
			this.headerPageCount = bbsig.getInt();
			if (this.headerPageCount == 0)
				return false;
			
			ByteBuffer bbHeader = ByteBuffer.allocate(this.headerPageCount * Page.SIZE);
			dbFile.read(0L, bbHeader.array(), bbHeader.arrayOffset(), bbHeader.capacity());
			
			// writeLog stored 0 here and enable later overwrote it with the header page count, so
			// this reads the same count again.
			this.headerPageCount = bbHeader.getInt();
			
			int tableCount = bbHeader.getInt();
			
			this.tables = new ArrayList<>();
			for (int i = 0; i < tableCount; i++)
			{
				TableData tableData = new TableData();
				tableData.loadName(bbHeader);
				
				this.tables.add(tableData);
			}
			
			// Log counts come after all the names, in the order writeLog uses; both loops must
			// stay in step with it.
			for (TableData tableData : tables)
			{
				int logCount = bbHeader.getInt();
				tableData.logs = new ArrayList<>();
				
				for (int i = 0; i < logCount; i++)
				{
					LogData logData = new LogData();
					
					int pvLogFrom = bbHeader.getInt();
					int pvTableFrom = bbHeader.getInt();
					int pvLogSize = bbHeader.getInt();
					
					// Rebuilds each run as a PageBuffer over its original table pages; its bytes
					// are loaded below from the log offset.
					Range tableRange = new Range(pvTableFrom, pvTableFrom + pvLogSize);
					
					logData.pageOffset = pvLogFrom;
					logData.pvTable = new PageBuffer(tableRange);
					
					tableData.logs.add(logData);
				}
			}
			
			// load paged buffer datas
			for (TableData tableData : tables)
			{
				for (LogData logData : tableData.logs)
				{
					// The long cast keeps a large page offset from overflowing int when turned
					// into bytes.
					logData.pvTable.load(dbFile, logData.pageOffset * (long) Page.SIZE);
				}
			}
			
			return true;
		}
		
		public void writeLog(DBFile dbFile)
		{
			ByteBuffer bbHeader = ByteBuffer.allocate(this.headerPageCount * Page.SIZE);
			
			bbHeader.putInt(0); // headerPageCount ( fill last )
			
			bbHeader.putInt(this.tables.size());
			
			for (TableData tableData : tables)
			{
				tableData.saveName(bbHeader);
			}
			
			for (TableData tableData : tables)
			{
				bbHeader.putInt(tableData.logs.size());
				for (LogData logData : tableData.logs)
				{
					bbHeader.putInt(logData.pageOffset);
					bbHeader.putInt(logData.pvTable.range().from);
					bbHeader.putInt(logData.pvTable.range().size());
				}
			}
			
			// The header is written first, sized to whole pages; the page copies then go to the
			// offsets set by construct.
			dbFile.write(0L, bbHeader.array(), bbHeader.arrayOffset(), bbHeader.capacity());
			
			for (TableData tableData : tables)
			{
				for (LogData logData : tableData.logs)
				{
					logData.pvTable.save(dbFile, logData.pageOffset * (long) Page.SIZE);
				}
			}
		}
	}
	
	/**
	 * Runs one checkpoint for pvsDirtyMap and empties that map once its pages are saved; pvCount
	 * is not read here. If logFileTmpName is given, the synced log is copied there while the main
	 * signature is still 0, and the copy gets its own signature so it is a complete, valid log by
	 * itself.
	 */
	public LogRecord checkPoint(Map<AbstractTable, List<PageViewWithReader>> pvsDirtyMap, int pvCount, String logFileTmpName)
	{
		LogRecord lr = new LogRecord();
		
		CheckPointData cpd = new CheckPointData();
		cpd.construct(pvsDirtyMap);
		
		lr.dirtyDataSize = cpd.dirtyPageCount * Page.SIZE;
		
		long now = System.currentTimeMillis();
		
		// save all datas(and sync) to log file
		// disable signature
		logFileMain.disable();
		// save source datas to log file 
		logFileMain.writeAndSync(cpd);

		// signature tmpFile
		if (logFileTmpName != null)
		{
			try
			{
				// Files.copy with no options throws if the target already exists; any IOException
				// is only printed and the checkpoint goes on.
				Files.copy(Paths.get(logFileMain.fileName), Paths.get(logFileTmpName));
				
				LogFile logFileTmp = new LogFile(logFileTmpName);
				logFileTmp.enable(cpd.headerPageCount);
				logFileTmp.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// signature mainFile
			logFileMain.enable(cpd.headerPageCount);
		}
		else
		{
			// signature mainFile
			logFileMain.enable(cpd.headerPageCount);
		}
		
		// Measured from before disable to after enable, so it covers the log write and marking but
		// not the table writes that follow.
		lr.saveTime = (int)(System.currentTimeMillis() - now);		
		
		// save changed data to disk
		for (Map.Entry<AbstractTable, List<PageViewWithReader>> e : pvsDirtyMap.entrySet())
			e.getKey().getBufferManager().saveDirtyPagesWithReader(e.getValue());
		
		// The map is emptied and the log cleared only after all table writes, so a crash before
		// this point leaves the marked log for recover to replay.
		pvsDirtyMap.clear();
		
		// clear flag in header
		logFileMain.clear();
		
		return lr;
	}
	
	/**
	 * Slave logs are replayed in the order listSlaveLogFilesAndSort returns, and each file is
	 * deleted afterwards whether or not it held a valid log; then the main log is replayed. Tables
	 * missing from tableMap are warned about and skipped, and tables are loaded last so they read
	 * the replayed pages.
	 */
	public void recover()
	{
		// if have log, then redo
		
		if (dbImp.isSlaveMode())
		{
			List<Path> lst = dbImp.listSlaveLogFilesAndSort();
			for (Path pd : lst)
			{
				LogFile logFileTmp = new LogFile(pd.toString());
				
				CheckPointData cpd = new CheckPointData();
				if (logFileTmp.read(cpd))
				{
					System.out.println("start recovering slave log: " + pd.toString());
					
					for (TableData tableData : cpd.tables)
					{
						List<PageView> pvsDirty = new ArrayList<>();
						for (LogData logData : tableData.logs)
							pvsDirty.add(logData.pvTable);
						
						AbstractTable table = this.tableMap.get(tableData.name);
						if (table == null)
						{
							System.err.println("DBWarning: table " + tableData.name + " is missing on db slave recover");
							continue;
						}
						table.getBufferManager().saveDirtyPages(pvsDirty);
					}
					
					logFileTmp.clear();
					
					System.out.println("start recovering slave log: " + pd.toString() + " ok");
				}
				logFileTmp.close();
				
				try
				{
					Files.delete(pd);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		CheckPointData cpd = new CheckPointData();
		if (logFileMain.read(cpd))
		{
			System.out.println("start recovering mainlog");
			
			for (TableData tableData : cpd.tables)
			{
				List<PageView> pvsDirty = new ArrayList<>();
				for (LogData logData : tableData.logs)
					pvsDirty.add(logData.pvTable);
				
				AbstractTable table = this.tableMap.get(tableData.name);
				if (table == null)
				{
					System.err.println("DBWarning: table " + tableData.name + " is missing on db recover");
					continue;
				}
				table.getBufferManager().saveDirtyPages(pvsDirty);
			}
			
			// clear flag in header
			logFileMain.clear();
			
			System.out.println("recover mainlog ok");
		}

		for (AbstractTable table : tableMap.values())
			table.load();
	}
	
	/**
	 * Clears the main log file, then every table in the map.
	 */
	public void clear()
	{
		logFileMain.clear();
		
		for (AbstractTable table : tableMap.values())
			table.clear();
	}
	
	public void close()
	{
		logFileMain.close();
		
		for (AbstractTable table : tableMap.values())
			table.close();
	}
}

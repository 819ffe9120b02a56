/*
 * Implements the database engine behind DB. open takes a file lock on the database directory,
 * loads the configuration, builds one hash table per configured table, replays the log, and then
 * schedules checkpoint, backup and (on a master) slave-sync tasks on one scheduled thread pool.
 * execute queues each Transaction on that same pool as a TransactionTask, which begins it, runs
 * it, then commits or rolls it back and reports the result through onCallback. checkPoint, backup
 * and slaveSync are synchronized on the instance, so they never overlap, and DBStat publishes
 * counters and timings over JMX.
 */
package ket.kdb;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.ObjectName;

import ket.util.ExecutorTool;
import ket.util.FileSys;

import org.apache.log4j.Logger;

/**
 * DB的主要实现类
 * 
 */
class DBImp implements DB{
	
	/**
	 * JMX view of the engine: counts are atomics, and each timing keeps a maximum, a running total
	 * and a count, so an average is total/count truncated; e.g. times 10 and 15 give (25/2f)=12.5,
	 * reported as 12.
	 */
	public class DBStat implements DBStatMBean{
		@Override
		public int getCacheOverflowTimes(){
			return cacheOverflowTimes;
		}
		public void incCacheOverflowTimes(){
			++cacheOverflowTimes;
		}
		@Override
		public int getTransExecutedCount(){
			return nTransExecuted.get();
		}
		@Override
		public int getTransRejectedCount(){
			return nTransRejected.get();
		}
		@Override
		public int getTransQueueCount(){
			// Read from the shared Statistics, so it is the number of transactions submitted but
			// not yet started.
			return stat.getTaskCountQueued();
		}
		public void incTransExecutedCount(){
			nTransExecuted.incrementAndGet();
		}
		public void incTransRejectedCount(){
			nTransRejected.incrementAndGet();
		}
		/**
		 * Synchronized so count, total and maximum move together when several pool threads finish
		 * transactions at once.
		 */
		public synchronized void logTransTime( int transTime ){
			++allTransCount;
			allTransTime += transTime;
			if( transTime > maxTransTime )
				maxTransTime = transTime;
		}
		@Override
		public int getMaxTransTime(){
			return maxTransTime;
		}
		@Override
		public int getAvgTransTime(){
			// With no samples it returns 0 instead of dividing by zero; the other averages do the
			// same.
			if( allTransCount <= 0 )
				return 0;
			return (int)( allTransTime / (float)allTransCount );
		}
		/**
		 * Its only caller is backup, which already holds the DBImp monitor.
		 */
		public void logBackupTime( int backupTime ){
			++allBackupCount;
			allBackupTime += backupTime;
			if( backupTime > maxBackupTime )
				maxBackupTime = backupTime;
		}
		@Override
		public int getMaxBackupTime(){
			return maxBackupTime;
		}
		@Override
		public int getAvgBackupTime(){
			if( allBackupCount <= 0 )
				return 0;
			return (int)( allBackupTime / (float)allBackupCount );
		}
		/**
		 * Its only caller is checkPoint, which is synchronized on DBImp.
		 */
		public void logCheckpointTime( int checkpointTime ){
			++allCheckpointCount;
			allCheckpointTime += checkpointTime;
			if( checkpointTime > maxCheckpointTime )
				maxCheckpointTime = checkpointTime;
		}
		@Override
		public int getMaxCheckpointTime(){
			return maxCheckpointTime;
		}
		@Override
		public int getAvgCheckpointTime(){
			if( allCheckpointCount <= 0 )
				return 0;
			return (int)( allCheckpointTime / (float)allCheckpointCount );
		}
		/**
		 * saveLogSize is the dirtyDataSize of the log record that a checkpoint wrote.
		 */
		public void logSavelogTime( int saveLogTime, int saveLogSize ){
			++allSavelogCount;
			allSavelogTime += saveLogTime;
			if( saveLogTime > maxSavelogTime )
				maxSavelogTime = saveLogTime;
			
			allSavelogSize += saveLogSize;
			if( saveLogSize > maxSavelogSize )
				maxSavelogSize = saveLogSize;
		}
		@Override
		public int getMaxSavelogSize(){
			return maxSavelogSize;
		}
		@Override
		public int getAvgSavelogSize(){
			if( allSavelogCount <= 0 )
				return 0;
			return (int)( allSavelogSize / (float)allSavelogCount );
		}
		@Override
		public int getMaxSavelogTime(){
			return maxSavelogTime;
		}
		@Override
		public int getAvgSavelogTime(){
			if( allSavelogCount <= 0 )
				return 0;
			return (int)( allSavelogTime / (float)allSavelogCount );
		}

		private AtomicInteger nTransExecuted 	= new AtomicInteger();	
		private AtomicInteger nTransRejected 	= new AtomicInteger();
		private volatile int maxTransTime 		= 0;
		private volatile long allTransTime 		= 0;
		private volatile long allTransCount 	= 0; 
		private volatile int maxBackupTime		= 0;
		private volatile long allBackupTime 	= 0;
		private volatile int allBackupCount 	= 0; 
		private volatile int maxCheckpointTime	= 0;
		private volatile long allCheckpointTime = 0;
		private volatile int allCheckpointCount = 0; 
		private volatile int maxSavelogTime		= 0;
		private volatile long allSavelogTime 	= 0;
		private volatile int maxSavelogSize		= 0;
		private volatile long allSavelogSize 	= 0;
		private volatile int allSavelogCount 	= 0;
		private volatile int cacheOverflowTimes = 0;
	}
	
	/**
	 * Backpressure counter for execute: it is raised before a transaction is submitted and lowered
	 * when the task starts or the submit fails.
	 */
	private static final class Statistics{
		
		public void decTaskCountQueued(){
			taskCountQueued.decrementAndGet();
		}
		public void incTaskCountQueued(){
			taskCountQueued.incrementAndGet();
		}
		public int getTaskCountQueued(){
			return taskCountQueued.intValue();
		}
		public int getTaskCountRejected(){
			return taskCountRejected.intValue();
		}
		/**
		 * Resets only the rejected count and leaves the queued count untouched, since that count
		 * tracks live tasks.
		 */
		public void clear(){
			taskCountRejected.set(0);
		}
		
		private AtomicInteger taskCountQueued 	= new AtomicInteger();
		private AtomicInteger taskCountRejected 	= new AtomicInteger();
	}
	
	/**
	 * Runs every intervalMin seconds but checkpoints only once intervalMax seconds have passed
	 * since the last success, or earlier if any table's cache has overflowed; e.g. min 10 and max
	 * 60 checks every 10 s and writes about every 60 s. Any throwable is logged and ends the
	 * process with status 0.
	 */
	private class CheckPointTask implements Runnable{	
		
		public void run(){
			long now = System.currentTimeMillis();
			if( now >= lastCheck + config.getCheckPointConfig().intervalMax * 1000L || isCacheOverflow() ){
				try{
					checkPoint();
					// Moved forward only after a successful checkpoint.
					lastCheck = now;
				}catch(Throwable e){
					logger.error( "db checkpoint exception["+e.getMessage()+"], throwed by db thread, abort", e );
					System.exit( 0 );
				}
			}
		}
		public ScheduledFuture<?> future;
		/**
		 * Starts at construction, so the first timed checkpoint waits a full intervalMax after the
		 * DB object is created.
		 */
		private long lastCheck = System.currentTimeMillis();	
	}
	
	/**
	 * Catches every throwable so that a failed backup does not stop later runs, because
	 * scheduleAtFixedRate suppresses all following runs once a run throws.
	 */
	private class BackupTask implements Runnable{	
		
		public void run(){
			try{
				backup();
			}catch(Throwable e){
				logger.warn( "db backup exception["+e.getMessage()+"], throwed by db thread", e );
			}
		}
		public ScheduledFuture<?> future;
	}
	
	/**
	 * Catches every throwable for the same reason as BackupTask, so that one failed sync does not
	 * end the schedule.
	 */
	private class SlaveSyncTask implements Runnable{	
		
		public void run(){
			try{
				slaveSync();
			}catch(Throwable e){
				logger.warn( "db slave sync exception["+e.getMessage()+"], throwed by db thread", e );
				e.printStackTrace();
			}
		}
		public ScheduledFuture<?> future;
	}
	
	/**
	 * Runs one user Transaction on a pool thread and always ends in onCallback, unless the process
	 * exits first.
	 */
	private class TransactionTask implements Runnable{		
		
		public TransactionTask( final Transaction transaction )
		{
			this.transaction = transaction;
		}
		
		public void run(){
			try{
				// Lowered as soon as the task starts, so execute's limit counts only tasks still
				// waiting.
				stat.decTaskCountQueued();
				
				long now = System.currentTimeMillis();
				
				Transaction.ErrorCode	errcode;
				TransImp trans = new TransImp();
				errcode = trans.begin( transaction, DBImp.this );
				// If begin fails, the transaction body never runs and no time is recorded; the
				// caller gets the begin error code.
				if( errcode != Transaction.ErrorCode.eOK ){
					transaction.onCallback( errcode );
					return;
				}
				
				try{
					// A false return counts as eUserCancel and leads to a rollback below.
					errcode = transaction.doTransaction() ? Transaction.ErrorCode.eOK : Transaction.ErrorCode.eUserCancel;
				}catch( RuntimeException ex ){
					// A RuntimeException is rolled back here and rethrown to the outer catch,
					// which ends the process; any other throwable is treated as a user cancel.
					trans.rollback();
					throw ex;
				}catch( Throwable e ){
					errcode = Transaction.ErrorCode.eUserCancel;
					logger.warn("db transaction exception["+e.getMessage()+"], throwed by db thread", e);
				}
				
				if( errcode == Transaction.ErrorCode.eOK )
					trans.commit();
				else
					trans.rollback();
				
				// The time covers begin through commit or rollback, not the callback.
				jmxStat.logTransTime( (int)(System.currentTimeMillis() - now) );
				
				transaction.onCallback( errcode );
			}catch(Throwable e){
				logger.error( "db transaction exception["+e.getMessage()+"], throwed by db thread, abort", e );
				System.exit( 0 );
			}
		}

		private Transaction	transaction;
	}
	
	/**
	 * Stops at the first overflowing table, so each call that finds an overflow adds exactly one
	 * to cacheOverflowTimes.
	 */
	private boolean isCacheOverflow(){
		for( AbstractTable table : tables )
			if( table.isCacheOverflow() ){
				jmxStat.incCacheOverflowTimes();
				return true;
			}
		return false;
	}
	
	public void open(final Path pathCfgFile, final Path pathDBDir)
	{	
		
        try {
            // Registration errors are only printed and open goes on; registering the same name
            // twice in one JVM is one such error.
            ManagementFactory.getPlatformMBeanServer().registerMBean( jmxStat, new ObjectName("ket.kdb:type=DBStat") ); 
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		
		// Path.startsWith compares whole name elements, so only a directory named exactly
		// "dbslave" selects slave mode, and "dbslave1" does not.
		bSlaveMode = pathDBDir.getFileName().startsWith( "dbslave" );
		// A missing slave directory can be restored only from a dbslave1 left by a full sync.
		// Otherwise open fails. It runs before the lock, whose file is in that directory.
		if( bSlaveMode && !pathDBDir.toFile().exists() )
			if( !slaveClean( pathDBDir ) )
				throw new Error( "DB recover slave failed" );
		
		try{
			// The lock stays held until close closes the channel. If another process holds it,
			// tryLock returns null; that Error is not an Exception, so it passes the catch below
			// unwrapped.
			fcDBLock = FileChannel.open( pathDBDir.resolve( "db.lock" ), StandardOpenOption.CREATE, StandardOpenOption.WRITE );
			if( fcDBLock.tryLock() == null ){
				fcDBLock.close();
				throw new Error( "DBLock get failed" );
			}
		}catch( Exception ex ){
			throw new Error( "DBLock error", ex );
		}
		
		config = new Config();
		config.load( pathDBDir, pathCfgFile );
		config.dump( logger );
		
		// seq is both the index in tables and the sequence number given to the table, so tables
		// keeps config order.
		int seq = 0;
		tables = new AbstractTable[ config.getTablesConfig().size() ];
		for( Config.TableConfig tablecfg : config.getTablesConfig() ){
			AbstractTable table = new HashTableImp( tablecfg.name, config.getDataDirectory() + File.separator + tablecfg.name, false );
			table.setSeq( seq );
			table.setCacheLow( tablecfg.cacheLow );
			table.setCacheHigh( tablecfg.cacheHigh );
			table.setClassKey( tablecfg.classKey );
			table.setClassValue( tablecfg.classValue );
			tables[ seq ] = table;
			tableMap.put( tablecfg.name, table );
			++seq;
		}
		
		// Recovery needs tableMap already filled, and it runs before the executor exists, so no
		// transaction or checkpoint can run during it.
		log = new Log( this, config.getLogDirectory() + File.separator + config.getLogFileName(), tableMap );
		log.recover();
		
		executor = ExecutorTool.newScheduledThreadPool( config.getThreadPoolConfig().corePoolSize, "DBThread" );
		// An intervalMin of zero or less disables both the periodic checkpoint and the final one
		// in close.
		if( config.getCheckPointConfig().intervalMin > 0 ){
			cpt.future = executor.scheduleWithFixedDelay( cpt, config.getCheckPointConfig().intervalMin, config.getCheckPointConfig().intervalMin, TimeUnit.SECONDS );	
		}
		
		// Aligns backups to multiples of interval in epoch seconds; e.g. interval 3600 with
		// now%3600 = 600 gives a delay of 3000, and an exact multiple runs at once.
		long interval = config.getBackupConfig().interval;
		if( interval > 0 ){
			long now = new Date().getTime() / 1000 ;
			long delay = now % interval;
			if( delay != 0 )
				delay = interval - delay; 
			bkt.future = executor.scheduleAtFixedRate( bkt, delay, interval, TimeUnit.SECONDS );
		}
		
		// When slave sync is off, a master deletes leftover slave log files and returns before
		// scheduling any sync.
		if( !bSlaveMode ){
			long syncInterval = config.getSlaveSyncConfig().interval;
			if( syncInterval <= 0 ){
				List<Path> lstSlaveLogs =  listSlaveLogFiles();
				for( Path pd : lstSlaveLogs ){
					try{
						Files.delete( pd );
					}catch( Exception ex ){
						ex.printStackTrace();
					}
				}
				return;
			}
			bDoSlaveSync = true;
			System.out.println( "start slave sync to " + config.getSlaveDirectory().toString() + ", interval is " + syncInterval + "(s)" );
			// Uses the same epoch alignment as the backup schedule.
			long now = new Date().getTime() / 1000 ;
			long delay = now % syncInterval;
			if( delay != 0 )
				delay = syncInterval - delay; 
			sst.future = executor.scheduleAtFixedRate( sst, delay, syncInterval, TimeUnit.SECONDS );	
		}
	}

	/**
	 * cancel(false) lets a running task finish. The loop then waits until every queued transaction
	 * has run, and only then takes the final checkpoint and closes the log and the lock.
	 */
	public void close(){
		if( cpt.future != null )
			cpt.future.cancel( false );
		if( bkt.future != null )
			bkt.future.cancel( false );
		if( sst.future != null )
			sst.future.cancel( false );
		executor.shutdown();
		try{
			while( !executor.awaitTermination( 1, TimeUnit.SECONDS ) ){}
		}catch(Exception e){
			logger.warn( "db shutdown exception["+e.getMessage()+"]", e );
		}
		// With executor null, later execute calls hit a NullPointerException and are rejected.
		executor = null;
		if( config.getCheckPointConfig().intervalMin > 0 )
			checkPoint();
		log.close();
		try {
			fcDBLock.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rejects only when the queue is above maxTaskCount, so with a limit of 100 a caller that sees
	 * 100 queued is still accepted and makes it 101. A rejected transaction gets its callback on
	 * the caller's thread.
	 */
	public void execute( final Transaction trans ){	
		if( stat.getTaskCountQueued() > config.getThreadPoolConfig().maxTaskCount ){
			trans.onCallback( Transaction.ErrorCode.eRejected );
			jmxStat.incTransRejectedCount();
			return;
		}
		
		try{
			stat.incTaskCountQueued();
			executor.execute( new TransactionTask( trans ) );
			jmxStat.incTransExecutedCount();
		}
		catch( NullPointerException e ){
			stat.decTaskCountQueued();
			jmxStat.incTransRejectedCount();
			trans.onCallback( Transaction.ErrorCode.eRejected );
			logger.warn( "db execute exception["+e.getMessage()+"]", e );
		}
		catch( RejectedExecutionException e ){
			stat.decTaskCountQueued();
			jmxStat.incTransRejectedCount();
			trans.onCallback( Transaction.ErrorCode.eRejected );
			logger.warn( "db execute exception["+e.getMessage()+"]", e );
		}
	}

	/**
	 * Tables are always locked in array order, and every caller uses this order.
	 */
	private void lockAllTables(){
		for( AbstractTable table : tables )
			table.getLock().writeLock().lock();
	}
	
	private void unlockAllTables(){
		for( AbstractTable table : tables )
			table.getLock().writeLock().unlock();		
	}
	
	public void clear(){
		lockAllTables();
		log.clear();
		unlockAllTables();
	}
	
	/**
	 * Dirty pages are gathered while every table is write-locked, and the locks are released
	 * before the pages are written, so transactions wait only during the gathering. A missing data
	 * file throws an Error, which ends the process when the scheduled task hits it.
	 */
	private synchronized void checkPoint(){
		lockAllTables();
		
		long now = System.currentTimeMillis();
		
		Map<AbstractTable, List<PageViewWithReader> > pvsDirtyMap = new HashMap<AbstractTable, List<PageViewWithReader> >();
		int pvCount = 0;
		for( AbstractTable table : tableMap.values() ){
			if( !new File( table.fileName ).exists() )
				throw new Error( "DBErr: db file " + table.fileName + " lost!!." );
			List<PageViewWithReader> pvsDirty = table.getBufferManager().gatherDirtyPagesWithReader( table.getCacheLow(), logger );
			pvCount += pvsDirty.size();
			if( !pvsDirty.isEmpty() )
				pvsDirtyMap.put( table, pvsDirty );
		}
			
		unlockAllTables();
		
		if( !pvsDirtyMap.isEmpty() ){
			// The slave log name is null when slave sync is off.
			Log.LogRecord lr = log.checkPoint( pvsDirtyMap, pvCount, getNextSlaveLogFileName() );
			jmxStat.logSavelogTime( lr.saveTime, lr.dirtyDataSize );
		}
		
		stat.clear();//用于clear的Reject计数,通过该函数可实现每次checkpoint后都能clear掉
		
		jmxStat.logCheckpointTime( (int)(System.currentTimeMillis() - now) );
	}

	/**
	 * Builds name_S<millis> in the log directory and retries until no such file exists; the millis
	 * suffix is what parseTimeStampFromFileName reads back for sorting and age checks.
	 */
	private String getNextSlaveLogFileName(){
		if( !bDoSlaveSync )
			return null;
		
		String fn = null;
		while( fn == null ){
			fn = config.getLogDirectory() + File.separator + config.getLogFileName() + "_S" + System.currentTimeMillis();
			if( ( new File( fn ) ).exists() )
				fn = null;
		}
		return fn;
	}
	
	/**
	 * Builds the copy in a kdbtmp_ directory and renames it to kdbbackup_<stamp> only at the end,
	 * so a directory with that name holds a complete copy.
	 */
	private synchronized void backup() throws IOException{ 
		String stamp = new SimpleDateFormat( "yyyyMMddHHmmss" ).format( new Date() );
		logger.info( "do backup at " + stamp );
		long now = System.currentTimeMillis();
		
		Path p = config.getBackupDirectory();

		Path tmpd = Files.createTempDirectory( p, "kdbtmp_" );
		
		Path srcc = config.getConfigFile();
		Path dstc = tmpd.resolve( srcc.getFileName() );
		Files.copy( srcc, dstc );
		
		Path srcd = config.getDataDirectory();
		Path dstd = tmpd.resolve( srcd.getFileName() );
		// Files.copy on a directory creates only an empty directory, which is why each table file
		// is copied in the loop below.
		Files.copy( srcd, dstd );
		
		for( AbstractTable table : tableMap.values() ){
			logger.debug( "    copy table " + table.getName() + ":" );
			Path srcf = srcd.resolve( table.getName() );
			Path dstf = dstd.resolve( table.getName() );
			Files.copy( srcf, dstf );
		}
		
		Path movd = Paths.get( p.toString(), "kdbbackup_" + stamp );
		Files.move( tmpd, movd );
		
		jmxStat.logBackupTime( (int)(System.currentTimeMillis() - now) );
	}
	
	/**
	 * Does an incremental sync, moving local slave logs into dbslave, unless the slave has no data
	 * directory, holds logAccMaxCount or more logs, or its oldest log is older than logAccMaxTime
	 * seconds; e.g. with 600 s, an oldest stamp t forces a full copy once now > t+600000 ms. Any
	 * error while checking also forces a full sync.
	 */
	private synchronized void slaveSync() throws IOException{ 
		String stamp = new SimpleDateFormat( "yyyyMMddHHmmss" ).format( new Date() );
		Path p = config.getSlaveDirectory();
		Path pCopy = Paths.get( p.toString(), "copy_tmp" );
		Path pMove = Paths.get( p.toString(), "dbslave1" );
		Path pSlave = Paths.get( p.toString(), "dbslave" );
		Path pSlaveLog = pSlave.resolve( config.getLogDirectory().getFileName() );
		
		boolean bDoFullSync = true;
		if( Files.exists( pSlave ) 
				&& Files.exists( pSlave.resolve( config.getDataDirectory().getFileName() ) ) ){
			if( !Files.exists( pSlaveLog ) )
				Files.createDirectories( pSlaveLog );
			
			bDoFullSync = false;
			
			try{
				List<Path> lstSlaveLogsRemote = listSlaveLogFilesAndSort( pSlaveLog );
				if( !lstSlaveLogsRemote.isEmpty() ){
					if( lstSlaveLogsRemote.size() >= config.getSlaveSyncConfig().logAccMaxCount )
						bDoFullSync = true;
					else{
						long lStamp = parseTimeStampFromFileName( lstSlaveLogsRemote.get( 0 ) );
						long cStamp = System.currentTimeMillis();
						if( lStamp + 1000 * config.getSlaveSyncConfig().logAccMaxTime < cStamp ){
							bDoFullSync = true;
						}
					}
				}
			}catch( Exception ex ){
				ex.printStackTrace();
				bDoFullSync = true;
			}
			
		}

		
		if( !bDoFullSync ){
			logger.debug( "do inc slave sync at " + stamp );
			List<Path> lstSlaveLogs =  listSlaveLogFiles();
			//防止生成文件有先后顺序,这里难以排序,且看具体使用情况,即logAccMaxCount与logAccMaxTime设定
			for( Path file : lstSlaveLogs ){
				Path fn = file.getFileName();
				Path pD = pSlaveLog.resolve( fn );

				// The signature is read from the local log as it is disabled, and that same value
				// enables the copy before the local file is deleted.
				Log.LogFile logFileLocal = new Log.LogFile( file.toString() );
				int sig = logFileLocal.disableAndGet();
				logFileLocal.close();
				
				Files.copy( file, pD );
				
				Log.LogFile logFileRemote = new Log.LogFile( pD.toString() );
				logFileRemote.enable( sig );
				logFileRemote.close();

				Files.delete( file ); 
			}
			return;
		}
		
		logger.debug( "do full slave sync at " + stamp );
		// A full copy is built in copy_tmp, renamed to dbslave1, and then replaces dbslave; if the
		// process stops between removing dbslave and the final move, slaveClean recovers from
		// dbslave1 at the next open.
		FileSys.removeDirectory( pCopy );//防止已存在
		Files.createDirectory( pCopy );
		
		Path srcc = config.getConfigFile();
		Path dstc = pCopy.resolve( srcc.getFileName() );
		Files.copy( srcc, dstc );
		
		Path srcd = config.getDataDirectory();
		Path dstd = pCopy.resolve( srcd.getFileName() );
		Files.copy( srcd, dstd );
		
		for( AbstractTable table : tableMap.values() ){
			logger.debug( "    copy table " + table.getName() + ":" );
			Path srcf = srcd.resolve( table.getName() );
			Path dstf = dstd.resolve( table.getName() );
			Files.copy( srcf, dstf );
		}
		
		if( Files.exists( pMove )){
			if( !Files.exists( pSlave ) )
				Files.move( pMove, pSlave );//防止dbslave/copy_tmp与dbslave1同时存在,直接从错误中恢复
			else
				FileSys.removeDirectory( pMove );
		}
			
		Files.move( pCopy, pMove );
		FileSys.removeDirectory( pSlave );
		Files.move( pMove, pSlave );
		
		// The full copy makes every pending local slave log redundant, so all of them are deleted.
		List<Path> lstSlaveLogs =  listSlaveLogFiles();
		for( Path pd : lstSlaveLogs ){
			Files.delete( pd );
		}
	}
	
	/**
	 * Returns true only when dbslave1 existed beside the missing directory and could be renamed to
	 * it.
	 */
	private boolean slaveClean( Path pSlave ){
		Path pMove = pSlave.getParent().resolve( "dbslave1" );
		if( pMove.toFile().exists() ){
			try{
				Files.move( pMove, pSlave );
				return true;
			}catch( Exception ex ){
				ex.printStackTrace();
				return false;
			}			
		}
		return false;
	}

    public AbstractTable getTable( final String tablename )
    {
        return tableMap.get( tablename );
    }
    
    Map<String, AbstractTable> getTableMap(){
    	return tableMap;
    }

	public Logger getLogger(){
		return logger;
	}
	
	public void setLogger( final Logger logger ){
		this.logger = logger;
	}

	public boolean isSlaveSync(){
		return bDoSlaveSync;
	}
	
	public boolean isSlaveMode(){
		return bSlaveMode;
	}
	
	public Config getConfig()
	{
		return config;
	}
	
	/**
	 * Strips the "<logname>_S" prefix and parses the rest; a suffix that is not a number throws
	 * NumberFormatException.
	 */
	private long parseTimeStampFromFileName( Path p ){
        String fn = p.getFileName().toString();
        String fnPre = config.getLogFileName() + "_S";
        String stamp = fn.substring( fnPre.length(), fn.length() );
		return Long.parseLong( stamp );
    }
	
	/**
	 * Sorted oldest first, so index 0 gives the age that slaveSync checks.
	 */
	public List<Path> listSlaveLogFilesAndSort( Path pLog ){
        List<Path> lst = listSlaveLogFiles( pLog );
        Collections.sort( lst, new Comparator<Path>(){
			@Override
			public int compare( Path left, Path right ){
				return Long.compare( parseTimeStampFromFileName( left ), parseTimeStampFromFileName( right ) );
			}       	
        } );
        return lst;
	}
	
	public List<Path> listSlaveLogFilesAndSort(){
		return listSlaveLogFilesAndSort( config.getLogDirectory() );
	}
	
	public List<Path> listSlaveLogFiles(){
		return listSlaveLogFiles( config.getLogDirectory() );
	}
    
    /**
     * Walks pLog including its subdirectories and keeps files whose names start with
     * "<logname>_S". Errors reported after a directory are ignored and the walk goes on, but other
     * IOExceptions become an Error.
     */
    public List<Path> listSlaveLogFiles( Path pLog ){
        final List<Path> lst = new ArrayList<Path>();
		try {
			Files.walkFileTree( pLog, new SimpleFileVisitor<Path> () {
			    @Override
			    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)  throws IOException {
	                Path fn = file.getFileName();
	                String fnPre = config.getLogFileName() + "_S";
	                if( fn.toString().startsWith( fnPre ) )
	                	lst.add( file );
	                return FileVisitResult.CONTINUE;
			    }
			    @Override
			    public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
			            return FileVisitResult.CONTINUE;
			    }
			});		
		} catch (IOException ex) {
			throw new Error("list slave log files err", ex );
		}
		return lst;
    }
    
    /**
     * Each task object keeps its ScheduledFuture, which open sets and close cancels; a null future
     * means that task was never scheduled.
     */
    private CheckPointTask 	cpt = new CheckPointTask();
    private BackupTask 	bkt = new BackupTask();
    private SlaveSyncTask 	sst = new SlaveSyncTask();

    private Config 		config;   
    private Log			log;

    /**
     * Shared by transactions and the maintenance tasks, and null before open and after close.
     */
    private ScheduledExecutorService	executor;
    private AbstractTable[] 			tables;
    private Map<String, AbstractTable> 	tableMap 	= new HashMap<String, AbstractTable>();
    private Statistics 					stat 		= new Statistics();
    private DBStat						jmxStat 	= new DBStat();
    private boolean						bSlaveMode	= false;
    private boolean						bDoSlaveSync= false;
	private Logger			logger = Logger.getRootLogger();
	/**
	 * Kept open for the life of the DB, because closing it releases the directory lock.
	 */
	private FileChannel 	fcDBLock = null; 

	/**
	 * Checks that a lock on ./db.lock can be taken, then releases it by closing the channel.
	 */
	public static void main(String[] args) {
		System.out.println("DBImp main");
		try {
			FileChannel fcLock = FileChannel.open( Paths.get(".", "db.lock" ), StandardOpenOption.CREATE, StandardOpenOption.WRITE );
			if( fcLock.tryLock() == null )
				throw new Error( "DBLock get failed" );
			fcLock.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}      

	/**
	 * JMX finds this interface because its name is DBStat plus MBean, and each getter becomes a
	 * read-only attribute of ket.kdb:type=DBStat.
	 */
	public interface DBStatMBean{
		int getTransExecutedCount();
		int getTransRejectedCount();
		int getTransQueueCount();
		int getMaxTransTime();
		int getAvgTransTime();
		int getMaxBackupTime();
		int getAvgBackupTime();
		int getMaxSavelogTime();
		int getAvgSavelogTime();
		int getMaxSavelogSize();
		int getAvgSavelogSize();
		int getMaxCheckpointTime();
		int getAvgCheckpointTime();
		int getCacheOverflowTimes();
	}
}

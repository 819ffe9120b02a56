/*
 * Parses the XML config once in load, filling path fields and small holder objects that the
 * getters return and dump logs. load reads the log, threadPool, checkPoint, backup and slaveSync
 * elements, then every table element, and creates the four folders last. Any failure (parsing, a
 * number, a missing element or an unknown class) is rethrown as an Error naming the file. The
 * getters return the live holders and list, not copies.
 */
package ket.kdb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Settings of one database, read from its XML config file. Folders are resolved against the
 * database folder, except data/, which sits beside the config file.
 */
class Config {
	/**
	 * One per table element, in document order; classKey and classValue stay null when their
	 * attribute is absent.
	 */
	static class TableConfig {
		public String name;
		public int cacheLow;
		public int cacheHigh;
		public Class<?> classKey;
		public Class<?> classValue;
	}

	static class ThreadPoolConfig {
		public int corePoolSize;
		public int maxTaskCount;
	}

	/**
	 * Seconds.
	 */
	static class CheckPointConfig {
		public int intervalMin;
		public int intervalMax;
	}

	static class BackupConfig {
		public int interval;
	}

	static class SlaveSyncConfig {
		public int interval;
		public int logAccMaxCount;
		public int logAccMaxTime;
	}

	private Path configFile;
	private Path dataDirectory;
	private Path logDirectory;
	private String logFileName;
	private Path backupDirectory;
	private Path slaveDirectory;
	/**
	 * Filled only by load, in the order the table elements appear.
	 */
	private final List<TableConfig> tablesConfig = new ArrayList<>();
	private final ThreadPoolConfig threadPoolConfig = new ThreadPoolConfig();
	private final CheckPointConfig checkPointConfig = new CheckPointConfig();
	private final BackupConfig backupConfig = new BackupConfig();
	private final SlaveSyncConfig slaveSyncConfig = new SlaveSyncConfig();

	/**
	 * Must run before any getter or dump, as the path fields stay null until it does.
	 */
	void load(Path dbDir, Path cfgFile) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cfgFile.toFile()).getDocumentElement();
			configFile = cfgFile;
			// data sits beside the config file, so with cfgFile "db/kdb.xml" it is "db/data"; the
			// other folders resolve their directory attribute against dbDir.
			dataDirectory = cfgFile.resolveSibling("data");

			// Only the first log element counts; without one e is null, getAttribute throws and
			// the catch turns that into an Error.
			Element e = element(root, "log");
			logDirectory = dbDir.resolve(e.getAttribute("directory"));
			logFileName = e.getAttribute("fileName");

			e = element(root, "threadPool");
			threadPoolConfig.corePoolSize = intAttribute(e, "corePoolSize");
			threadPoolConfig.maxTaskCount = intAttribute(e, "maxTaskCount");

			e = element(root, "checkPoint");
			checkPointConfig.intervalMin = intAttribute(e, "intervalMin");
			checkPointConfig.intervalMax = intAttribute(e, "intervalMax");

			e = element(root, "backup");
			backupDirectory = dbDir.resolve(e.getAttribute("directory"));
			backupConfig.interval = intAttribute(e, "interval");

			e = element(root, "slaveSync");
			slaveDirectory = dbDir.resolve(e.getAttribute("directory"));
			slaveSyncConfig.interval = intAttribute(e, "interval");
			slaveSyncConfig.logAccMaxCount = intAttribute(e, "logAccMaxCount");
			slaveSyncConfig.logAccMaxTime = intAttribute(e, "logAccMaxTime");

			// getElementsByTagName searches the whole tree, so table elements nested at any depth
			// under the root are collected.
			NodeList nl = root.getElementsByTagName("table");
			for (int i = 0; i < nl.getLength(); i++) {
				e = (Element) nl.item(i);
				TableConfig tc = new TableConfig();
				tc.name = e.getAttribute("name");
				tc.cacheLow = intAttribute(e, "cacheLow");
				tc.cacheHigh = intAttribute(e, "cacheHigh");
				// Class.forName loads and initializes the named class; a name that is not found
				// throws and aborts the whole load.
				if (e.hasAttribute("classKey"))
					tc.classKey = Class.forName(e.getAttribute("classKey"));
				if (e.hasAttribute("classValue"))
					tc.classValue = Class.forName(e.getAttribute("classValue"));
				tablesConfig.add(tc);
			}

			// Folders are made only after every value parsed, so a bad config creates none;
			// existing folders are left as they are.
			for (Path p : new Path[] { dataDirectory, logDirectory, backupDirectory, slaveDirectory })
				Files.createDirectories(p);
		} catch (Exception ex) {
			// Every failure, checked or not, leaves as one unchecked Error carrying the file name
			// and the cause.
			throw new Error("DBErr: config " + cfgFile + " load failed", ex);
		}
	}

	private static Element element(Element root, String tag) {
		// First match anywhere below root, or null when there is none.
		return (Element) root.getElementsByTagName(tag).item(0);
	}

	private static int intAttribute(Element e, String name) {
		// Non-numeric or missing text throws NumberFormatException, which load catches.
		return Integer.parseInt(e.getAttribute(name));
	}

	/**
	 * Logs one info line per section and one per table.
	 */
	void dump(Logger logger) {
		logger.info("config file: " + configFile);
		logger.info("data directory: " + dataDirectory);
		logger.info("log: directory " + logDirectory + ", fileName " + logFileName);
		logger.info("threadPool: corePoolSize " + threadPoolConfig.corePoolSize + ", maxTaskCount " + threadPoolConfig.maxTaskCount);
		logger.info("checkPoint: intervalMin " + checkPointConfig.intervalMin + ", intervalMax " + checkPointConfig.intervalMax);
		logger.info("backup: directory " + backupDirectory + ", interval " + backupConfig.interval);
		logger.info("slaveSync: directory " + slaveDirectory + ", interval " + slaveSyncConfig.interval
			+ ", logAccMaxCount " + slaveSyncConfig.logAccMaxCount + ", logAccMaxTime " + slaveSyncConfig.logAccMaxTime);
		for (TableConfig tc : tablesConfig)
			logger.info("table " + tc.name + ": cacheLow " + tc.cacheLow + ", cacheHigh " + tc.cacheHigh
				+ ", classKey " + tc.classKey + ", classValue " + tc.classValue);
	}

	Path getConfigFile() {
		return configFile;
	}

	Path getDataDirectory() {
		return dataDirectory;
	}

	Path getLogDirectory() {
		return logDirectory;
	}

	String getLogFileName() {
		return logFileName;
	}

	Path getBackupDirectory() {
		return backupDirectory;
	}

	Path getSlaveDirectory() {
		return slaveDirectory;
	}

	List<TableConfig> getTablesConfig() {
		return tablesConfig;
	}

	ThreadPoolConfig getThreadPoolConfig() {
		return threadPoolConfig;
	}

	CheckPointConfig getCheckPointConfig() {
		return checkPointConfig;
	}

	BackupConfig getBackupConfig() {
		return backupConfig;
	}

	SlaveSyncConfig getSlaveSyncConfig() {
		return slaveSyncConfig;
	}
}

/*
 * Declares a database's open, close, transaction execution and logger setting.
 */
package ket.kdb;

import java.nio.file.Path;

import org.apache.log4j.Logger;

public interface DB {	
	void open(final Path cfgFile, final Path path);	
	
	void close();
	
	void execute(Transaction transaction);
	
	void setLogger(Logger logger);
}

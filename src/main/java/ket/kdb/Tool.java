package ket.kdb;

import java.nio.file.Path;

/**
 * Maintenance operations on a database and on single tables.
 */
public interface Tool {

  void upgradeDB(Path src, Path trash, Path tempRoot, Path records, String pageCompressor);

  void dumpTable(String tableName, int k);

  void checkTable(String tableName);

  void rewriteTable(String tableName);

}

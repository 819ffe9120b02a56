/*
 * Maintenance entry points: upgrade a database to new storage, and dump, check or rewrite one
 * named table.
 */
package ket.kdb;

import java.nio.file.Path;

public interface Tool {

  void upgradeDB(Path oldDir, Path oldCfg, Path newDir, Path newCfg, String translatorClassName);

  void dumpTable(String tableName, int level);

  void checkTable(String tableName);

  void rewriteTable(String tableName);

}

package ket.kdb;

import java.util.Map;

/**
 * A user's upgrade step: fills the new database's tables from the old one's, both by table name.
 */
public interface Translator {

	void translate(Map<String, TableReadonly<byte[], byte[]>> oldTables, Map<String, Table<byte[], byte[]>> newTables);

}

/*
 * Creates new DBImp and ToolImp instances behind the DB and Tool types.
 */
package ket.kdb;

public final class Factory {
	public static DB newDB(){
		return new DBImp();
	}
	
	public static Tool newTool() {
		return new ToolImp();
	}

}

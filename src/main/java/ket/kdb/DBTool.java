/*
 * Command-line entry that reads its arguments through ArgsMap and hands the work to one shared
 * Tool. The update mode upgrades a database between two config files through a named translator
 * class. The rewrite, ck and du modes rewrite, check or dump one table given by path, or every
 * file under the data folder beside a config file. Only the first matching mode runs, in the order
 * update, rewrite, then check or dump.
 */
package ket.kdb;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import ket.util.ArgsMap;

public class DBTool {

	public static void main(String[] args) {
		final ArgsMap am = new ArgsMap(args);
		if( am.containsKey("update") ) {
			final String cfgOld = am.get("-cfgold");
			final String cfgNew = am.get("-cfgnew");
			final String clsTrans = am.get("-translator");
			// Both config paths and the translator class are required, and the two configs must
			// differ; otherwise only the usage text is printed.
			if(cfgOld == null || cfgNew == null || cfgOld.equals(cfgNew) || clsTrans == null) {
				System.out.println("usage: DBTool -update --cfgold=<oldcfgxmlfile> --cfgnew=<newcfgxmlfile> --translator=<translatorclassname>");
				return;
			}
			final Path po = Paths.get(cfgOld).toAbsolutePath();
			final Path pn = Paths.get(cfgNew).toAbsolutePath();
			// Each config file's parent directory is passed along with that config.
			tool.upgradeDB(po.getParent(), po, pn.getParent(), pn, clsTrans);
			return;
		}
		final boolean bRewrite = am.containsKey("rewrite");
		if(bRewrite) {
			final String tableName = am.get("-t");
			if(tableName != null)
				tool.rewriteTable(tableName);
			else {
				final String xml = am.get("-cfg");
				if(xml != null) {
					// The data directory sits beside the config file, and every regular file
					// visited inside it is handled as a table path.
					final Path dataDir = Paths.get(xml).toAbsolutePath().getParent().resolve("data");					
					try {
						Files.walkFileTree(dataDir, new SimpleFileVisitor<Path>() {
							@Override
						    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException  {    							    	
							    tool.rewriteTable(file.toAbsolutePath().toString());	
							    return FileVisitResult.CONTINUE;
						    }  
						    
							@Override
						    public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {  
								return FileVisitResult.CONTINUE;   
						    }
						    
						});
					} catch (Exception ex) {
						ex.printStackTrace();
					} 
				}
			}			
			return;
		}
		
		final boolean bCheck = am.containsKey("ck");	
		final boolean bDump = am.containsKey("du");
		int dl = 0;
		// A missing or unparsable dump level falls back to 0.
		try {
			dl = Integer.parseInt(am.get("-dumpLevel", "0"));
		} catch(final Exception e) {}
		
		final int lvlDump = dl;
		if(bCheck || bDump) {
			final String tableName = am.get("-t");
			if(tableName != null) {
				// When both ck and du are given, only the dump runs.
				if( bDump )
					tool.dumpTable(tableName, lvlDump);
				else
					tool.checkTable(tableName);
			} else {
				final String xml = am.get("-cfg");
				if(xml != null) {
					final Path dataDir = Paths.get(xml).toAbsolutePath().getParent().resolve("data");					
					try {
						Files.walkFileTree(dataDir, new SimpleFileVisitor<Path>() {
							@Override
						    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException  {    							    	
								if( bDump )
									tool.dumpTable(file.toAbsolutePath().toString(), lvlDump);
								else
									tool.checkTable(file.toAbsolutePath().toString());	
							    return FileVisitResult.CONTINUE;
						    }  
						    
							@Override
						    public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {  
								return FileVisitResult.CONTINUE;   
						    }
						    
						});
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
			}
		}
	}
	
	/**
	 * Built once when the class loads and shared by every branch and file visitor.
	 */
	static Tool tool = Factory.newTool();

}

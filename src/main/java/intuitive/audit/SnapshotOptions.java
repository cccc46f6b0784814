/*
 * Holds the settings that control periodic snapshot generation and turns them into a readable
 * summary and into snapshot file names. Both constructors start from the same defaults: a 60 s
 * delay, memory only, the current directory and a time stamp appended. The Hashtable constructor
 * then overrides these defaults from string options. toString and snapshotFilename share one
 * file-name fallback that uses mainClassName, so setMainClassName must run before them for the
 * class-based name to appear.
 */
package intuitive.audit;

import java.util.Date;

import netscape.util.Enumeration;
import netscape.util.Hashtable;

public class SnapshotOptions {
	// options
	int initialDelay, delay, counter; 
	String directory,fileName,comment;
	boolean updateFile, appendTime;
	boolean includeCPU, includeMemory, includeRefGraph;

	String mainClassName;
	
	public static final int	DEFAULT_DELAY = 60000;
	public static final String DEFAULT_FILENAME = "snapshot";
	
	public SnapshotOptions() {
		initialDelay = -1;
		delay = DEFAULT_DELAY;
		counter = -1;
		directory = ".";
		fileName = "";
		updateFile = false;
		appendTime = true;
		includeCPU = false;
		includeMemory = true;
		includeRefGraph = false;
		// With initialDelay equal to delay, the first snapshot waits as long as later ones, and
		// toString omits the separate first-delay line.
		initialDelay = delay; // yes this is not a typo.
	}
		
	public SnapshotOptions (Hashtable options) {
		initialDelay = -1;
		delay = DEFAULT_DELAY;
		counter = -1;
		directory = ".";
		fileName = "";
		updateFile = false;
		appendTime = true;
		includeCPU = false;
		includeMemory = true;
		includeRefGraph = false;
		
		boolean wrongOption = false;
		// Keys and values are trimmed before matching, and the loop stops at the first key or
		// value that is not a String, so later entries are not read.
		Enumeration keys = options.keys();
		while (keys.hasMoreElements()) {
			Object currentKey = keys.nextElement();
			if ( !(currentKey instanceof String) ) {
				break;
			}
			Object currentValue = options.get(currentKey);
			if ( !(currentValue instanceof String) ) {
				break;
			}
			String name = ((String)currentKey).trim();
			String value = ((String)currentValue).trim();
			if (name.equals("initialDelay")) {
				// A value that cannot be parsed yields -1 here, which the check after the loop
				// replaces with delay.
				initialDelay = parseTimeValue(value);
			} else if (name.equals("delay")) {
				delay = parseTimeValue(value);
				// Zero or unparsable input, such as "abc" giving -1, falls back to 60000 ms.
				if (delay <= 0) {
					delay = DEFAULT_DELAY;
				}
			} else if (name.equals("counter")) {
				try {
				    counter = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					counter = -1;
				}
				// Zero, negative and non-numeric counts all become -1.
				if (counter <= 0) {
					counter = -1;
				}
			} else if (name.equals("directory")) {
				directory = value;
			} else if (name.equals("filename")) {
				fileName = value;
			} else if (name.equals("appendTime")) {
				// Only values starting with a lowercase "t" count as true, so "True" or "yes" give
				// false; the other flags below follow the same rule.
				if ( value.startsWith("t") ) {
					appendTime = true;
				} else {
					appendTime = false;
				}
			} else if (name.equals("includeCPU")) {
				if ( value.startsWith("t") ) {
					includeCPU = true;
				} else {
					includeCPU = false;
				}
			} else if (name.equals("includeMemory")) {
				if ( value.startsWith("t") ) {
					includeMemory = true;
				} else {
					includeMemory = false;
				}
			} else if (name.equals("includeReferences")) {
				if ( value.startsWith("t") ) {
					// Turning references on also turns memory on, so toString reports "full
					// memory".
					includeMemory = true;
					includeRefGraph = true;
				} else {
					includeRefGraph = false;
				}
			} else if (name.equals("comment")) {
				comment = value;
			} else if (name.equals("updateFile")) {
				if ( value.startsWith("t") ) {
					updateFile = true;
				} else {
					updateFile = false;
				}
			} else {
				System.out.println("Warning: " + currentKey + " is " +
							       "not a valid snapshot generation option (ignored).");
				// Unknown keys are only warned about here; the full option list is printed once
				// after the loop.
				wrongOption = true;
			}
		} // while
		if (wrongOption) {
			System.out.println("Snapshot generation options are:\n"+
						   "\tinitialDelay=<value>[h,m,s,ms]\n" +
						   "\tdelay=<value>[h,m,s,ms]\n" +
						   "\tcounter=<value>\n" +
						   "\tdirectory=<directory>\n" +
						   "\tfilename=<filename>\n" +
						   "\tupdateFile=[true,false]\n" +
						   "\tappendTime=[true,false]\n" +
						   "\tincludeCPU=[true,false]\n" +
						   "\tincludeMemory=[true,false]\n" +
						   "\tincludeReferences=[true,false]\n" +
						   "\tcomment=\"<comment>\"");
		}
		if (initialDelay == -1){
			//default value
			initialDelay = delay;
		}
	}
	
	public String toString() {
		String res = "";
		// Only shown when the two differ, for example initialDelay=10s with the default delay.
		if ( initialDelay != delay) {
			res += "Delay before first snapshot " + formatDelay(initialDelay) + "\n";
		}
		res += "Delay between 2 snapshots " + formatDelay(delay) + "\n";
		if ( counter != -1) {
			res += "Number of snapshots generated " + counter + "\n";
		}
		res += "Directory used ";
		if (directory.equals(".")) {
			res += "current directory.\n";
		} else {
			res += directory + "\n";
		}
		if (updateFile) {
			res += "Reusing the same file (previous snapshot will be overwritten).\n";
		}
		res += "Using the file name: ";
		// Same fallback as snapshotFilename: fileName, then "<mainClassName>_snapshot", then
		// "snapshot".
		if ( fileName == null || fileName.trim().equals("") ) {
			if ( mainClassName == null || mainClassName.trim().equals("") ) {
				res += DEFAULT_FILENAME;
			} else {
				res += mainClassName + "_snapshot";
			}
		} else {
			res += fileName;
		}
		if ( appendTime && !updateFile) {
			res += " (time and date appended to file name)";
		}
		res += "\n";
		if ( includeMemory ) {
			if ( includeRefGraph ) {
				res += "Include full memory (including reference graphs) ";
			} else {
				res += "Include memory ";
			}
			if ( includeCPU ) {
				res += "and CPU ";
			}
			res += "profiling information.\n";
		} else {
			if ( includeCPU ) {
				res += "Include CPU profiling information.\n";
			}
		}
		if ( comment != null  &&  (!comment.trim().equals("") ) ) {
			res += "Adding comment: " + comment + "\n";
		}
		return res;
	}
	
	int delay() { return delay; }
	void setDelay(int delay) { this.delay = delay; }
	
	int initialDelay() { return initialDelay; }
	void setInitialDelay(int initialDelay) { this.initialDelay = initialDelay; }
	
	int counter() { return counter; }	
	void setCounter(int counter) { this.counter = counter; }
	
	String directory() { return directory; }
	void setDirectory(String directory) { this.directory = directory; }
	
	String fileName() { return fileName; }
	void setFileName(String fileName) { this.fileName = fileName; }
	
	void setFile(boolean f) { this.updateFile = f; }
	boolean updateFile() { return updateFile; }
	
	boolean appendTime() { return appendTime; }
	void setAppendTime(boolean a) { appendTime = a; }
	
	boolean includeCPU() { return includeCPU; }
	void setIncludeCPU(boolean c) { includeCPU = c; }
	
	boolean includeMemory() { return includeMemory; }
	void setIncludeMemory(boolean m) { includeMemory = m; }
	
	boolean includeRefGraph() { return includeRefGraph; }
	void setIncludeRefGraph(boolean r) { includeRefGraph = r; }
	
	String comment() { return comment; }
	void setComment(String com) { comment = com; }
	
	void setMainClassName(String mcn) { 
		// Keeps the simple class name: "a.b.Main" becomes "Main", and a name without a dot is kept
		// whole because lastIndexOf returns -1.
		mainClassName = mcn.substring( mcn.lastIndexOf('.') + 1 );
	}
	String mainClassName() { return mainClassName; }
	
	//------------------ Utilities Functions ---------------
	
 	// returns -1 if the value could not be correctly parsed
 	static int parseTimeValue(String value) {
 		if (value == null) return -1;
 		String timeBase = "";
 		value = value.trim().toLowerCase();
 		int index = value.length();
 		// Collects trailing letters as the unit: "5m" gives unit "m" and number "5", so the result
 		// is 300000; "500ms" keeps 500 with no multiplier.
 		while ( index > 0 && Character.isLetter( value.charAt(index-1) ) ) {
 			timeBase = value.charAt(index-1) + timeBase;
 			index--;
 		}
 		if ( timeBase.length() == 0 ) {
 			timeBase = "s";
 		} else if (timeBase.length() > 2) {
 			System.out.println("Time unit specified not recognized, using s.");
 			timeBase = "s";
 		}
 		String valueStr = value.substring(0,index);
 		int res = 0;
 		try {
 		    res = Integer.parseInt( valueStr );
 		} catch (NumberFormatException e) {
 			return -1;
 		}
 		if ( timeBase.equals("s") ) {
 			res = res * 1000;
 		} else if ( timeBase.equals("m") ) {
 			res = res * 60 * 1000;
 		} else if ( timeBase.equals("h") ) {
 			res = res * 60 * 60 * 1000;
 		}
 		// Negative results, such as from "-5s", are reported as -1 like parse failures.
 		if ( res < 0 ) {
 			res = -1;
 		}
 		return res;
 	}

	String snapshotFilename(int count) {
		String filePart = "";
		String res = "";
		if ( fileName == null || fileName.trim().equals("") ) {
			if ( mainClassName == null || mainClassName.trim().equals("") ) {
				res = DEFAULT_FILENAME;
			} else {
				res = mainClassName + "_snapshot";
			}
		} else {
			res = fileName;
		}
		// With updateFile every call returns the same name, such as "snapshot.snp"; otherwise a
		// suffix keeps names distinct.
		if (!updateFile) {
			if ( appendTime ) {
				String dateStr = (new Date()).toLocaleString();
				// Spaces and colons in the locale date are replaced so the date can sit inside a
				// file name.
				dateStr = dateStr.replace(' ' ,'_');
				dateStr = dateStr.replace(':' ,'-');
				res = res + "_" + dateStr;
			} else {
				// Without a time stamp the caller's count is used, as in "snapshot_3.snp".
				res = res + "_" + count;
			}
		}
		res = res + ".snp";
		return res;
	}
	
	// Formats the start delay in a convenient, readable format
	String formatDelay(int delay) {
		int sec, min = 0, hours = 0;
		String res = "";
		if ( delay == 0 ) {
			return "0s";
		}
		// Splits milliseconds into units, each level only when the one above is non-zero: 3723500
		// gives 3723 s and 500 ms, then 62 m and 3 s, then 1 h and 2 m, so the result is "1 h 2 m
		// 3 s 500 ms".
		sec = delay / 1000;
		if ( sec > 0 ) {
			delay = delay % 1000;
			min = sec / 60;
			if ( min > 0 ) {
				sec = sec % 60;
				hours = min / 60;
				if ( hours > 0 ) {
					min = min % 60;
				}
			}
		}
		// Each unit is prepended, so zero units are skipped; 60000 gives "1 m " with a trailing
		// space.
		if (delay != 0) {
			res += delay + " ms";
		}
		if (sec != 0) {
			res = sec + " s " + res;
		}
		if (min != 0) {
			res = min + " m " + res;
		}
		if (hours != 0) {
			res = hours + " h " + res;
		}
		return res;
	}
}

/*
 * Loads a text file fully into memory as a Vector of line strings, then lets callers move a line
 * cursor, search, insert, remove and comment out lines, read key/value settings, and write
 * everything back. The cursor field currentLine is shared state: find, findNext and getValue move
 * it to a match, and commentLine, uncommentLine and removeLine() act on the line it points to, so
 * a search normally comes first. Edits stay in memory until save rewrites the whole file.
 */
package intuitive.optit.fileop;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Class to represent an ASCII file. Lines can be removed,modified, inserted, ...
 */

public class ASCIIFile
{
	String fileName;
	Vector lines;
	int currentLine;
	String commentString="rem ";
	String lastErrorWhenSaving;

	/**
	 * Reads every line eagerly and closes the reader; a null name becomes an empty path before
	 * opening, and the cursor starts at 0.
	 */
	public ASCIIFile(String fileName) throws IOException
	{
		if(fileName==null)
		{
			this.fileName=new String("");
		}
		else
		{
			this.fileName=fileName;
		}
		File f=new File(this.fileName);
		BufferedReader br=new BufferedReader(new FileReader(f));
		lines=new Vector();
		String s;
		while((s=br.readLine())!=null)
		{
			lines.addElement(s);
		}
		br.close();
	}
	
	public int size()
	{
		return lines.size();
	}
	
	public int currentLine()
	{
		return currentLine;
	}
	
	public void resetCurrentLine()
	{
		currentLine=0;
	}
	
	public String getLine(int lineNumber)
	{
		// Out-of-range indexes, negatives included, give null rather than an exception, which find
		// relies on to end its scan.
		if(lineNumber>=0 && lineNumber<lines.size())
		{
			return (String)lines.elementAt(lineNumber);
		}
		return null;
	}
	
	public String getCurrentLine()
	{
		// The cursor can sit at size() after removeLine() deletes the last line, so that case
		// gives null.
		if(lines.size()==0 || currentLine>=lines.size())
		{
			return null;
		}
		return (String)lines.elementAt(currentLine);
	}
	
	public String getNextLine()
	{
		if(lines.size()==0)
		{
			return null;
		}
		if((currentLine+1)<lines.size())
		{
			currentLine++;
			return (String)lines.elementAt(currentLine);	
		}
		else
		{
			return null;
		}
	}

	public String getPreviousLine()
	{
		if((currentLine-1)>=0)
		{
			currentLine--;
			return (String)lines.elementAt(currentLine);	
		}
		else
		{
			return null;
		}
	}
	
	public boolean addLine(String line,int number)
	{
		// Position 0 is refused with false; a position above size() makes insertElementAt throw
		// ArrayIndexOutOfBoundsException.
		if(number>0)
		{
			lines.insertElementAt(line,number);
			return true;
		}
		return false;
	}

	public void addLine(String line)
	{
		// The cursor is -1 only after removeLine(int) runs on an empty list, so it is reset to 0.
		// The new line takes the cursor's index and the old current line shifts down.
		if(currentLine==-1)
		{
			currentLine=0;
		}
		lines.insertElementAt(line,currentLine);
	}

	public void addLineAtEnd(String line)
	{
		lines.insertElementAt(line,size());
	}

	public void removeLine(int number)
	{
		if(number>0 && number<lines.size())
		{
			lines.removeElementAt(number);
		}
		if(currentLine>=lines.size())
		{
			currentLine=lines.size()-1;
		}
	}

	public void removeLine()
	{
		if(lines.size()<=0)
		{
			return;
		}
		lines.removeElementAt(currentLine);
		// The cursor stays on the line that followed, just past the end after the last line, so
		// addLine puts a replacement where the removed line was.
	}

	public int find(String s,boolean fromStart,boolean capital,boolean toLimit,boolean up)
	{
		return find(s,fromStart,capital,toLimit,up,false);
	}

	/**
	 * Scans one line per step from a start line toward a limit; on the first hit it moves the
	 * cursor there and returns the index, otherwise it returns -1 and leaves the cursor alone.
	 * capital true means case-sensitive; mustBeFirst tests the untrimmed line's prefix.
	 */
	public int find(String s,boolean fromStart,boolean capital,boolean toLimit,boolean up,boolean mustBeFirst)
	{
		int current;
		int limit;
		if(fromStart)
		{
			if(up)
			{
				current=lines.size()-1;
			}
			else
			{
				current=0;
			}
		}
		else
		{
			current=currentLine;
		}

		// Without fromStart the scan begins at the cursor and without toLimit it ends there, so
		// both false checks only the current line.
		if(toLimit)
		{
			if(up)
			{
				limit=0;
			}
			else
			{
				limit=lines.size()-1;
			}
		}
		else
		{
			limit=currentLine;
		}

		boolean finished=false;
		// This local shadows the field, which is why matches set the cursor through
		// this.currentLine.
		String currentLine;
		while(!finished)
		{
			currentLine=getLine(current);
			if(currentLine==null)
			{
				break;
			}
			if(capital)
			{
				if(mustBeFirst)
				{
					if(currentLine.startsWith(s))
					{
						this.currentLine=current;
						return current;
					}
				}
				else
				{
					if(currentLine.indexOf(s)!=-1)
					{
						this.currentLine=current;
						return current;
					}
				}
			}
			else
			{
				if(mustBeFirst)
				{
					if(currentLine.toLowerCase().startsWith(s.toLowerCase()))
					{
						this.currentLine=current;
						return current;
					}
				}
				else
					if(currentLine.toLowerCase().indexOf(s.toLowerCase())!=-1)
				{
					this.currentLine=current;
					return current;
				}
			}

			if(up)
			{
				current--;
				if(current<limit)
				{
					finished=true;
				}
			}
			else
			{
				current++;
				if(current>limit)
				{
					finished=true;
				}
			}
		}
		return -1;
	}
	
    /**
     * Replaces the current line in place, since removeLine() keeps the cursor index and addLine
     * inserts there. Already commented lines give false with no change.
     */
    public boolean commentLine(String commentString)
    {
        if(isLineCommented())
        {
            return false;
        }
        String l=getCurrentLine();
        removeLine();
        l=commentString+l;
        addLine(l);
        return true;
    }

    public boolean uncommentLine(String commentString)
    {
        // it can be that the line is commented but not with the default comment string
        if(!isLineCommented())
        {
            return false;
        }
        String l=getCurrentLine();
        // Leading whitespace is trimmed before the prefix length is cut, so '  rem x=1' with 'rem
        // ' gives 'x=1'. The check above uses the default commentString field; the cut length
        // comes from the argument.
        l=l.trim().substring(commentString.length());
        removeLine();
        addLine(l);
        return true;
    }
    
    public void setDefaultCommentChar(char c)
    {
        commentString=String.valueOf(c);
    }
    
    public void setDefaultCommentString(String s)
    {
        commentString=s;
    }
    
    public boolean commentLine()
    {
        return commentLine(commentString);
    }

    public boolean uncommentLine()
    {
        return uncommentLine(commentString);
    }

    public boolean isLineCommented()
    {
        String l=getCurrentLine();
        if(l==null)
        {
            return false;
        }
        if(l.trim().startsWith(commentString))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public int find(String s)
    {
		return find(s,true,true,true,false);
    }

    public int findNext(String s)
    {
    	// The cursor moves forward one line before searching, so a match on the current line is
    	// skipped; with no later match the cursor stays one line ahead.
    	if((currentLine+1)<lines.size())
    	{
            currentLine++;
            return find(s,false,true,true,false);
    	}
    	return -1;
    }
    
    public int findNotCommented(String s)
    {
        // Only the first case-sensitive match is checked, so a commented first match gives -1 even
        // if an uncommented one follows.
        int result=find(s,true,true,true,false);
        String l=getCurrentLine();
        if(result==-1 || l.trim().startsWith(commentString))
        {
            return -1;
        }
        else
        {
            return result;
        }
    }
    
    public String getValue(String key)
    {
        return getValue(key,false);
    }

    public String getNextValue(String key)
    {
        return getValue(key,true);
    }
    
    /**
     * Walks matches with findNext until a trimmed line starts with key followed by '=', ':', space
     * or tab, then returns the text after the first '=' (else ':', else all of it) trimmed. '
     * port = 8080' with key 'port' gives '8080'; no such line gives null.
     */
    public String getValue(String key,boolean next)
    {
        int result;
        boolean finished=false;
        if(next)
        {
            result=findNext(key);
        }
        else
        {
            result=find(key);
        }
        if(result>-1)
        {
            while(!finished)
            {
                String l=getCurrentLine().trim();

                if(l.startsWith(key))
                {
                    String s=l.substring(key.length());
                    // The separator test stops keys that merely share a prefix from matching, so
                    // 'port' ignores 'portal=1'.
                    if(s.startsWith("=") || s.startsWith(":") || s.startsWith(" ") || s.startsWith("\t"))
                    {
                        int i=s.indexOf('=');
                        if(i!=-1)
                        {
                            return s.substring(i+1).trim();
                        }
                        else
                        {
                            i=s.indexOf(':');
                            if (i!=-1)
                            {
                                return s.substring(i+1).trim();
                            }
                            else
                            {
                                return s.trim();
                            }
                        }
                    }
                }
                if(findNext(key)==-1)
                {
                    finished=true;
                }
            }
            return null;
        }
        else
        {
            return null;
        }
    }

	public String toString()
	{
		// Lines are joined with '\n' and no trailing newline.
		StringBuffer sb=new StringBuffer();
		int nbLines=lines.size();
		for(int i=0;i<nbLines;i++)
		{
			sb.append((String)lines.elementAt(i));
			if(i<(nbLines-1))
			{
				sb.append("\n");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns 1 on success and -1 on failure, keeping the exception text for
	 * getLastErrorWhenSaving. PrintWriter does not throw on write, so write errors are detected
	 * with checkError. Each line ends with the platform line separator.
	 */
	public int save()
	{
		// Cleared first so a success does not report an earlier failure's text.
		lastErrorWhenSaving=null;
		try
		{
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(new File(fileName))));
			for(int i=0;i<lines.size();i++)
			{
				pw.println((String)lines.elementAt(i));
			}
			pw.flush();
			pw.close();
			if(pw.checkError())
			{
				throw new IOException("Error while writing file.");
			}
		}
		catch(IOException e)
		{
			lastErrorWhenSaving=String.valueOf(e);
			System.out.println("ASCIIFile : Error while writing file.");
			return -1;
		}
		return 1;
	}
	
	public String getLastErrorWhenSaving()
	{
		return lastErrorWhenSaving;
	}
		
	/**
	 * Any existing file is deleted, then opening and closing a FileWriter leaves a zero-length
	 * file.
	 */
	public static void createEmptyFile(String fileName) throws IOException
	{
		File f=new File(fileName);
		if(f.exists())
		{
			f.delete();
		}
		
		FileWriter fw=new FileWriter(fileName);
		fw.close();		
	}
	
}

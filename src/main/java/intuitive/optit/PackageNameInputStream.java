package intuitive.optit;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hand lexer that finds the name after "package" in Java source. It skips comments and string
 * literals and keeps no position between files unless init() is called.
 */
class PackageNameInputStream
{
	InputStream in;
	
	/**
	 * state is one READ_* value. previous holds a pending '/' or the first character. rest holds
	 * one pushed-back character, with 0 meaning none.
	 */
	int state;
	int previous;
	int rest;
	
	static final int READ_SPACE = 0;
	static final int READ_C_COMMENT = 1;
	static final int READ_LEXEME = 2;
	static final int READ_STRING = 3;
	static final int READ_COMMENT_OR_LEXEME = 4;
	
	public PackageNameInputStream(InputStream stream)
	{
		in = stream;
	}
	
	// Initialize this stream (use for each new file):
	void init()
	{
		state = READ_SPACE;
		previous = 0;
		rest = 0;
	}
	
	// Read a C-style comment:
	void readCStyleComment() throws IOException
	{
		boolean seenStar = false;
		
		int c;
		
		while((c = in.read()) != -1)
		{
			if(c == '*')
			{
				seenStar = true;
				continue;
			}
				
			// Test for end:
			if(seenStar && c == '/')	// Found end
				return;
			
			// Nothing in particular, reset:
			seenStar = false;
		}
	}
	
	// Java-style comment
	void readJavaStyleComment() throws IOException
	{
		int c;
		
		// Find end of line:
		while((c = in.read()) != -1)
			if(c == '\n')
				return;	// Found one, good enough
		
		// End of file return.
	}
	
	// Read a String:
	void readString() throws IOException
	{
		// A quote directly after a backslash does not end the string. EOF also ends it.
		boolean seenBackSlash = false;
		
		int c;
		
		while((c = in.read()) != -1)
		{
			if(c == '\\')
			{
				seenBackSlash = true;
				continue;
			}
			
			if(c == '"' && !seenBackSlash)
				return;
			
			seenBackSlash = false;
		}
	}
	
	// Read a lexeme (a run of printable non-space characters)
	String readLexeme() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		
		while(true)
		{
			int c;
			
			// The pushed-back character is consumed before reading more.
			if(rest == 0)
				c = in.read();
			else
			{
				c = rest;
				rest = 0;
			}
		
			// Stop on EOF:
			if(c == -1)
			{
				// This is okay to return as a lexeme if at EOF:
				if(state == READ_COMMENT_OR_LEXEME)
				{
					StringBuffer comment = new StringBuffer();
					comment.append((char) previous);
					
					state = READ_SPACE;
					return comment.toString();
				}
				else if(state == READ_LEXEME)
				{
					// This is our last lexeme at EOF, return it:
					state = READ_SPACE;
					return sb.toString();
				}
				else	// Trailing spaces, for example
					return null;
			}
			
			switch(state)
			{
				case READ_SPACE:
					// If we're awaiting a lexeme, save the
					// character.  It needs to be readable
					// ASCII, but digits or non-digits are okay:
					if(c > ' ' && c < 127)
					{
						previous = c;
						
						// If this is a '/', hold for comments:
						if(c == '/')
						{
							state = READ_COMMENT_OR_LEXEME;
							continue;
						}
						
						// Check for string:
						if(c == '"')
						{
							state = READ_STRING;
							continue;
						}
						
						// Normal lexeme, start collecting
						state = READ_LEXEME;
						sb = new StringBuffer();	// Reset
						sb.append((char) c);
					}
					else
						continue;	// Keep looking
					break;
				
				// Deliberately falls through: c becomes the second character of a lexeme started
				// with previous.
				case READ_COMMENT_OR_LEXEME:
					// See if previous is still slash, and c is
					// either '*' or '/' for start of a comment:
					if(previous == '/' && c == '*')
					{
						readCStyleComment();
						state = READ_SPACE;
						break;
					}
					else if(previous == '/' && c == '/')
					{
						readJavaStyleComment();
						state = READ_SPACE;
						break;
					}
					else	// Join comment and lexeme as lexeme:
					{
						state = READ_LEXEME;
						sb = new StringBuffer();
						sb.append((char) previous);
					}
					// The current character continues the lexeme
				
				case READ_LEXEME:
					// Any non-space printable characters are okay
					if(c > ' ' && c < 127)
					{
						// Some handling of special terminating
						// characters:
						if(c == '/')
						{
							// '/' ends the lexeme and is held as a possible comment start, so
							// "a//x" yields "a" and then skips the comment.
							previous = c;
							state = READ_COMMENT_OR_LEXEME;
							return sb.toString();	// Return
						}
						else if(c == '"')
						{
							state = READ_STRING;
							// The quote is pushed back only to drive the next pass into
							// READ_STRING. readString then reads past the closing quote.
							rest = c;
							return sb.toString();	// Return
						}
						else if(c == ';')
						{
							// Toss statement terminator
							state = READ_SPACE;
							// "package a.b;" yields "a.b" with the semicolon dropped.
							return sb.toString();	// Return
						}
						
						// Otherwise, okay, add to lexeme:
						sb.append((char) c);
					}
					else	// Read whitespace, end symbol:
					{
						// Return lexeme:
						state = READ_SPACE;
						// The whitespace is pushed back and then skipped in READ_SPACE.
						rest = c;
						return sb.toString();
					}
					break;
				
				case READ_STRING:
					readString();
					state = READ_SPACE;
					break;
					
				default:
					// Error
					System.err.println("Invalid state "
						+ state);
					return "";
			}	// End switch
		}	// End while
	}
	
	/**
	 * Returns the lexeme after the first "package" outside comments and strings, or null at EOF.
	 */
	public String packageName() throws IOException
	{
		String lexeme;
		
		while((lexeme = readLexeme()) != null)
			if(lexeme.equals("package"))
				return readLexeme();
		
		// Didn't find "package" line
		return null;
	}
	
	/**
	 * Does nothing. The wrapped stream stays open.
	 */
	public void close()
	{
	}
}

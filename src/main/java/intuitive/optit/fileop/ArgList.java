package intuitive.optit.fileop;

import netscape.util.Vector;

/**
 * Class used to represent an argument list. Arguments can be added removed, added
 * only if missing. One can check if a given argument is present or not.
 */
 
public class ArgList
{
	Vector args=new Vector();

	/**
	 * Arguments come from CommandLineParser, so quotes and backslashes stay in each argument's
	 * text.
	 */
	public ArgList(String s)
	{
		CommandLineParser clp=new CommandLineParser(s.trim());
		String arg;
		while((arg=clp.readNextArgument())!=null)
		{
			args.addElement(arg);
		}
	}
	
	public void prependArgumentIfAbsent(String s)
	{
		int i=args.indexOf(s);
		if(i==-1)
		{
			args.insertElementAt(s,0);
		}
	}

	public void appendArgumentIfAbsent(String s)
	{
		int i=args.indexOf(s);
		if(i==-1)
		{
			args.addElement(s);
		}
	}

	public boolean containsArgument(String s)
	{
		int i=args.indexOf(s);
		if(i==-1)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public boolean containsArgumentStartingWith(String s)
	{
		int nb=args.count();
		for(int i=0;i<nb;i++)
		{
			if(((String)args.elementAt(i)).startsWith(s))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * After a removal the next element shifts into slot i, so i and nb step back to examine it.
	 */
	public void removeArgumentStartingWith(String s)
	{
		int nb=args.count();
		for(int i=0;i<nb;i++)
		{
			if(((String)args.elementAt(i)).startsWith(s))
			{
				args.removeElementAt(i);
				i--;
				nb--;
			}
		}
	}		
	
	public String toString()
	{
		StringBuffer sb=new StringBuffer();
		int nb=args.count();
		for(int i=0;i<nb;i++)
		{
			sb.append((String)args.elementAt(i));
			if(i<(nb-1))
			{
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	static class CommandLineParser
	{
		String body;
		int bodyLength;
		int currentIndex;
		static final int P_IDLE=0;
		static final int P_ARG=1;
		static final int P_DBLQUOTE=2;
		
		public CommandLineParser(String body)
		{
			this.body=body;
			bodyLength=body.length();
			currentIndex=0;
		}
		
		boolean isSpace(int c)
		{
			if((c==' ') || (c=='\t'))
			{
				return true;
			}
			return false;
		}
		
		/**
		 * An argument ends at a space or tab outside double quotes. A backslash-quote pair neither
		 * opens nor closes a quote. For example, -Dx="a b" c yields -Dx="a b" and then c.
		 */
		public String readNextArgument()
		{
			int state=P_IDLE;
			int currentArgStart=currentIndex;
			// states : 0 idle
			//          1 reading arg
			//			2 inside a string, a non-protected qoute 
			//			  has been encountered. so skip characters until the 
			//            unprotected quote is encountered
			char currentChar;
		root:
			while(currentIndex<bodyLength)
			{
				if(state==P_IDLE)
				{
					currentChar=body.charAt(currentIndex);
					if(!isSpace(currentChar))
					{
						// The argument starts here. Its first character is read in the P_ARG
						// state, so an opening quote is seen.
						state=P_ARG;
						currentArgStart=currentIndex;
						continue root;
					}
					currentIndex++;
				}
				else
				if(state==P_ARG)
				{
					if(isSpace(body.charAt(currentIndex)))
					{
						currentIndex++;
						// currentIndex already points past the space, hence the -1 to exclude it.
						String result=body.substring(currentArgStart,currentIndex-1);
						return result;
					}
					
					currentChar=body.charAt(currentIndex);
					
					// Protected double quote  means ''\"'' in the body.
					// Unprotected double quote means '"'  in the body.
					// We just encountered an unprotected quote so skip characters until
					// another unprotected quote
					if(currentChar=='"')
					{
						state=P_DBLQUOTE;
						currentIndex++;
						continue root;
					}
					else
					{
						// if we encounter a \" do not consider it
						if((currentChar=='\\') && (currentIndex<(bodyLength-1)))
						{
							char nextChar=body.charAt(currentIndex+1);
							if(nextChar=='"')
							{
								currentIndex++;
								currentIndex++;
								continue root;
							}
						}
					}
					currentIndex++;
				}
				else
				if(state==P_DBLQUOTE)
				{
					if(body.charAt(currentIndex)=='\\')
					{
						if(currentIndex<(bodyLength-1))
						{
							if(body.charAt(currentIndex+1)=='"')
							{
								currentIndex++;
								currentIndex++;
								continue root;
							}
						}
					}
					if(body.charAt(currentIndex)=='"')
					{
						state=P_ARG;
					}
					currentIndex++;
				}			
			}
			// Reaching the end inside quotes still returns the rest of the body. Null means only
			// spaces remained, which ends the constructor's loop.
			if((state==P_ARG) || (state==P_DBLQUOTE))
			{
				return body.substring(currentArgStart,bodyLength);
			}
			else
			{
				return null;
			}
		}
	}	
}

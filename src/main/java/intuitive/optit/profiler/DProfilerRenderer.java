/*
 * Turns profiler tree items into display text for a DProfilerDisplay, reading its duration,
 * precision, profiler type and method precision on every call so the text follows the current
 * settings.
 */
package intuitive.optit.profiler;

import intuitive.msg.PNode;
import intuitive.optit.OptItUtil;
import intuitive.optit.StringRenderer;

class DProfilerRenderer extends StringRenderer
{
DProfilerDisplay parent;

public DProfilerRenderer(DProfilerDisplay parent_)
{
	parent = parent_;
}
public String stringForObject(Object obj)
{
String tmpString;
	if (obj instanceof PNode)
	{
	PNode tmpNode=(PNode)obj;
		String tmpPctString;
		String tmpTimeString;
		tmpPctString= OptItUtil.percentageString(tmpNode.totalTime(), parent.profileDuration);
		tmpTimeString= OptItUtil.stringForTime(tmpNode.totalTime(), (parent.currentPrecision == 1));
		// Type 0 gives "pct% - time - label()", other types add the invocation count as "N inv.";
		// a "(source:line)" suffix follows only when method precision is off and both line and
		// source are known.
		if (parent.currentProfilerType ==  0)
		{
			tmpString=tmpPctString+"% - "+tmpTimeString+ " - "+tmpNode.label()+"()";
		}
		else
		{
			tmpString=tmpPctString+" % - "+tmpTimeString+ " - "+tmpNode.invocationCount()+" inv. - "+tmpNode.label()+"()";
		}
		if (!parent.currentMethodPrecision && (tmpNode.firstLineNumber() != -1) && (tmpNode.sourceName() != null))
			tmpString += " ("+tmpNode.sourceName()+":"+tmpNode.firstLineNumber()+")";
	}
	else if (obj instanceof ProfilerDisplay)
	{
		tmpString=((ProfilerDisplay)obj).title();
	}
	else if (obj instanceof String)
	{
		tmpString=(String)obj;
	}
	else
	{
		tmpString="Unknown stuff";
	}
	return tmpString;
}
}

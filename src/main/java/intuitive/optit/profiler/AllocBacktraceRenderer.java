/*
 * Renders allocation tree rows: the main string is a node's percentage of instanceCount, and the
 * second string is short method or line text from the profiler process. setProcess,
 * setInstanceCount and setDisplaysMethods must be called before rendering PCGraph nodes, because
 * both string methods read the values they set.
 */
package intuitive.optit.profiler;

import intuitive.msg.PCGraph;
import intuitive.optit.OptItUtil;
import intuitive.optit.StringRenderer;
import intuitive.optit.VMProcess;

import netscape.application.Font;

class AllocBacktraceRenderer extends StringRenderer
{
  boolean displaysMethods;
  int instanceCount;
  ProfilerProcess vmp;
  
public AllocBacktraceRenderer()
{
  super();
}


public boolean hasOtherString()
{
  return true;
}


public void setFont(Font aFont)
{
  super.setFont(aFont);
  // Reserves the width of the widest percentage text, "100.0% ", so the second strings line up. fm
  // is read after super.setFont so that the width matches the new font.
  marginBeforeOtherString = fm.stringSize("100.0% ").width;
}


public void setProcess(VMProcess aVMProcess)
{
  vmp = (ProfilerProcess)aVMProcess;
}


public String otherStringForObject(Object anObject)
{
  // Only PCGraph nodes get a second string, so the AllocBacktrace root row shows its title alone.
  if (anObject instanceof PCGraph) 
      if (displaysMethods)
          return vmp.shortStringRepresentationForMethod(((PCGraph)anObject).pc());
      else
          return vmp.shortStringRepresentationForPC(((PCGraph)anObject).pc());
  else
  return null;
}

public String stringForObject(Object anObject)
{
 String result;

  if (anObject instanceof PCGraph) 
  {
      PCGraph pcNode = (PCGraph)anObject;
      String usage = OptItUtil.percentageString(pcNode.usedCount(),instanceCount);
      if (displaysMethods)
          result = usage+"%";
      else
          result = usage+"%";
      return result;
  }
  else
  if (anObject instanceof AllocBacktrace) 
  {
      return ((AllocBacktrace)anObject).title();
  }
  return "";
}


public void setDisplaysMethods(boolean aBool) 
{
  displaysMethods = aBool;
}
public void setInstanceCount(int instanceCount) 
{
  this.instanceCount=instanceCount;
}

}

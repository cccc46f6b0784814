/*
 * Formats a PCGraph node as its share of samples, its elapsed time and the short method or PC
 * name, using values the owner supplies through the setters. Until set, these fields stay at zero,
 * false and null.
 */
package intuitive.optit.profiler;

import intuitive.msg.PCGraph;
import intuitive.optit.OptItUtil;
import intuitive.optit.StringRenderer;
import intuitive.optit.VMProcess;

class ProfilerDisplayRenderer extends StringRenderer  {
    int samplingPeriod;
    int sampleCount;
    boolean displaysMethods;
    ProfilerProcess vmp;

	public ProfilerDisplayRenderer() {
	}

	void setDisplaysMethods(boolean bool) {
		displaysMethods = bool;
	}

	void setSamplingPeriod(int period) {
		samplingPeriod = period;
	}

	void setSampleCount(int count) {
		sampleCount = count;
	}

	void setProcess(VMProcess process) {
		vmp = (ProfilerProcess)process;
	}

	public String stringForObject(Object obj) {
		String str;
	
		if(obj instanceof PCGraph) {
			PCGraph frGr = (PCGraph)obj;
			// Same arithmetic as the extracter: usedCount over sampleCount gives the percentage,
			// and usedCount times samplingPeriod gives the time.
			String perc = OptItUtil.percentageString((long)frGr.usedCount(), (long)sampleCount);
			String time = OptItUtil.stringForTime(frGr.usedCount()*samplingPeriod, false);
			if(displaysMethods == true) {
				str = perc + " % - " + time + " " + vmp.shortStringRepresentationForMethod(frGr.pc());
			} else {
				str = perc + " % - " + time + " " + vmp.shortStringRepresentationForPC(frGr.pc());
			}
		} else if(obj instanceof ProfilerDisplay)
			str = ((ProfilerDisplay)obj).title();
		else
			str="Unknown stuff";
		return str;
	}
}

// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.primetime.build.BuildListener.
package com.borland.primetime.build;

import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

public interface BuildListener {
    void buildStart(BuildProcess process);

    void buildFinish(BuildProcess process);

    void buildStatus(BuildProcess process, String text, boolean important);

    void buildMessage(BuildProcess process, String url, String text);

    void buildProblem(BuildProcess process, Project project, Url file, boolean isWarning,
                      String text, int line, int column, String modMessage);
}

// Stand-in for JBuilder 3.5's OpenTools API, plain: com.borland.jbuilder.JBuilderMenu, the IDE's menu
// groups that OpenTools add to.
package com.borland.jbuilder;

import com.borland.primetime.actions.ActionGroup;

public class JBuilderMenu {
    public static ActionGroup GROUP_Tools = new ActionGroup("Tools", 'T', "Tools");
}

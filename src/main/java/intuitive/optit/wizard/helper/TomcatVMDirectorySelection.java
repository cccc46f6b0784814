/*
 * Supplies the default VM directory for the server wizard. A stored VMDirectory wins, then
 * JAVA_HOME if that path exists, then JAVAHOME if it exists, otherwise the placeholder My
 * computer.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;

import netscape.util.Hashtable;

public class TomcatVMDirectorySelection extends VMDirectorySelection {
    public String defaultDirectorySelection( Hashtable context ) {
        String str = (String) context.get( "VMDirectory" );
        if ( str == null ) {
            String javaEnvHome = Native.getenv( "JAVA_HOME" );
            // A JAVA_HOME that is unset or names a missing path is replaced by JAVAHOME, which
            // gets the same existence check below.
            if(javaEnvHome == null || !Native.pathExists(javaEnvHome))
                javaEnvHome = Native.getenv( "JAVAHOME" );

            if( ( javaEnvHome != null ) && ( Native.pathExists( javaEnvHome ) ) )
                return javaEnvHome;
            else
                return "My computer";
        }
        else return str;
    }

}

/*
 * Checks and records the server install directory chosen in a directory step. A path is usable
 * when it holds localconfig/atg/dynamo together with bin, either directly or under home.
 */
package intuitive.optit.wizard.helper;

import intuitive.optit.Native;
import intuitive.optit.wizard.DirectorySelectionHelper;

import java.io.File;

import netscape.util.Hashtable;

public class DynamoDirectorySelection
    implements DirectorySelectionHelper
{
    public boolean directoryCanBeUsed(Hashtable params,
        String path)
    {
        if( (Native.pathIsDirectory(path + File.separator+
            "localconfig"+File.separator+
            "atg"+File.separator+
            "dynamo") && 
            Native.pathExists(path+File.separator+"bin") 
          ) ||
          (
           Native.pathIsDirectory(path + File.separator+
            "home"+File.separator+"localconfig"+File.separator+
            "atg"+File.separator+
            "dynamo") && 
            Native.pathExists(path+File.separator+"home"+File.separator+"bin") 
           )
            )
        {
            return true;
        }
        return false;
    }
    /**
     * A selection already stored in the parameters takes priority over the directory the platform
     * detects.
     */
    public String defaultDirectorySelection(Hashtable params)
    {
        String directory;
        directory = (String)params.get("DynamoDirectory");
        if(directory == null)
        {
            directory = Native.getDynamoDirectory();
        }
        return directory;
    }
    public void setDirectorySelection(Hashtable params, 
        String path)
    {
        // The path is stored only when usable, but the version is always set: "4" when the config
        // tree sits directly under the path, otherwise "5".
        if(directoryCanBeUsed(params,path))
        {
            params.put("DynamoDirectory",path);
        }
        if(Native.pathIsDirectory(path + 
            File.separator+
            "localconfig"+
            File.separator+
            "atg"+
            File.separator+
            "dynamo")  )
        {
            params.put("DynamoVersion","4");
        }
        else
        {
            params.put("DynamoVersion","5");
        }
    }
}

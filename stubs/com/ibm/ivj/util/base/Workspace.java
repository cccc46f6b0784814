// Stand-in for VisualAge for Java's tool API (com.ibm.ivj.util.base), plain: Workspace, the tool options only.
// They are kept as <name>.dat files (Java serialization of the value) in the tool's data
// directory, given by the system property ivj.tooldata (default: the plug-in's folder under ivjtools/tooldata),
// where the setup wizard writes them too.
package com.ibm.ivj.util.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Workspace {
    File dir = new File(System.getProperty("ivj.tooldata", "ivjtools/tooldata/OptimizeItPlugin"));

    File file(String key) {
        return new File(dir, key + ".dat");
    }

    public boolean testToolOptions(String key) throws IvjException {
        return file(key).isFile();
    }

    public ToolData getToolOptions(String key) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(key)))) {
            return new ToolData(key, in.readObject());
        } catch (Exception e) {
            return null;
        }
    }

    public void setToolOptions(ToolData data) {
        dir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(data.key)))) {
            out.writeObject((Serializable) data.data);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void clearToolOptions(String key) {
        file(key).delete();
    }
}

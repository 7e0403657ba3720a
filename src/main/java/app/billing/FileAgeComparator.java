/*
 * Orders files by modification time, oldest first. Any name not starting with bmd_ counts as
 * Long.MAX_VALUE, so it sorts after all bmd_ files.
 */
package app.billing;

import java.io.File;
import java.util.Comparator;

public class FileAgeComparator implements Comparator {
    public final AppStorage storage;

    public FileAgeComparator(AppStorage storage) {
        this.storage = storage;
    }

    // files not named bmd_* sort last
    public long getModifiedTime(File f) {
        return (!f.getName().startsWith("bmd_")) ? Long.MAX_VALUE : f.lastModified();
    }
    @Override
    public int compare(Object o1, Object o2){
        File a = (File)o1; File b = (File)o2;
        long t1 = getModifiedTime(a);
        long t2 = getModifiedTime(b);
        // An explicit comparison instead of subtraction avoids long overflow against MAX_VALUE.
        return t1 > t2 ? 1 : (t1 == t2) ? 0 : -1 ;
    }
}

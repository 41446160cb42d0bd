/*
 * Provides one lazily created Pathfinder license manager, shared through a synchronized getter,
 * and a helper that starts any given license manager from preferences, using the license directory
 * and license server keys in MerlinPrefs.
 */
package merlin;

import java.util.Collections;

import thunderheadeng.license3.LicenseManager;
import thunderheadeng.util.TeciProps;

public class PathfinderLM extends LicenseManager {
    private static PathfinderLM d_instance = null;
    
    public PathfinderLM() {      
        super("Pathfinder", "<>", "2018.04", Collections.emptySet());
    }
    
    public static synchronized PathfinderLM getInstance() {
        if(d_instance == null) {
            d_instance = new PathfinderLM();
        }
        return d_instance;
    }
    
    public static boolean startFromPrefs(LicenseManager lm, TeciProps prefs) {
        return lm.startFromPrefs(prefs, MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSEDSERVER_PROP);
    }
}

package merlin;

import java.util.StringTokenizer;

/** Version information for Merlin. */
public class Version {
    
    /** Name of Merlin */
    public static final String NAME = "Pathfinder";
    
    public static final String FULL_NAME;
    
    public static final String BASE_TITLE;
    
    public static final String BITS = is64Bit() ? "x64" : "x86";
    
    /** The revision number. */
    public static final String REVISION = "2018.2.0417";
    /** LM version */
    public static final String LM_VERSION = "2018.04";
    
    static {
        // Tokenize the revision number so we can get the version number and the build number.
        StringTokenizer st = new StringTokenizer(REVISION, ".");
        // This is checked only when assertions are enabled.
        assert(st.countTokens() >= 2);
        
        String version = st.nextToken();
        // Only the first token is used: "2018.2.0417" gives "Pathfinder 2018", plus " x64" on a
        // 64-bit JVM.
        FULL_NAME = String.format("%s %s%s", NAME, version, (is64Bit() ? " x64" : ""));
        BASE_TITLE = FULL_NAME;
    }
    
    public static boolean is64Bit() {        
        String arch = System.getProperty("sun.arch.data.model", null);
        
        // Without sun.arch.data.model, any "64" in the VM name counts as 64-bit.
        if(arch == null) {
            String name = System.getProperty("java.vm.name").toLowerCase();
            return name.indexOf("64") >= 0;
        } 
        else {
            return arch.equals("64");
        }
    }
}

/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): nothing is drawn; this keeps what it is given. */
package thunderheadeng.scene3d.nativebuffered;

/** Graphics adapter detection. The stand-in has no graphics hardware access: it reports a generic adapter and no capabilities. */
public class RenderWindow {
    public enum Adapter { NVIDIA, ATI, INTEL, OTHER }

    public static class DeviceInfo {
        public final String desc;

        public DeviceInfo(String desc) {
            this.desc = desc;
        }
    }

    public static Adapter detectAdapter() {
        return Adapter.OTHER;
    }

    public static DeviceInfo getPrimaryDisplayAdapterInfo() {
        return new DeviceInfo("Stand-in renderer (no 3D drawing)");
    }

    /** Tests the capabilities in the mask; returns the bits supported (none). */
    public static int testCapabilities(int mask) {
        return 0;
    }
}

package app.util;

// Four-byte tags: three ASCII digits followed by a NUL byte.
public class Markers {
    /**
     * Each array is one shared instance, so a write through any reference is seen by every reader.
     */
    public static final byte[] VERSION_010 = {48, 49, 48, 0};
    public static final byte[] VERSION_005 = {48, 48, 53, 0};
    public static final byte[] VERSION_001 = {48, 48, 49, 0};
}

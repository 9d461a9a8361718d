// Stand-in for the host platform's API, not its code: localised texts; this stand-in has one language.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType) {
        return text;
    }
}

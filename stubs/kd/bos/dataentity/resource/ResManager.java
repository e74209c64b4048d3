// Stand-in for the host platform's ResManager: texts are kept as written; with arguments, {n} and then
// %s-style placeholders are filled.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        String filled = text;
        for (int i = 0; i < args.length; i++) {
            filled = filled.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return filled.contains("%") ? String.format(filled, args) : filled;
    }
}

/**
 * Loads each SpLib once per file name and keeps every one in a static array; later requests for
 * the same name return the kept instance.
 */
public final class SpLibManager {
    public static SpLib[] libs;

    public SpLibManager() {
    }

    public static SpLib getSpLib(String fileName, String dirPath) {
        SpLib result = null;
        boolean cached = false;

        // Matches by file name alone; dirPath is not compared.
        for(int idx = 0; libs != null && idx < libs.length; ++idx) {
            if (libs[idx].fileName.equals(fileName)) {
                if (GameMIDlet.self.debug) {
                    System.out.println(new StringBuffer().append("重用旧的spLib:").append(fileName).toString());
                }

                result = libs[idx];
                cached = true;
                break;
            }
        }

        if (!cached) {
            if (GameMIDlet.self.debug) {
                System.out.println(new StringBuffer().append("生成新的spLib:").append(fileName).toString());
            }

            result = new SpLib();
            result.load(fileName);
            result.loadImages(dirPath);
            // Cutting happens only when the cutSpLibImg flag is on, after the images are loaded.
            if (GameMIDlet.self.cutSpLibImg) {
                result.cutAll();
            }

            if (libs == null) {
                libs = new SpLib[1];
            } else {
                // Grows by exactly one slot, so the new entry is always the last.
                SpLib[] expanded = new SpLib[libs.length + 1];
                System.arraycopy(libs, 0, expanded, 0, libs.length);
                libs = expanded;
            }

            libs[libs.length - 1] = result;
        }

        return result;
    }
}

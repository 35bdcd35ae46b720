/**
 * Caches sprite libraries by file name in a static array shared by all callers. getOrCreateSpLib
 * returns the first cached entry whose fileName equals name, and on such a hit imagePath is
 * ignored. On a miss it loads the library and its images, cuts them when cutSpLibImg is set, and
 * appends the new library by copying the cache into an array one longer.
 */
public final class SpLibRegistry {
 public static SpLib[] libs;

 public static SpLib getOrCreateSpLib(String name, String imagePath) {
    SpLib lib = null;
    boolean found = false;

    int index;
    for(index = 0; libs != null && index < libs.length; ++index) {
       if(libs[index].fileName.equals(name)) {
          if(GameMIDlet.self.debug) {
             System.out.println(new StringBuffer().append("重用旧的spLib:").append(name).toString());
          }

          lib = libs[index];
          found = true;
          break;
       }
    }

    if(!found) {
       if(GameMIDlet.self.debug) {
          System.out.println(new StringBuffer().append("生成新的spLib:").append(name).toString());
       }

       lib = new SpLib();
       lib.load(name);
       lib.loadImages(imagePath);
       if(GameMIDlet.self.cutSpLibImg) {
          lib.cutAll();
       }

       if(libs == null) {
          libs = new SpLib[1];
       } else {
          SpLib[] grown = new SpLib[libs.length + 1];
          System.arraycopy(libs, 0, grown, 0, libs.length);
          libs = grown;
       }

       libs[libs.length - 1] = lib;
    }

    return lib;
 }
}

/*
 * Stand-in for the customised native player tv.danmaku.ijk.media.player.IjkMediaPlayer (not
 * served): there is no native library to load or profile, so these calls do nothing.
 */
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer {

    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }
}

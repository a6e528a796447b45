/*
 * Stand-in for the customised player's options tv.danmaku.ijk.media.widget.IjkMpOptions (not
 * served): it keeps the options it is given.
 */
package tv.danmaku.ijk.media.widget;

import java.util.HashMap;
import java.util.Map;

public class IjkMpOptions {
    private final Map<String, Object> playerOptions = new HashMap<>();

    public static IjkMpOptions defaultOptions() {
        return new IjkMpOptions();
    }

    public void setPlayerOption(String name, long value) {
        playerOptions.put(name, value);
    }

    public void setPlayerOption(String name, String value) {
        playerOptions.put(name, value);
    }
}

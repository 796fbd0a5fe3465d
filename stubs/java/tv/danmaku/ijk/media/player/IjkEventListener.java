// Stand-in for ijkplayer's IjkEventListener (ijkplayer is not available here).
package tv.danmaku.ijk.media.player;

/**
 * Receives every IjkMediaPlayer event as a code with two int arguments and an optional object.
 */
public interface IjkEventListener {
    void onEvent(IjkMediaPlayer mp, int what, int arg1, int arg2, Object obj);
}

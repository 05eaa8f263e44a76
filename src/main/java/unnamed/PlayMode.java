package unnamed;

/**
 * State of the app's media player: 0 stopped, 1 playing, 2 paused.
 */
public class PlayMode
{
    public static int mode = 0;
}

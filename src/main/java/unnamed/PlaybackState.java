package unnamed;

/**
 * Playback flags shared by the screens: active while the player screen plays a list file,
 * listOpen while the list's mini player shows a file.
 */
public class PlaybackState
{
    private static boolean active;
    private static boolean listOpen;

    public static boolean isActive()
    {
        return active;
    }

    public static void setActive(boolean value)
    {
        active = value;
    }

    public static boolean isListOpen()
    {
        return listOpen;
    }

    public static void setListOpen(boolean value)
    {
        listOpen = value;
    }
}

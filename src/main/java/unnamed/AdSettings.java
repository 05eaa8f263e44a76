package unnamed;

/**
 * The app's ad switches. The app is unpaid: the ads show, and nothing in the app removes them.
 */
public class AdSettings
{
    public static final boolean adsEnabled = true;
    public static final boolean showAds = true;
    public static final boolean adsRemoved = false;
}

package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * SKELETON: the player's pages (to be written).
 */
public class PlayerPagerAdapter extends FragmentPagerAdapter
{
    private int pageMode = 1;

    public PlayerPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    public void setPageMode(int mode)
    {
        pageMode = mode;
    }

    @Override
    public Fragment getItem(int position)
    {
        return new Fragment();
    }

    @Override
    public int getCount()
    {
        return pageMode;
    }
}

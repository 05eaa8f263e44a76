/*
 * Sets the watched view to GONE once its animation ends, so a view animated out stays hidden and
 * gives up its layout space; start and repeat need no action.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the animated view when its animation ends.
 */
public class ViewAnimationListener implements Animation.AnimationListener
{
    private final View view;

    public ViewAnimationListener(Context context, View view)
    {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}

package media.converter.base.util;

import android.view.View;

/**
 * A click listener that hands the clicked view to {@link #onViewClick(View)}.
 */
public abstract class ViewClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        onViewClick(view);
    }

    public abstract void onViewClick(View view);
}

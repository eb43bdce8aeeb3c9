/*
 * A screen implements this callback pair inline to act on a row by its adapter position.
 */
package net.calvaria.krdrive.utils;

import android.view.View;

/**
 * Told by RecyclerTouchListener which item of a list was tapped or long-pressed.
 */
public interface ClickListener {
    void onClick(View view, int position);

    void onLongClick(View view, int position);
}

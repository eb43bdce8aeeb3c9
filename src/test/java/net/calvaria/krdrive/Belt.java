/*
 * Shared Robolectric setup for the screen tests. recordClips hooks ShadowMediaPlayer so that each
 * data source given to any player is logged by its raw-resource field name, and played drains that
 * log. tap, longPress, pick and henshin drive the UI and advance the paused main looper, so
 * assertions see clips and views as they stand after that simulated time.
 */
package net.calvaria.krdrive;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test helpers: every clip lasts 300 ms and is recorded by its raw name when a player is given it;
 * taps and long presses reach list items as touch events.
 */
final class Belt {
    /**
     * Static, so it outlives a single test; recordClips clears it at each setup.
     */
    static final List<String> clips = new ArrayList<>();

    private Belt() {
    }

    static void recordClips() throws IllegalAccessException {
        Map<DataSource, String> names = new HashMap<>();
        // Each field of R.raw holds a resource id. The key is the DataSource a player would get
        // for that id's URI, so a lookup by source gives back the field name.
        for (Field raw : R.raw.class.getFields()) {
            names.put(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri(raw.getInt(null))), raw.getName());
        }
        clips.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            clips.add(names.get(source));
            // Every clip reports a 300 ms duration and no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    static Uri uri(int raw) {
        // Must match RingtoneActivity's URI form and package, or the DataSource keys will not
        // equal the players' sources.
        return Uri.parse("android.resource://net.calvaria.krdrive/" + raw);
    }

    static String name(int raw) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(raw);
    }

    /** The clips recorded since the last call, less button clicks and the waiting loop. */
    static List<String> played() {
        // For example, a log of click_a, extra_hissatsu, waiting_wild gives just extra_hissatsu.
        List<String> played = clips.stream().filter(c -> !c.startsWith("click_") && !c.contains("wait"))
                .collect(Collectors.toList());
        clips.clear();
        return played;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    static void tap(RecyclerView list, int position) {
        View item = press(list, position);
        list.dispatchTouchEvent(event(MotionEvent.ACTION_UP, item));
        // Runs anything the tap posted for immediate execution.
        idle(0);
    }

    static void longPress(RecyclerView list, int position) {
        View item = press(list, position);
        // Advances past the long-press timeout so the detector's delayed message fires onLongPress
        // before the finger lifts.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        list.dispatchTouchEvent(event(MotionEvent.ACTION_UP, item));
    }

    private static View press(RecyclerView list, int position) {
        // A row has a view holder only once it is laid out, so it is scrolled into view and the
        // looper is idled first.
        list.scrollToPosition(position);
        idle(0);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        list.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, item));
        return item;
    }

    private static MotionEvent event(int action, View item) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are in the list's own space, at the row's centre: a row from left 0 to right
        // 200 and top 100 to bottom 300 is touched at 100, 200.
        return MotionEvent.obtain(now, now, action, (item.getLeft() + item.getRight()) / 2f,
                (item.getTop() + item.getBottom()) / 2f, 0);
    }

    /** From the start or from resetAll: opens the car picker, picks the car and waits while it goes in. */
    static void pick(DriveHenshinBeltActivity belt, int car) {
        (belt.firstRun ? belt.btnTunnel : belt.btnCar).performClick();
        idle(0);
        tap(belt.gvCar, car);
        idle(2000);
        played();
    }

    /** Picks the car as pick does, then taps it to henshin. */
    static void henshin(DriveHenshinBeltActivity belt, int car) {
        pick(belt, car);
        belt.btnTunelCar.performClick();
        idle(3000);
        played();
    }
}

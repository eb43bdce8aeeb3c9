/*
 * Runs RingtoneActivity under Robolectric with its list laid out, so rows get real touch events
 * from Belt. Player state and data source are read from ShadowMediaPlayer, and the write-settings
 * right is switched through the shadow AppOpsManager.
 */
package net.calvaria.krdrive;

import static net.calvaria.krdrive.Belt.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;

import net.calvaria.krdrive.utils.DataCollection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingtoneActivityTest {
    private RingtoneActivity screen;
    private RecyclerView list;

    @Before
    public void startScreen() throws Exception {
        Belt.recordClips();
        screen = Robolectric.buildActivity(RingtoneActivity.class).setup().get();
        list = (RecyclerView) screen.findViewById(R.id.recyclerview_ringtone);
    }

    @Test
    public void listsEveryRingtone() {
        // 184 matches the ringtone tables checked in DataCollectionTest.
        assertEquals(184, list.getAdapter().getItemCount());
    }

    @Test
    public void aTapPlaysThatEntryAndReleasesTheOneBefore() {
        Belt.tap(list, 1);
        MediaPlayer first = screen.mpRingtone;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        // A source equal to the one built from soundRingtone[1] proves that the tap's position
        // reached ringtoneUri unchanged.
        assertEquals(DataSource.toDataSource(screen, uri(DataCollection.soundRingtone[1])), shadowOf(first).getDataSource());

        Belt.tap(list, 5);
        // The second tap must build a new player and leave the first in END, released by
        // clearSound.
        assertNotSame(first, screen.mpRingtone);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(DataSource.toDataSource(screen, uri(DataCollection.soundRingtone[5])), shadowOf(screen.mpRingtone).getDataSource());
    }

    @Test
    public void aLongPressSetsTheRingtoneOrAsksForTheRightToWriteSettings() {
        // MODE_ERRORED denies the right, so the long press only opens the settings screen for this
        // package.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Belt.longPress(list, 2);
        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals(Uri.parse("package:net.calvaria.krdrive"), asked.getData());
        // Still null, so nothing was written without the right.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The same position again, now allowed: the stored URI and the toast text both come from
        // entry 2.
        Belt.longPress(list, 2);
        assertEquals(uri(DataCollection.soundRingtone[2]), RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertEquals(screen.getString(R.string.ringtone_set, DataCollection.nameRingtone[2]), ShadowToast.getTextOfLatestToast());
    }

    private void allowWriteSettings(int mode) {
        // Sets the app-op behind the write-settings right for this app's uid and package.
        shadowOf(screen.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void backReleasesThePlayerAndLeaves() {
        Belt.tap(list, 0);
        MediaPlayer player = screen.mpRingtone;
        screen.onBackPressed();
        // Back must release the playing player, not only leave the screen.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(screen.isFinishing());
    }
}

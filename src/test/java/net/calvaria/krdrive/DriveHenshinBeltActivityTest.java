/*
 * Drives DriveHenshinBeltActivity under Robolectric, with a fresh activity for each test and media
 * players that only log their clips. Each test asserts the exact clip sequence, view states and
 * images after a scripted run of clicks and looper time. played is called between steps, so each
 * assertion covers only the clips of the step just taken.
 */
package net.calvaria.krdrive;

import static java.util.Arrays.asList;
import static net.calvaria.krdrive.Belt.henshin;
import static net.calvaria.krdrive.Belt.idle;
import static net.calvaria.krdrive.Belt.imageOf;
import static net.calvaria.krdrive.Belt.name;
import static net.calvaria.krdrive.Belt.played;
import static net.calvaria.krdrive.Belt.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.calvaria.krdrive.utils.DataCollection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class DriveHenshinBeltActivityTest {
    private ActivityController<DriveHenshinBeltActivity> controller;
    private DriveHenshinBeltActivity belt;

    @Before
    public void startBelt() throws Exception {
        // Clips are hooked before the activity is built, so sounds started during setup are
        // recorded too.
        Belt.recordClips();
        controller = Robolectric.buildActivity(DriveHenshinBeltActivity.class).setup();
        belt = controller.get();
    }

    @Test
    public void startsBeforeTheFirstRun() {
        assertTrue(belt.btnTunnel.isEnabled());
        assertFalse(belt.btnTunelCar.isEnabled());
        assertEquals(View.GONE, belt.gvCar.getVisibility());
        assertEquals(View.GONE, belt.gvTridoron.getVisibility());
        assertEquals(View.GONE, belt.btnCar.getVisibility());
        assertEquals(View.GONE, belt.adView.getVisibility());
    }

    @Test
    public void literalRawIdsReachTheirClips() {
        // These literal ids must still name these raw entries. Adding or removing resources can
        // renumber generated ids, and this test catches that.
        assertEquals("extra_suara_henshin", name(2131165270));
        assertEquals("waiting_wild", name(2131165368));
    }

    @Test
    public void tunnelTapOpensTheCarPickerAndAPickInsertsThatCar() {
        belt.btnTunnel.performClick();
        idle(0);
        assertEquals(View.VISIBLE, belt.gvCar.getVisibility());
        // 31 matches the length of the car tables checked in DataCollectionTest.
        assertEquals(31, belt.gvCar.getAdapter().getItemCount());
        assertFalse(belt.btnTunnel.isEnabled());

        tap(belt.gvCar, 3);
        assertEquals(View.GONE, belt.gvCar.getVisibility());
        assertEquals(DataCollection.showImage[3], imageOf(belt.btnCar));
        assertEquals(View.VISIBLE, belt.imInsertCar.getVisibility());
        assertTrue(belt.btnTunelCar.isEnabled());
        assertEquals(asList("extra_suara_insert_car"), played());
    }

    @Test
    public void firstRunCarTapPlaysTheIntroAndHenshinThenResets() {
        Belt.pick(belt, 3);

        belt.btnTunelCar.performClick();
        // Three seconds of looper time lets the whole chain of 300 ms clips finish before played
        // drains the log.
        idle(3000);
        assertEquals(asList("extra_suara_henshin", "extra_suara_drive2", "henshin_fruits_intro", "henshin_fruits_e"), played());
        assertEquals(DataCollection.iconTire[3], imageOf(belt.icTire));
        assertEquals(View.VISIBLE, belt.icTire.getVisibility());
        assertTrue(belt.btnCar.isEnabled());
    }

    @Test
    public void aLaterPickGoesOutAndInThenHenshinsStraightAway() {
        henshin(belt, 0);
        belt.btnCar.performClick();
        assertEquals(View.VISIBLE, belt.gvCar.getVisibility());
        tap(belt.gvCar, 5);
        // A later pick plays two other clips before the insert clip, and the next car tap then
        // plays only two clips, without the first-run openers.
        idle(1000);
        assertEquals(asList("extra_tire_koukan", "extra_tire_koukan_e", "extra_suara_insert_car"), played());

        belt.btnTunelCar.performClick();
        idle(3000);
        assertEquals(asList("henshin_formula_intro", "henshin_formula_e"), played());
    }

    @Test
    public void carTapsWhileInsertedPlayAttackOneTwiceThenAttackThree() {
        henshin(belt, 1);
        // Taps 400 ms apart let each 300 ms clip finish before the next tap, so the number of
        // taps, not overlap, decides the third clip.
        for (int i = 0; i < 3; i++) {
            belt.btnTunelCar.performClick();
            idle(400);
        }
        assertEquals(asList(name(DataCollection.soundCarAttack1[1]), name(DataCollection.soundCarAttack1[1]),
                name(DataCollection.soundCarAttack3[1])), played());
    }

    @Test
    public void tunnelThenCarPlaysTheFullAttack() {
        // The index is looked up by name rather than fixed, so reordering the car tables keeps
        // this case meaningful.
        int dreamVegas = asList(DataCollection.nameCar).indexOf("Dream Vegas");
        int[] cars = {0, dreamVegas, 2};
        // Car 2 expects no third clip, unlike car 0 and Dream Vegas.
        List<?>[] expected = {
                asList("extra_hissatsu", "extra_full_throttle", name(DataCollection.soundCarAttack1[0])),
                asList("extra_hissatsu", "extra_full_throttle_dream_vegas", name(DataCollection.soundCarAttack1[dreamVegas])),
                asList("extra_hissatsu", "extra_full_throttle")};
        for (int i = 0; i < cars.length; i++) {
            henshin(belt, cars[i]);
            belt.btnTunnel.performClick();
            idle(100);
            belt.btnTunelCar.performClick();
            idle(3000);
            assertEquals(expected[i], played());
            // After its attack, each car's own logo is on the ring.
            assertEquals(DataCollection.logoTire[cars[i]], imageOf(belt.imRingLogo));
        }
    }

    @Test
    public void attackButtonOpensTheTirePickerAndATireCombines() {
        // With car 10 the attack button is visible after henshin, so the Tridoron tests use that
        // car.
        henshin(belt, 10);
        assertEquals(View.VISIBLE, belt.btnAttackTridoron.getVisibility());
        belt.btnAttackTridoron.performClick();
        assertEquals(View.VISIBLE, belt.gvTridoron.getVisibility());
        // 7 matches the length of the Tridoron tables.
        assertEquals(7, belt.gvTridoron.getAdapter().getItemCount());

        tap(belt.gvTridoron, 4);
        idle(1000);
        assertEquals(asList("tridoron_come_on", name(DataCollection.soundComboTridoron[4]), "tridoron_attact_finish_1"), played());
        assertEquals(DataCollection.iconTireTridoron[4], imageOf(belt.icTire));
    }

    @Test
    public void tunnelTapWithATireChosenPlaysTheTridoronAttack() {
        henshin(belt, 10);
        belt.btnAttackTridoron.performClick();
        tap(belt.gvTridoron, 2);
        idle(1000);
        played();

        belt.btnTunnel.performClick();
        // The ring logo steps through frames on a timer: im_ring_go_2 by 700 ms, im_ring_go_3 by
        // 1000 ms, and back to im_ring_drive by 2000 ms.
        idle(700);
        assertEquals(R.drawable.im_ring_go_2, imageOf(belt.imRingLogo));
        idle(300);
        assertEquals(R.drawable.im_ring_go_3, imageOf(belt.imRingLogo));
        idle(1000);
        assertEquals(asList("extra_sound_14", "tridoron_grand_prix", "extra_hissatsu", "extra_full_throttle",
                "tridoron_grand_prix", "tridoron_grand_prix_efect_3"), played());
        assertEquals(R.drawable.im_ring_drive, imageOf(belt.imRingLogo));
    }

    @Test
    public void backHidesAnOpenPickerFirstThenLeaves() {
        belt.btnTunnel.performClick();
        // Back works in two stages: it closes an open picker first, and only the next Back
        // finishes the activity and nulls mpWaiting.
        belt.onBackPressed();
        assertEquals(View.GONE, belt.gvCar.getVisibility());
        assertFalse(belt.isFinishing());

        belt.onBackPressed();
        assertTrue(belt.isFinishing());
        assertNull(belt.mpWaiting);
    }

    @Test
    public void eachNewClipReleasesThePlayerItReplacesSoBackSilencesEverything() {
        henshin(belt, 1);
        // Collects the players that the following clicks replace; by the last click each must be
        // in END, which means release was called on it.
        List<MediaPlayer> replaced = new ArrayList<>(asList(belt.mpOther, belt.mpButton));
        belt.btnTunnel.performClick();
        replaced.add(belt.mpWaiting);
        idle(100);
        belt.btnTunnel.performClick();
        belt.btnTunelCar.performClick();
        for (MediaPlayer player : replaced) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }

        belt.onBackPressed();
        // The log is cleared after Back and the looper then idles two seconds, so any entry would
        // come from a delayed callback that started a clip after leaving.
        Belt.clips.clear();
        idle(2000);
        assertEquals(asList(), Belt.clips);
    }

    @Test
    public void destroyingTheBeltStopsTheWaitingLoopTheColourRingAndTheAd() {
        henshin(belt, 1);
        belt.btnTunnel.performClick();
        controller.pause().stop().destroy();
        Belt.clips.clear();
        int ring = imageOf(belt.imRingEfectDasar);
        // Twelve seconds in 100 ms steps, and the ring image must not change at any step, so no
        // animation callback outlives destroy.
        for (int i = 0; i < 120; i++) {
            idle(100);
            assertEquals(ring, imageOf(belt.imRingEfectDasar));
        }
        assertEquals(asList(), Belt.clips);
        // Each interstitial request logs a showAd line under this tag, so zero means the delayed
        // request was cancelled too.
        assertEquals(0, ShadowLog.getLogsForTag("AdBuddiz").stream().filter(log -> log.msg.startsWith("showAd")).count());
    }

    @Test
    public void shareOffersTheAppsText() {
        belt.findViewById(R.id.rl_shared).performClick();
        Intent chooser = shadowOf(belt).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=net.calvaria.krdrive"));
    }

    @Test
    public void ringtoneButtonOpensTheRingtoneScreen() {
        belt.findViewById(R.id.rl_ringtone).performClick();
        assertEquals(RingtoneActivity.class.getName(), shadowOf(belt).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerShowsOnceAnAdHasLoaded() {
        // Calling onAdLoaded directly checks that the listener, not the layout, makes the banner
        // visible.
        belt.adView.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, belt.adView.getVisibility());
    }

    @Test
    public void anInterstitialIsAskedForTenSecondsAfterResetUnlessBackCancelsIt() {
        String showAd = "showAd publisherKey=" + belt.getString(R.string.adbuddiz_id);
        henshin(belt, 0);
        // henshin already idled 3 s after the car tap, so nothing is requested by 10 s, and
        // exactly one request exists by 12 s.
        idle(7000);
        assertEquals(0, ShadowLog.getLogsForTag("AdBuddiz").stream().filter(log -> log.msg.equals(showAd)).count());
        idle(2000);
        assertEquals(1, ShadowLog.getLogsForTag("AdBuddiz").stream().filter(log -> log.msg.equals(showAd)).count());

        henshin(belt, 0);
        // Back straight after a second henshin cancels its pending request, so ten more seconds
        // leave the count at one.
        belt.onBackPressed();
        idle(10000);
        assertEquals(1, ShadowLog.getLogsForTag("AdBuddiz").stream().filter(log -> log.msg.equals(showAd)).count());
    }

    @Test
    public void uncaughtHandlerIsInstalledPrintsOtherThrowablesOnceAndHandsThemOn() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before the activities, and the test then expects the app's handler to hand
        // throwables on to this one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        Robolectric.buildActivity(DriveHenshinBeltActivity.class).setup();
        // Built twice to check that installing again does not chain a second printer: the message
        // must appear exactly once.
        Robolectric.buildActivity(DriveHenshinBeltActivity.class).setup();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof DriveHenshinBeltActivity.MyUncaughtExceptionHandler);
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        IllegalStateException thrown = new IllegalStateException("not memory");
        try {
            handler.uncaughtException(Thread.currentThread(), thrown);
        } finally {
            System.setErr(err);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(printed.toString().startsWith("java.lang.IllegalStateException: not memory"));
        // split drops only trailing empty parts, and the stack trace follows the message, so parts
        // minus one counts the matches: text with one match splits into two parts.
        assertEquals(1, printed.toString().split("not memory").length - 1);
        assertEquals(asList(thrown), handedOn);
    }

    @Test
    public void finishAllFinishesEveryOpenBeltAndADestroyedOneLeavesTheList() throws Exception {
        ActivityController<DriveHenshinBeltActivity> second = Robolectric.buildActivity(DriveHenshinBeltActivity.class).setup();
        DriveHenshinBeltActivity.finishAll();
        assertTrue(belt.isFinishing());
        assertTrue(second.get().isFinishing());

        second.pause().stop().destroy();
        // activities is a private static list, read by reflection to check that destroying the
        // second belt removed it.
        Field activities = DriveHenshinBeltActivity.class.getDeclaredField("activities");
        activities.setAccessible(true);
        assertFalse(((List<?>) activities.get(null)).contains(second.get()));
    }
}

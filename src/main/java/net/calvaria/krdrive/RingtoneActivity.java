/*
 * Builds one list row per entry of the parallel ringtone tables in DataCollection, and an entry's
 * index is also its adapter position. Taps and long presses arrive through RecyclerTouchListener,
 * and both turn that index into a raw-resource URI through ringtoneUri. At most one MediaPlayer is
 * alive at a time, because every play and every Back first runs clearSound to release the previous
 * one.
 */
package net.calvaria.krdrive;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.calvaria.krdrive.adapter.AllRecyclerViewAdapter;
import net.calvaria.krdrive.utils.ClickListener;
import net.calvaria.krdrive.utils.DataCollection;
import net.calvaria.krdrive.utils.MarginDecoration;
import net.calvaria.krdrive.utils.ModelData;
import net.calvaria.krdrive.utils.RecyclerTouchListener;

/**
 * Lists the ringtone tables of DataCollection. A tap plays that entry's sound; a long press makes
 * it the phone's ringtone, or opens the system's write-settings screen while the app may not.
 */
public class RingtoneActivity extends Activity {
    /**
     * Filled once in onCreate; row i holds nameRingtone[i] and icRingtone[i].
     */
    List<ModelData> modelListRingtone = new ArrayList<>();
    MediaPlayer mpRingtone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone);

        // The bound comes from icRingtone, so nameRingtone and soundRingtone must be at least as
        // long; DataCollectionTest checks that all three have the same length.
        for (int i = 0; i < DataCollection.icRingtone.length; i++) {
            modelListRingtone.add(new ModelData(DataCollection.nameRingtone[i], DataCollection.icRingtone[i]));
        }
        RecyclerView gvRingtone = (RecyclerView) findViewById(R.id.recyclerview_ringtone);
        gvRingtone.addItemDecoration(new MarginDecoration(this));
        gvRingtone.setHasFixedSize(true);
        gvRingtone.setAdapter(new AllRecyclerViewAdapter(modelListRingtone));
        gvRingtone.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), gvRingtone, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                playRingtone(position);
            }

            @Override
            public void onLongClick(View view, int position) {
                setRingtone(position);
            }
        }));
    }

    private Uri ringtoneUri(int position) {
        return Uri.parse("android.resource://" + getPackageName() + "/" + DataCollection.soundRingtone[position]);
    }

    private void playRingtone(int position) {
        // The previous player is released first, so a second tap stops the first sound instead of
        // playing over it.
        clearSound();
        mpRingtone = new MediaPlayer();
        try {
            mpRingtone.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mpRingtone.setDataSource(getApplicationContext(), ringtoneUri(position));
            // Prepares synchronously on the UI thread. Any exception from here to start is
            // swallowed, which leaves no sound and leaves the unstarted player in mpRingtone until
            // the next clearSound.
            mpRingtone.prepare();
            mpRingtone.start();
        } catch (Exception e) {}
    }

    private void setRingtone(int position) {
        // Writing a system setting needs a right the user grants. Without it the user is only sent
        // to that screen, and the long press has to be repeated after granting.
        if (!Settings.System.canWrite(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())));
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ringtoneUri(position));
        Toast.makeText(this, getString(R.string.ringtone_set, DataCollection.nameRingtone[position]), Toast.LENGTH_SHORT).show();
    }

    private void clearSound() {
        if (mpRingtone != null) {
            mpRingtone.reset();
            mpRingtone.release();
            mpRingtone = null;
        }
    }

    @Override
    public void onBackPressed() {
        clearSound();
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
}

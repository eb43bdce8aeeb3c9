/*
 * Runs a touch-driven belt screen: the user picks a car from a list, then taps two areas to play
 * chained sound sequences while ring, tire and car images change. Each sequence is a chain of
 * MediaPlayer completion callbacks. In each step one of four player fields is released and
 * rebuilt, the shared mUri is pointed at a packaged resource, and the listener names the next
 * step. The flags firstRun, statusInsert, statusAttackFull and statusSelectAttackTridoron are set
 * by the list handlers, the tunnel button and resetAll, and they decide which chain each tap
 * starts. Timed image swaps and a delayed AdBuddiz ad run on Handler and Runnable pairs held in
 * fields, so back navigation and onDestroy can cancel them. onCreate also records the instance in
 * a static list, installs a process-wide crash handler and loads a banner that stays hidden until
 * an ad arrives.
 */
package net.calvaria.krdrive;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizLogLevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.calvaria.krdrive.adapter.AllRecyclerViewAdapter;
import net.calvaria.krdrive.utils.ClickListener;
import net.calvaria.krdrive.utils.DataCollection;
import net.calvaria.krdrive.utils.GoogleAnalyticsRequest;
import net.calvaria.krdrive.utils.MarginDecoration;
import net.calvaria.krdrive.utils.ModelData;
import net.calvaria.krdrive.utils.RecyclerTouchListener;

public class DriveHenshinBeltActivity extends Activity {
    /**
     * Holds every instance created and not yet destroyed: onCreate adds it and onDestroy removes
     * it, which lets finishAll close them all from elsewhere.
     */
    private static ArrayList<DriveHenshinBeltActivity> activities = new ArrayList<DriveHenshinBeltActivity>();
    /**
     * Calling finish only schedules destruction, so the removal in onDestroy happens later and
     * does not change the list while this loop runs.
     */
    public static void finishAll(){
        for (Activity activity : activities) activity.finish();
    }
    /**
     * Installed as the default handler for every thread. On an exact OutOfMemoryError it writes a
     * heap dump to external storage. A failed dump is only printed. The throwable is then printed
     * and handed to the handler that was installed before, so the process still ends.
     */
    public static class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        // A belt created again finds its own handler installed and hands on to the one before it.
        private final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler
                        ? ((MyUncaughtExceptionHandler) Thread.getDefaultUncaughtExceptionHandler()).previous
                        : Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            if (e.getClass().equals(OutOfMemoryError.class)) {
                try {
                    Debug.dumpHprofData("/sdcard/dump.hprof");

                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            e.printStackTrace();
            // If no handler was installed before the first belt, the throwable is only printed and
            // nothing further runs here.
            if (previous != null) previous.uncaughtException(t, e);
        }
    }


    RelativeLayout btnTunnel, btnTunelCar;
    ImageView btnCar, icTire, imTireEfect,imTunel, imTunelCar, imTunelCarClose,imInsertCar,
            imRingEfectDasar, imRingLogo, btnReset;

    /**
     * firstRun stays true until the first full henshin ends in resetAll. statusInsert is true only
     * between resetAll and the next insertCar. statusHorActive marks that a picker list has been
     * opened, so back closes it instead of leaving. statusColor selects which of the two ring
     * effect images repeatColor draws.
     */
    Boolean firstRun = true, statusHorActive = false, statusColor = true, statusInsert = false;
    Animation animRotateEfect, alphaShow, alphaOff, animShowRight, animZoomInOut;

    RecyclerView gvCar, gvTridoron;
    AllRecyclerViewAdapter adapCar, adapTridoron;

    List<ModelData> modelListCar = new ArrayList<>();
    List<ModelData> modelListTridoron = new ArrayList<>();

    String LOG_TAG = "AdsHenshinBelt";
    /**
     * Four players let sounds overlap: mpOther carries the main sequences, mpButton the tap
     * clicks, mpWaiting the looping wait sound and mptridoron the extra sequences of the car at
     * list position 10. A method that uses a field releases the player in it and stores a new one,
     * and a released player reports no completion. So starting a sequence on a field ends whatever
     * chain was running on it.
     */
    MediaPlayer mpOther= new MediaPlayer(), mpButton = new MediaPlayer(),
            mpWaiting = new MediaPlayer(), mptridoron = new MediaPlayer();
    Uri mUri;

    Bundle bunSaved;

    /**
     * Each pair is replaced whenever new work is scheduled, so a cancel call reaches only the
     * runnable last stored in the field, on the handler stored with it.
     */
    private Handler myHandlerAds, myHandlerColor,myHandlerLogo;
    private Runnable myRunnableAds, myRunnableColor,myRunnableLogo;

    ImageView btnAttackTridoron;
    String nameSelect="";
    /**
     * statusSelectAttackTridoron is set when an entry is picked from the second list and cleared
     * when a car is picked. statusAttackFull is set by a tunnel tap made while no such entry is
     * picked, and resetAll clears it; while it is set, each tap on the car area starts
     * attackHenshin.
     */
    Boolean statusSelectAttackTridoron = false, statusAttackFull = false;
    /**
     * Stage of outCar whose sound is playing, read by its completion listener: 0 for the first
     * sound, 1 for the second.
     */
    int soundOut = 0;

    /**
     * Counts taps on the car area since the last resetAll or since the strongest attack sound
     * finished; attackCar's sound is chosen from it.
     */
    int clickCar = 0;

    @Override
    public void onBackPressed() {
        // The pending ad run is cancelled on every back press, including one that only closes a
        // picker.
        myHandlerAds.removeCallbacks(myRunnableAds);
        // While a picker is open, back hides both lists and stays on the screen; the next back
        // leaves.
        if(statusHorActive){
            gvCar.setVisibility(View.GONE);
            gvTridoron.setVisibility(View.GONE);
            statusHorActive = false;
        }
        else {
            // Releasing all players first stops every sound and every completion chain before the
            // activity goes away.
            clearSound();
            super.onBackPressed();
            myHandlerAds.removeCallbacks(myRunnableAds);
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            finish();
        }
    }

    AdView adView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bunSaved = savedInstanceState;
        activities.add(this);
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());

        setContentView(R.layout.activity_drive_belt);

        btnTunnel = (RelativeLayout) findViewById(R.id.btn_tunel);
        btnTunelCar = (RelativeLayout) findViewById(R.id.btn_tunel_car);
        btnCar = (ImageView) findViewById(R.id.btn_car);
        icTire = (ImageView) findViewById(R.id.im_tire_logo);
        imTireEfect = (ImageView) findViewById(R.id.im_tire);
        imTunel = (ImageView) findViewById(R.id.im_tunel);
        imTunelCar = (ImageView) findViewById(R.id.im_tunel_car);
        imTunelCarClose = (ImageView) findViewById(R.id.im_tunel_car_close);
        imInsertCar = (ImageView) findViewById(R.id.im_insert_car);

        imRingEfectDasar = (ImageView) findViewById(R.id.im_ring_efect);
        imRingLogo = (ImageView) findViewById(R.id.im_ring);

        gvCar = (RecyclerView) findViewById(R.id.recyclerview);
        btnReset = (ImageView) findViewById(R.id.iv_logo);

        btnAttackTridoron = (ImageView) findViewById(R.id.btn_attack_tridoron);
        gvTridoron = (RecyclerView) findViewById(R.id.recyclerview2);
        btnAttackTridoron.setVisibility(View.GONE);

        // defaultData must run before the adapters are built, because it replaces both list fields
        // with new lists; it also needs the views found above.
        defaultData();
        adapCar = new AllRecyclerViewAdapter(modelListCar);
        adapTridoron = new AllRecyclerViewAdapter(modelListTridoron);

        gvCar.addItemDecoration(new MarginDecoration(this));
        gvCar.setHasFixedSize(true);
        gvCar.setAdapter(adapCar);
        // Both lists stay hidden until the car button, the tunnel button or the attack button
        // opens one.
        gvCar.setVisibility(View.GONE);

        gvTridoron.addItemDecoration(new MarginDecoration(this));
        gvTridoron.setHasFixedSize(true);
        gvTridoron.setAdapter(adapTridoron);
        gvTridoron.setVisibility(View.GONE);

        animRotateEfect = AnimationUtils.loadAnimation(this, R.anim.rotate_5);
        alphaShow = AnimationUtils.loadAnimation(this, R.anim.alpha_show);
        alphaOff = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
        animShowRight = AnimationUtils.loadAnimation(this, R.anim.right_show_move);
        animZoomInOut = AnimationUtils.loadAnimation(this, R.anim.zoom_in_out);

        animShowRight.setAnimationListener(zoomAnimList);

        animShowRight.setAnimationListener(showRightAnimList);
        animRotateEfect.setAnimationListener(rotateAnimList);
        alphaShow.setAnimationListener(alphaShowCarAnimList);
        alphaOff.setAnimationListener(alphaAnimList);

        btnCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The car button is enabled by the first tunnel tap and by resetAll, and disabled
                // when a car is picked and by insertCar, so this reopens the list only between
                // sequences.
                statusHorActive = true;
                myHandlerAds.removeCallbacks(myRunnableAds);
                gvCar.setVisibility(View.VISIBLE);
            }
        });

        btnAttackTridoron.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The attack button is visible only after resetAll finishes a sequence for the car
                // at position 10, and outCar hides it again.
                statusHorActive = true;
                myHandlerAds.removeCallbacks(myRunnableAds);
                gvTridoron.setVisibility(View.VISIBLE);

            }
        });

        gvCar.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), gvCar, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                statusHorActive = false;

                // The list position indexes every per-car array in DataCollection used in this
                // class (names, images, logos and sounds). Each of those arrays therefore needs an
                // entry for every position the list shows; the list itself is built from showImage
                // and nameCar.
                selectCar = position;
                btnCar.setEnabled(false);
                nameSelect = DataCollection.nameCar[selectCar];
                btnCar.setImageResource(DataCollection.showImage[selectCar]);
                gvCar.setVisibility(View.GONE);

                // A new car drops any earlier choice from the second list, so a tunnel tap no
                // longer starts attackTridoron.
                statusSelectAttackTridoron = false;

                // Before the first finished sequence the car goes straight in. Afterwards outCar
                // first plays its two steps and then calls insertCar itself.
                if(firstRun)insertCar();
                else outCar(0);

            }
            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        gvTridoron.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), gvTridoron, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                statusHorActive = false;

                // This position indexes iconButtonTridoron, iconTireTridoron, logoTridoron and the
                // three tridoron sound arrays.
                selectAttackTridoron = position;
                btnAttackTridoron.setImageResource(DataCollection.iconButtonTridoron[selectAttackTridoron]);
                statusSelectAttackTridoron = true;
                gvTridoron.setVisibility(View.GONE);
                // Plays the three-step chain 0, 1, 2 on mptridoron, which ends in resetAll and so
                // puts this entry's tire icon on screen.
                soundCombineTridoron(0);
            }
            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        // The players made by the field initializers are released and replaced with fresh ones
        // here.
        clearSound();
        mpOther = new MediaPlayer();
        mpButton= new MediaPlayer();
        mpWaiting= new MediaPlayer();
        mptridoron= new MediaPlayer();

        // The three placeholder runnables give the cancel calls in the click handlers,
        // onBackPressed and onDestroy a non-null handler and runnable before any real work is
        // posted.
        myHandlerAds = new Handler();
        myRunnableAds = new Runnable(){
            public void run() {
            }
        };

        myHandlerColor = new Handler();
        myRunnableColor = new Runnable(){
            public void run() {
            }
        };

        myHandlerLogo = new Handler();
        myRunnableLogo = new Runnable(){
            public void run() {
            }
        };

        btnTunnel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imTunel.setImageResource(R.drawable.im_tunel_on);
                soundButton(true);

                // Once a car is in and its sequence has finished, a tunnel tap arms an attack. If
                // an entry from the second list is picked, it plays attackTridoron at once;
                // otherwise it restarts the waiting loop and sets statusAttackFull, so the next
                // car-area tap runs attackHenshin.
                if(statusInsert){
                    if(statusSelectAttackTridoron)attackTridoron(0);
                    else{
                        statusAttackFull = true;
                        waitingHenshin();
                    }
                }
                else{
                    // Before that, the first tap opens the car list; the tunnel then stays
                    // disabled until resetAll enables it.
                    imRingLogo.startAnimation(animZoomInOut);
                    btnTunnel.setEnabled(false);
                    statusHorActive = true;
                    myHandlerAds.removeCallbacks(myRunnableAds);
                    gvCar.setVisibility(View.VISIBLE);
                    btnCar.setEnabled(true);
                    btnCar.setVisibility(View.VISIBLE);
                }
            }
        });

        btnTunelCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundButton(false);
                // Example first use: a tunnel tap, then a car pick (insertCar starts the waiting
                // loop). A tap here then runs introHenshin 0 and 1, henshinCar, and
                // soundHenshinCar true and false. Finally resetAll clears firstRun and sets
                // statusInsert.
                if(firstRun) introHenshin(0);
                else if(statusInsert){
                    if(statusAttackFull) attackHenshin(0);
                    else{
                        // Example: the first two taps play soundCarAttack1 and the third plays
                        // soundCarAttack3. clickCar returns to 0 only when that third sound
                        // finishes, so taps before then keep choosing soundCarAttack3.
                        clickCar++;
                        if(clickCar>2)attackCar(true);
                        else attackCar(false);
                    }
                }
                else {
                    // After outCar and insertCar for a later car, firstRun and statusInsert are
                    // both false, so a tap goes straight to henshinCar without the intro steps.
                    henshinCar(true);
                }
            }
        });

        // defaultData disabled both touch areas; only the tunnel is re-enabled, so every session
        // starts with a tunnel tap.
        btnTunnel.setEnabled(true);
        RelativeLayout btnShare = (RelativeLayout) findViewById(R.id.rl_shared);
        RelativeLayout btnRingtone = (RelativeLayout) findViewById(R.id.rl_ringtone);

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToShare();
            }
        });

        btnRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToRingtone();
            }
        });

        GoogleAnalyticsRequest.setRequestAnalytics(this, "Drive Belt");
        buildAds();
    }

    private void buildAds() {
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner stays hidden until the listener reports a loaded or opened ad, so no empty
        // slot is shown.
        adView.setVisibility(View.GONE);
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void goToRingtone() {
        startActivity(new Intent(DriveHenshinBeltActivity.this, RingtoneActivity.class));
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    private void goToShare() {
        Intent sharingIntent = new Intent(
                android.content.Intent.ACTION_SEND);
        // Sends plain text through a chooser, with a fixed body and subject.
        sharingIntent.setType("text/plain");
        String shareBody = "Check out ~ Kamen Rider Drive Henshin Belt ~ visit to https://play.google.com/store/apps/details?id=net.calvaria.krdrive";
        String shareSub = "Drive Henshin Belt";
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
        startActivity(Intent.createChooser(sharingIntent, "Share using"));
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        activities.remove(this);
        clearSound();
        myHandlerAds.removeCallbacks(myRunnableAds);
        myHandlerColor.removeCallbacks(myRunnableColor);
        myHandlerLogo.removeCallbacks(myRunnableLogo);

        AdBuddiz.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }
    @Override
    public void onPause() {
        // The banner is paused before the superclass call here, and in onResume it is resumed
        // after it.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
    //End Google Ads

    int selectCar=0, idCar=0, selectAttackTridoron = 0;

    int carClick = 0;

    /**
     * Each player is set to null after release so that a second call skips it; the field stays
     * null until a sound method stores a new player.
     */
    private void clearSound(){
        if (mpOther != null) {
            mpOther.reset();
            mpOther.release();
            mpOther = null;
        }
        if (mpButton != null) {
            mpButton.reset();
            mpButton.release();
            mpButton = null;
        }

        if (mpWaiting != null) {
            mpWaiting.reset();
            mpWaiting.release();
            mpWaiting = null;
        }
        if (mptridoron != null) {
            mptridoron.reset();
            mptridoron.release();
            mptridoron = null;
        }
    }

    private void defaultData(){
        // Both touch areas and the car button start disabled and every overlay image hidden, so
        // nothing reacts until onCreate re-enables the tunnel.
        btnTunnel.setEnabled(false);
        btnTunelCar.setEnabled(false);
        firstRun = true;
        statusInsert = false;

        btnCar.setImageResource(R.drawable.ic_car_speed);
        imRingEfectDasar.setVisibility(View.GONE);
        btnCar.setEnabled(false);
        icTire.setVisibility(View.GONE);
        imRingLogo.setImageResource(R.drawable.im_ring_smile_tes);
        imRingLogo.clearAnimation();
        imTunelCar.setVisibility(View.GONE);
        imTunelCarClose.setVisibility(View.GONE);
        imInsertCar.setVisibility(View.GONE);
        imTireEfect.setVisibility(View.GONE);
        btnCar.setVisibility(View.GONE);

        // The lists are rebuilt from the parallel DataCollection arrays, sized by
        // iconButtonTridoron and showImage; nameTridoron and nameCar need at least as many
        // entries.
        modelListCar = new ArrayList<>();
        modelListTridoron = new ArrayList<>();

        for (int i = 0; i < DataCollection.iconButtonTridoron.length; i++) {
            ModelData mod = new ModelData(DataCollection.nameTridoron[i], DataCollection.iconButtonTridoron[i]);
            modelListTridoron.add(mod);
        }

        for (int i = 0; i < DataCollection.showImage.length; i++) {
            ModelData mod = new ModelData(DataCollection.nameCar[i], DataCollection.showImage[i]);
            modelListCar.add(mod);
        }
        Log.i("Data recle", modelListTridoron.size()+"_"+modelListCar.size());
    }

    private void attackCar(final Boolean click){
        if (mpOther != null) mpOther.release();
        mpOther = new MediaPlayer();
        // true picks soundCarAttack3 and false picks soundCarAttack1, both indexed by selectCar.
        if(click){
            String path = "android.resource://" + getPackageName() + "/" + DataCollection.soundCarAttack3[selectCar];
            mUri = Uri.parse(path);
        }
        else{
            String path = "android.resource://" + getPackageName() + "/" + DataCollection.soundCarAttack1[selectCar];
            mUri = Uri.parse(path);
        }
        try {
            mpOther.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mpOther.setDataSource(getApplicationContext(), mUri);
            mpOther.prepare();
            mpOther.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Only the strong sound resets the counter, and only if it plays to the end.
                    if(click)clickCar=0;
                }
            });
            mpOther.start();
        } catch (Exception e) {}
    }

    private void attackHenshin (final int id) {
        // Stops the waiting loop started by the tunnel tap, so the attack plays alone.
        if (mpWaiting != null) {
            mpWaiting.reset();
            mpWaiting.release();
            mpWaiting = null;
        }
        if (mpOther != null) mpOther.release();
        mpOther = new MediaPlayer();
        // Steps 0 and 1 each set a ring image and play a fixed resource; step 1 chooses between
        // two resources by comparing nameSelect with one fixed car name. Step 2 plays the car's
        // soundCarAttack1, and the car at position 2 skips it. The chain ends in changeLogoAttack
        // and never calls resetAll, so statusAttackFull stays set.
        switch(id){
            case 0:
                String path = "android.resource://" + getPackageName() + "/2131165248";
                mUri = Uri.parse(path);
                imRingLogo.setImageResource(R.drawable.im_ring_go_2);
                break;
            case 1:
                if(nameSelect.equals("Dream Vegas")) {
                    mUri = Uri.parse("android.resource://" + getPackageName() + "/2131165244");
                }
                else mUri = Uri.parse("android.resource://" + getPackageName() + "/2131165243");
                imRingLogo.setImageResource(R.drawable.im_ring_go_3);
                break;
            case 2:
                mUri = Uri.parse("android.resource://" + getPackageName() + "/" +DataCollection.soundCarAttack1[selectCar]);
                break;
            default:
                break;
        }
        try {
            mpOther.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mpOther.setDataSource(getApplicationContext(), mUri);
            mpOther.prepare();
            mpOther.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if(id==0) attackHenshin(1);
                    else if(id==1) {
                        // The drive ring image stays up after step 1 until changeLogoAttack brings
                        // back the car's logo 1500 ms after the last step ends.
                        imRingLogo.setImageResource(R.drawable.im_ring_drive);
                        if(selectCar==2)changeLogoAttack();
                        else attackHenshin(2);
                    }
                    else changeLogoAttack();
                }
            });
            mpOther.start();
        } catch (Exception e) {}
    }

    /**
     * Restores the selected car's tire logo on the ring 1500 ms after it is called.
     */
    private void changeLogoAttack(){
        myHandlerLogo = new Handler();
        myRunnableLogo = new Runnable(){
            public void run(){
                imRingLogo.setImageResource(DataCollection.logoTire[selectCar]);
            }
        };
        myHandlerLogo.postDelayed(myRunnableLogo,1500);
    }

    /**
     * The loop has no end of its own: each completion calls this method again, which releases the
     * finished player and plays the same resource anew. It stops only when attackHenshin,
     * introHenshin, soundHenshinCar or clearSound releases mpWaiting.
     */
    private void waitingHenshin(){
        if (mpWaiting != null) mpWaiting.release();
        mpWaiting = new MediaPlayer();

        // Positions above 13 share one resource, and positions 0 to 13 are mapped by the switch.
        // Within it, positions 5 to 8 share one resource, and 0, 9 and 11 share another.
        if(selectCar>13)
            mUri = Uri.parse("android.resource://" +getPackageName()+"/2131165360");
        else {
            switch (selectCar) {
                case 0:
                    mUri = Uri.parse("android.resource://" +getPackageName()+"/2131165366");
                    break;
                case 1:
                    mUri = Uri.parse("android.resource://" + getPackageName() + "/2131165368");
                    break;
                case 2:
                    mUri = Uri.parse("android.resource://" + getPackageName() + "/2131165367");
                    break;
                case 3:
                    mUri = Uri.parse("android.resource://" + getPackageName() + "/2131165363");
                    break;
                case 4:
                    mUri = Uri.parse("android.resource://" + getPackageName() + "/2131165361");
                    break;
                case 5:
                    mUri = Uri.parse("android.resource://" + getPackageName() + "/2131165362");
                    break;
                case 6:
                    mUri = Uri.parse("android.resource://" + getPackageName() + "/2131165362");
                    break;
                case 7:
                    mUri = Uri.parse("android.resource://" + getPackageName() + "/2131165362");
                    break;
                case 8:
                    mUri = Uri.parse("android.resource://" + getPackageName() + "/2131165362");
                    break;
                case 9:
                    mUri = Uri.parse("android.resource://" +getPackageName()+"/2131165366");
                    break;
                case 10:
                    mUri = Uri.parse("android.resource://" +getPackageName()+"/2131165356");
                    break;
                case 11:
                    mUri = Uri.parse("android.resource://" +getPackageName()+"/2131165366");
                    break;
                case 12:
                    mUri = Uri.parse("android.resource://" +getPackageName()+"/2131165364");
                    break;
                case 13:
                    mUri = Uri.parse("android.resource://" +getPackageName()+"/2131165365");
                    break;
                default:
                    mUri = Uri.parse("android.resource://" +getPackageName()+"/2131165366");
                    break;

            }
        }
        try {
            mpWaiting.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mpWaiting.setDataSource(getApplicationContext(), mUri);
            mpWaiting.prepare();
            mpWaiting.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    waitingHenshin();
                }
            });
            mpWaiting.start();
        } catch (Exception e) {}
    }

    private void outCar(final int id){
        // The attack button is hidden as soon as a later car is picked; resetAll shows it again
        // only for position 10.
        btnAttackTridoron.setVisibility(View.GONE);
        if (mpOther != null) mpOther.release();
        mpOther = new MediaPlayer();
        switch(id){
            case 0:
                imRingLogo.setImageResource(R.drawable.im_ring_go);
                mUri = Uri.parse("android.resource://" +getPackageName()+"/2131165274");
                soundOut = 0;
                break;
            case 1:
                mUri = Uri.parse("android.resource://" +getPackageName()+"/2131165275");
                imInsertCar.startAnimation(alphaOff);
                soundOut = 1;
                break;
            default:
                break;
        }
        try {
            mpOther.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mpOther.setDataSource(getApplicationContext(), mUri);
            mpOther.prepare();
            mpOther.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The stage is read from soundOut rather than from the id parameter. Both are
                    // set together, so step 0 leads to step 1 and step 1 leads to insertCar.
                    if(soundOut==0){
                        imRingLogo.setImageResource(R.drawable.im_ring_tire);
                        outCar(1);
                    }
                    else {
                        insertCar();
                    }
                }
            });
            mpOther.start();
        } catch (Exception e) {}
    }

    private void insertCar(){
        // Position 10 first plays soundTridoronFire on mptridoron, which starts the waiting loop
        // only when it finishes; every other car starts the loop at once.
        if(selectCar==10){
            soundTridoronFire();
        }
        else waitingHenshin();

        // statusInsert false makes the next car-area tap run the henshin sequence. The tunnel and
        // car button stay disabled, so the car area is the only active control.
        statusInsert=false;
        btnTunnel.setEnabled(false);
        btnTunelCar.setEnabled(true);
        btnCar.setEnabled(false);
        imTunelCar.setVisibility(View.VISIBLE);
        imTunelCarClose.setVisibility(View.VISIBLE);
        imInsertCar.setImageResource(DataCollection.insertCarNormal[selectCar]);

        imInsertCar.setVisibility(View.VISIBLE);
        // When this fade-in ends, alphaShowCarAnimList swaps the image to its insertCarChange
        // version.
        imInsertCar.startAnimation(alphaShow);

        // The insert sound plays on mpOther, alongside the wait or fire sound on their own
        // players.
        if (mpOther != null) mpOther.release();
        mpOther = new MediaPlayer();
        mUri = Uri.parse("android.resource://" +getPackageName()+"/2131165271");
        try {
            mpOther.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mpOther.setDataSource(getApplicationContext(), mUri);
            mpOther.prepare();
            mpOther.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });
            mpOther.start();
        } catch (Exception e) {}
    }

    private void introHenshin (final int id) {
        // Stops the waiting loop; the new idle player only keeps the field non-null.
        if (mpWaiting != null) {
            mpWaiting.reset();
            mpWaiting.release();
            mpWaiting = null;
        }
        mpWaiting = new MediaPlayer();
        imRingEfectDasar.setVisibility(View.VISIBLE);
        // Starts the color flicker: repeatColor draws its first image 500 ms from now and then
        // reschedules itself.
        myHandlerColor.removeCallbacks(myRunnableColor);
        myHandlerColor = new Handler();
        myRunnableColor = new Runnable(){
            public void run(){
                repeatColor();
            }
        };
        myHandlerColor.postDelayed(myRunnableColor,500);

        // The car area is disabled for the length of the sequence; resetAll enables it again.
        btnTunelCar.setEnabled(false);

        if (mpOther != null) mpOther.release();
        mpOther = new MediaPlayer();
        imRingLogo.clearAnimation();
        imRingLogo.setImageResource(R.drawable.im_ring_drive);
        switch(id){
            case 0:
                String path = "android.resource://" + getPackageName() + "/2131165270";
                mUri = Uri.parse(path);
                break;
            case 1:
                mUri = Uri.parse("android.resource://" + getPackageName() + "/2131165269");
                break;
            default:
                break;
        }

        try {
            mpOther.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mpOther.setDataSource(getApplicationContext(), mUri);
            mpOther.prepare();
            mpOther.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Step 0 leads to step 1, which hands off to henshinCar.
                    if (id == 0) introHenshin(1);
                    else {
                        henshinCar(true);
                    }
                }
            });
            mpOther.start();
        } catch (Exception e) {}
    }

    private void henshinCar(boolean intro) {
        // Timeline from this call: the car's tire logo appears at once, the drive ring at 1500 ms,
        // and the tire logo again at 3000 ms through changeLogo, while soundHenshinCar plays.
        imTireEfect.setImageResource(DataCollection.efectTire[selectCar]);
        imRingLogo.setImageResource(DataCollection.logoTire[selectCar]);
        myHandlerLogo = new Handler();
        myRunnableLogo = new Runnable(){
            public void run(){
                changeLogo(true);
            }
        };
        myHandlerLogo.postDelayed(myRunnableLogo,1500);

        soundHenshinCar(true);
    }

    /**
     * With drive true it shows the drive ring and schedules the false call 1500 ms later. With
     * false it shows the tire logo, and the runnable it schedules does nothing.
     */
    private void changeLogo(final boolean drive){
        if(drive)imRingLogo.setImageResource(R.drawable.im_ring_drive);
        else imRingLogo.setImageResource(DataCollection.logoTire[selectCar]);
        myHandlerLogo = new Handler();
        myRunnableLogo = new Runnable(){
            public void run(){
                if(drive)changeLogo(false);
            }
        };
        myHandlerLogo.postDelayed(myRunnableLogo,1500);

    }

    private void soundHenshinCar(final boolean intro) {
        // Stops the waiting loop when the henshin begins.
        if (mpWaiting != null) {
            mpWaiting.reset();
            mpWaiting.release();
            mpWaiting = null;
        }
        mpWaiting = new MediaPlayer();
        if (mpOther != null) mpOther.release();
        mpOther = new MediaPlayer();
        // Two steps: first the car's soundCarIntro, then soundCarFinish while animShowRight plays
        // on the efectTire image. The end of the second step calls resetAll, which finishes the
        // sequence.
        if(intro){
            mUri = Uri.parse("android.resource://" + getPackageName() + "/" + DataCollection.soundCarIntro[selectCar]);
        }
        else{
            mUri = Uri.parse("android.resource://" + getPackageName() + "/" + DataCollection.soundCarFinish[selectCar]);
            imTireEfect.setVisibility(View.VISIBLE);
            imTireEfect.startAnimation(animShowRight);
        }
        try {
            mpOther.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mpOther.setDataSource(getApplicationContext(), mUri);
            mpOther.prepare();
            mpOther.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if(intro) soundHenshinCar(false);
                    else resetAll();
                }
            });
            mpOther.start();
        } catch (Exception e) {}
    }

    Animation.AnimationListener rotateAnimList = new Animation.AnimationListener(){
        @Override
        public void onAnimationEnd(Animation animation) {}
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationStart(Animation animation) {}
    };

    Animation.AnimationListener alphaAnimList = new Animation.AnimationListener(){
        @Override
        public void onAnimationEnd(Animation animation) {}
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationStart(Animation animation) {}
    };

    Animation.AnimationListener alphaShowCarAnimList = new Animation.AnimationListener(){
        @Override
        public void onAnimationEnd(Animation animation) {
            // When the insert fade-in ends, the car image switches to its insertCarChange version;
            // soundButton's car-area click restores the same image when its sound ends.
            imInsertCar.setImageResource(DataCollection.insertCarChange[selectCar]);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    Animation.AnimationListener showRightAnimList = new Animation.AnimationListener(){
        @Override
        public void onAnimationEnd(Animation animation) {
        }
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationStart(Animation animation) {}
    };

    Animation.AnimationListener zoomAnimList = new Animation.AnimationListener(){
        @Override
        public void onAnimationEnd(Animation animation) {
            imRingLogo.startAnimation(animZoomInOut);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    private void resetAll(){
        clickCar = 0;
        firstRun = false;
        // Marks the car as fully in: the tunnel now arms attacks, the car area plays attack
        // sounds, and later car picks go through outCar.
        statusInsert = true;
        btnCar.setEnabled(true);
        statusAttackFull = false;
        // Position 10 shows the second-list button and, if an entry was picked, that entry's tire
        // icon. Any other car hides the button and shows its own iconTire.
        if(selectCar==10) {
            btnAttackTridoron.setVisibility(View.VISIBLE);
            if(statusSelectAttackTridoron)icTire.setImageResource(DataCollection.iconTireTridoron[selectAttackTridoron]);
        }
        else {
            btnAttackTridoron.setVisibility(View.GONE);
            icTire.setImageResource(DataCollection.iconTire[selectCar]);
        }
        icTire.setVisibility(View.VISIBLE);

        btnTunnel.setEnabled(true);
        btnTunelCar.setEnabled(true);
        btnCar.setEnabled(true);
        // Replaces any pending ad run and schedules showAds 10000 ms from now. Opening a picker
        // from the car or attack button, or pressing back before then, cancels it.
        myHandlerAds.removeCallbacks(myRunnableAds);
        myHandlerAds = new Handler();
        myRunnableAds = new Runnable(){
            public void run(){
                showAds();
            }
        };
        myHandlerAds.postDelayed(myRunnableAds, 10000);
    }

    private void showAds() {
        // Sets the log level and the publisher key from resources on every call, then caches and
        // requests an ad.
        AdBuddiz.setLogLevel(AdBuddizLogLevel.Info);
        AdBuddiz.setPublisherKey(getResources().getString(R.string.adbuddiz_id));
        AdBuddiz.cacheAds(this);
        AdBuddiz.showAd(this);
    }

    private void soundButton(final Boolean id){
        if (mpButton != null) mpButton.release();
        mpButton = new MediaPlayer();
        // true is the tunnel click, which keeps the tunnel image lit until the click sound ends.
        // false is the car-area click, which shows insertCarClick and restores insertCarChange at
        // the end.
        if(id){
            String path = "android.resource://" + getPackageName() + "/2131165237";
            mUri = Uri.parse(path);
        }
        else{
            String path = "android.resource://" + getPackageName() + "/2131165236";
            mUri = Uri.parse(path);
            imInsertCar.setImageResource(DataCollection.insertCarClick[selectCar]);
        }
        try {
            mpButton.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mpButton.setDataSource(getApplicationContext(), mUri);
            mpButton.prepare();
            mpButton.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if(id) imTunel.setImageResource(R.drawable.im_tunel_off);
                    else {
                        imInsertCar.setImageResource(DataCollection.insertCarChange[selectCar]);
                    }
                }
            });
            mpButton.start();
        } catch (Exception e) {}
    }

    /**
     * Only onDestroy stops it. Each run flips statusColor and posts the next run 500 ms later, so
     * the two images alternate every 500 ms.
     */
    private void repeatColor(){
        if(statusColor)imRingEfectDasar.setImageResource(R.drawable.im_efect_color_1);
        else imRingEfectDasar.setImageResource(R.drawable.im_efect_color_2);
        // introHenshin cancels the pending run before starting this loop again, and the pending
        // run is always the pair last stored here, so only one loop runs at a time.
        myHandlerColor = new Handler();
        myRunnableColor = new Runnable(){
            public void run(){
                if(statusColor)statusColor = false;
                else statusColor = true;
                repeatColor();
            }
        };
        myHandlerColor.postDelayed(myRunnableColor,500);
    }

    /**
     * Plays once when the car at position 10 is inserted and hands over to the waiting loop when
     * it ends.
     */
    private void soundTridoronFire(){
        if (mptridoron != null) mptridoron.release();
        mptridoron= new MediaPlayer();
        String path = "android.resource://" + getPackageName() + "/2131165265";
        mUri = Uri.parse(path);
        try {
            mptridoron.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mptridoron.setDataSource(getApplicationContext(), mUri);
            mptridoron.prepare();
            mptridoron.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    waitingHenshin();
                }
            });
            mptridoron.start();
        } catch (Exception e) {}
    }

    /**
     * Chain 0, 1, 2: a fixed opening, the picked entry's soundComboTridoron, then a fixed closing.
     * When step 0 ends, the tire effect shows the entry's logoTridoron with animShowRight, and the
     * end of step 2 calls resetAll.
     */
    private void soundCombineTridoron(final int id){
        if (mptridoron != null) mptridoron.release();
        mptridoron= new MediaPlayer();
        switch(id){
            case 0:
                mUri = Uri.parse("android.resource://" +getPackageName()+"/2131165342");
                break;
            case 1:
                mUri = Uri.parse("android.resource://" +getPackageName()+"/"+ DataCollection.soundComboTridoron[selectAttackTridoron]);
                break;
            case 2:
                mUri = Uri.parse("android.resource://" +getPackageName()+"/2131165341");
                break;
            default:
                break;
        }
        try {
            mptridoron.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mptridoron.setDataSource(getApplicationContext(), mUri);
            mptridoron.prepare();
            mptridoron.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    switch(id){
                        case 0:
                            soundCombineTridoron(1);
                            imTireEfect.clearAnimation();
                            imTireEfect.setImageResource(DataCollection.logoTridoron[selectAttackTridoron]);
                            imTireEfect.setVisibility(View.VISIBLE);
                            imTireEfect.startAnimation(animShowRight);
                            break;
                        case 1:
                            soundCombineTridoron(2);
                            break;
                        case 2:
                            resetAll();
                            break;
                        default:
                            break;
                    }
                }
            });
            mptridoron.start();
        } catch (Exception e) {}
    }

    private void attackTridoron (final int id) {
        if (mpOther != null) mpOther.release();
        mpOther = new MediaPlayer();
        // Six steps, each started by the end of the previous one: a fixed opening, the entry's
        // soundAttackTridoron, then the same two fixed resources and ring images as attackHenshin
        // steps 0 and 1. After that come soundAttackTridoron again and finally soundEfectTridoron.
        switch(id){
            case 0:
                mUri = Uri.parse("android.resource://" +getPackageName()+"/2131165255");
                break;
            case 1:
                mUri = Uri.parse("android.resource://" +getPackageName()+"/"+ DataCollection.soundAttackTridoron[selectAttackTridoron]);
                break;
            case 2:
                mUri = Uri.parse("android.resource://" +getPackageName()+"/2131165248");
                imRingLogo.setImageResource(R.drawable.im_ring_go_2);
                break;
            case 3:
                mUri = Uri.parse("android.resource://" +getPackageName()+"/2131165243");
                imRingLogo.setImageResource(R.drawable.im_ring_go_3);
                break;
            case 4:
                mUri = Uri.parse("android.resource://" +getPackageName()+"/"+ DataCollection.soundAttackTridoron[selectAttackTridoron]);
                break;
            case 5:
                mUri = Uri.parse("android.resource://" +getPackageName()+"/"+ DataCollection.soundEfectTridoron[selectAttackTridoron]);
                break;
            default:
                break;
        }
        try {
            mpOther.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mpOther.setDataSource(getApplicationContext(), mUri);
            mpOther.prepare();
            mpOther.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    switch(id){
                        case 0:
                            attackTridoron(1);
                            break;
                        case 1:
                            attackTridoron(2);
                            break;
                        case 2:
                            attackTridoron(3);
                            break;
                        case 3:
                            attackTridoron(4);
                            break;
                        case 4:
                            attackTridoron(5);
                            break;
                        case 5:
                            // The chain ends on the drive ring image without resetAll, so the
                            // flags stay as they were and the next tunnel tap runs this chain
                            // again.
                            imRingLogo.setImageResource(R.drawable.im_ring_drive);
                            break;
                        default:
                            break;
                    }
                }
            });
            mpOther.start();
        } catch (Exception e) {}
    }
}

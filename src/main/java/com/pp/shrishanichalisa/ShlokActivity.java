/*
 * Shows the chalisa text in a chosen script, plays its bundled audio with play, pause and stop
 * controls, shows an elapsed/total timer, loads a banner ad and shares an app link. onCreate wires
 * the views and registers this activity as the listener for clicks and player events. The first
 * play press resets the player and calls prepareAsync; onPrepared then starts playback and a
 * background thread that polls the position and posts updateTime to the UI thread. The started
 * flag decides whether a play press re-prepares or just resumes, and stop or an error clears it.
 */
package com.pp.shrishanichalisa;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Implementing all listener interfaces lets one instance take both clicks and player callbacks;
 * onClick tells the controls apart by comparing view references.
 */
public class ShlokActivity extends AppCompatActivity implements Runnable, View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    TextView tvShlok, tvChangeLanguage, tvTimer;
    ImageView ivPlayPause, ivStop, ivShare;
    MediaPlayer mediaPlayer;
    /**
     * Both are milliseconds: duration is read once in onPrepared, and current is written by the
     * timer thread and read on the UI thread by updateTime.
     */
    int duration=0, current=0;
    /**
     * started is true once preparation has completed and the player can be started or resumed
     * without preparing again.
     */
    boolean started=false, deveng=false;
    AdView adView;
    /**
     * Holds the newest timer thread; each start or resume creates a fresh one because the previous
     * loop ends when playback stops.
     */
    Thread t;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_shlok);

        tvShlok = findViewById(R.id.tvShlok);

        tvChangeLanguage = findViewById(R.id.tvChangeLanguage);
        tvTimer = findViewById(R.id.tvTimer);
        ivPlayPause = findViewById(R.id.ivPlayPause);
        ivStop = findViewById(R.id.ivStop);
        ivShare = findViewById(R.id.ivShare);
        adView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        mediaPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback after the screen turns off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        tvChangeLanguage.setOnClickListener(this);
        ivPlayPause.setOnClickListener(this);
        ivStop.setOnClickListener(this);
        ivShare.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if(v==ivPlayPause)
        {
            if(!mediaPlayer.isPlaying())
            {
                if(!started)
                {
                    // reset returns the player to the Idle state, the only state in which
                    // setDataSource is allowed, including after stop or an error.
                    mediaPlayer.reset();
                    try
                    {
                        // An android.resource URI addresses the raw audio resource packaged inside
                        // this app.
                        Uri audioUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.shani_chalisa);
                        mediaPlayer.setDataSource(getApplicationContext(), audioUri);
                        ivPlayPause.setImageResource(R.drawable.ic_pause);
                        ivStop.setVisibility(View.VISIBLE);
                    }
                    catch (Exception e)
                    {

                    }
                    // prepareAsync returns at once; playback, the started flag and the timer
                    // thread are all set up later in onPrepared.
                    mediaPlayer.prepareAsync();
                }
                else
                {
                    // Resuming after a pause or completion needs no preparation, only start and a
                    // new timer thread.
                    ivPlayPause.setImageResource(R.drawable.ic_pause);
                    mediaPlayer.start();
                    t = new Thread(ShlokActivity.this);
                    t.start();
                    ivStop.setVisibility(View.VISIBLE);
                }
            }
            else
            {

                // Pausing keeps started true, so the next press resumes from the same position.
                mediaPlayer.pause();
                ivPlayPause.setImageResource(R.drawable.ic_play);
            }
        }
        else if(v==tvChangeLanguage)
        {
            PopupMenu popup = new PopupMenu(this, v);
            popup.getMenuInflater().inflate(R.menu.language_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    // Each menu id sets a body text and a matching button label; an unmatched id
                    // changes nothing but the click is still consumed by returning true.
                    if(id==R.id.devnagari)
                    {
                        tvShlok.setText(R.string.devnagari);
                        tvChangeLanguage.setText(R.string.btn_devnagari);
                    }
                    else if(id==R.id.english)
                    {
                        tvShlok.setText(R.string.english);
                        tvChangeLanguage.setText(R.string.btn_english);
                    }
                    else if(id==R.id.telugu)
                    {
                        tvShlok.setText(R.string.telugu);
                        tvChangeLanguage.setText(R.string.btn_telugu);
                    }
                    else if(id==R.id.tamil)
                    {
                        tvShlok.setText(R.string.tamil);
                        tvChangeLanguage.setText(R.string.btn_tamil);
                    }
                    else if(id==R.id.kannada)
                    {
                        tvShlok.setText(R.string.kannada);
                        tvChangeLanguage.setText(R.string.btn_kannada);
                    }
                    else if(id==R.id.malayalam)
                    {
                        tvShlok.setText(R.string.malayalam);
                        tvChangeLanguage.setText(R.string.btn_malayalam);
                    }
                    else if(id==R.id.gujrati)
                    {
                        tvShlok.setText(R.string.gujrati);
                        tvChangeLanguage.setText(R.string.btn_gujrati);
                    }
                    else if(id==R.id.oriya)
                    {
                        tvShlok.setText(R.string.oriya);
                        tvChangeLanguage.setText(R.string.btn_oriya);
                    }
                    else if(id==R.id.bengali)
                    {
                        tvShlok.setText(R.string.bengali);
                        tvChangeLanguage.setText(R.string.btn_bengali);
                    }
                    return true;
                }
            });

            popup.show();
        }
        else if(v==ivStop)
        {
            // A stopped player cannot start again without preparing, so started is cleared to send
            // the next play press through reset and prepareAsync; the timer loop ends as isPlaying
            // turns false.
            mediaPlayer.stop();
            ivStop.setVisibility(View.GONE);
            started = false;
            ivPlayPause.setImageResource(R.drawable.ic_play);
        }
        else if(v==ivShare)
        {
            // ACTION_SEND with a text MIME type lets the user pick any app that accepts shared
            // text.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/*");
            String str = "Hi Friends, I am using Shri Shani Chalisa App, Why don't you try it out on your phone\n" +
                    "https://play.google.com/store/apps/details?id=com.pp.shrishanichalisa";
            i.putExtra(Intent.EXTRA_TEXT, str);
            startActivity(i);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // At the end of the track started stays true, so the next play press takes the start()
        // branch, which replays the prepared track from the beginning; after an error onError has
        // cleared it.
        ivPlayPause.setImageResource(R.drawable.ic_play);
        ivStop.setVisibility(View.GONE);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        started = true;
        ivStop.setVisibility(View.VISIBLE);
        duration = mediaPlayer.getDuration();
        t = new Thread(this);
        t.start();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stopping here halts playback when the activity is destroyed, which also ends the timer
        // loop.
        mediaPlayer.stop();
    }

    @Override
    public void run()
    {
        // Refreshes the timer once a second while playback continues
        while(mediaPlayer.isPlaying())
        {
            // The position is sampled before the sleep, so the shown time trails playback by up to
            // a second: a sample of 3000 ms is displayed as 00:03 one second later.
            current = mediaPlayer.getCurrentPosition();
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            // Views may only be changed on the UI thread, so the refresh is posted there rather
            // than run on this background thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateTime();
                }
            });
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        ivPlayPause.setImageResource(R.drawable.ic_play);
        // A player in the Error state must be reset and prepared again, as after stop.
        started = false;
        // Returning false makes the player also call onCompletion, which restores the play icon
        // and hides the stop button.
        return false;
    }

    private void updateTime()
    {
        // Example: a duration of 215000 ms gives 215 seconds, so 35 seconds and 3 minutes with 0
        // hours; at current 0 the timer shows 00:00 / 03:35.
        int totalSeconds = (duration/1000)%60;
        int totalMinutes = (duration/(1000*60))%60;
        int totalHours = (duration/(1000*60*60))%24;

        int csecs = (current/1000)%60;
        int cminutes = (current/(1000*60))%60;
        int chours = (current/(1000*60*60))%24;

        // The format is chosen from the total length, so the elapsed time uses the same hour-less
        // or hour-bearing layout as the total.
        if(totalHours==0)
        {
            tvTimer.setText(String.format("%02d:%02d / %02d:%02d", cminutes, csecs, totalMinutes, totalSeconds));
        }
        else
        {
            tvTimer.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d", chours, cminutes, csecs, totalHours, totalMinutes, totalSeconds));
        }
    }
}

/*
 * Turns blowing into the microphone into a whistle sound. A background task reads 128-sample
 * blocks from the mic at 8000 Hz, turns each block into magnitudes and hands them to the UI
 * thread. The UI thread plays or releases a MediaPlayer depending on the average of the lowest
 * values. The shared flag started drives both the record loop and the Start/Stop button, and alap
 * holds the one current player; each stop path sets started false, cancels the task and releases
 * alap. A pitch bar picks the clip for the next player, a volume bar mirrors the music stream, and
 * dialogs offer help, rating and resuming.
 */
package com.drasanix.realwhistle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;

public class Main extends Activity implements OnClickListener {
	
	Button whistle,dhelp,drate,dback,startStopButton,res,mrate;
	TextView tv,vol_cim,pitch_cim,dialogtext;
	AudioManager audioManager;
	private InterstitialAd instad; 
	Dialog dialog;
	AdView adView;
	float pi=3.1415f;
	SeekBar pitch,vol;
    
    /**
     * alap is the player that every shown path creates, starts and releases; it is null whenever
     * no whistle is loaded, so the next loud block knows to create a fresh one.
     */
    MediaPlayer alap,alap_a,alap_h,alap_b,alap_c,alap_d,alap_e,alap_f,alap_g;
	/**
	 * Sample rate in Hz passed to AudioRecord; with blockSize 128, each read covers 128 / 8000 =
	 * 16 ms of audio.
	 */
	int frequency =8000;
    int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    RecordAudio recordTask; 
    int blockSize = 128;
    int sampling=0;
    /**
     * started is read by the background loop in RecordAudio, so setting it false is what ends
     * recording; wasStarted keeps its value across onStop and onRestart.
     */
    boolean started = false;
    boolean wasStarted = false;
    FFT fft;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		 // Hardware volume keys on this screen adjust the music stream, the same stream the
		 // MediaPlayer plays on.
		 this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        instad = new InterstitialAd(getApplicationContext());
  		instad.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
  		adView=(AdView)findViewById(R.id.adView);
  	    loadAd();
        
        whistle=(Button)findViewById(R.id.whistle1);
        
         
        mrate=(Button)findViewById(R.id.mainrate);
        
        pitch=(SeekBar)findViewById(R.id.pitch_basic_bar);
        vol=(SeekBar)findViewById(R.id.vol_basic_bar);
        pitch_cim=(TextView)findViewById(R.id.pitch_cim);
        vol_cim=(TextView)findViewById(R.id.vol_cim);
        
        
        pitch_cim.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/berlin-sans-fb-demi-bold.ttf"));
        vol_cim.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/berlin-sans-fb-demi-bold.ttf"));
        
        
        
        audioManager= (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The stream is forced to half its maximum on each launch, e.g. a maximum of 15 gives 15/2
        // = 7 by integer division; the bar below is then set from that value.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2, 0);
        vol.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        vol.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        vol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
				
				// This runs for programmatic changes too, since fromUser is not checked, so the
				// setProgress calls in onKeyDown also set the stream volume.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				
			}
		});
        // Seven steps, 0 to 6, each mapped in onProgressUpdate to one raw clip; the start value 3
        // selects alap_f, the same clip preloaded below.
        pitch.setMax(6);
        pitch.setProgress(3);
        pitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			// The pitch is read only when onProgressUpdate creates a new player, so a change is
			// heard once the current sound has been released.
			@Override
			public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
				
				
				
			}
		});
        
        
        
        

        
        tv=(TextView)findViewById(R.id.tv1);
        startStopButton = (Button) this.findViewById(R.id.start_stop_btn);
        startStopButton.setOnClickListener(this);
        // Preloads the default-pitch clip; onProgressUpdate reuses it on a loud block and releases
        // it on the first quiet one.
        alap=MediaPlayer.create(this,R.raw.alap_f);
       
        whistle.setOnClickListener(new OnClickListener() 
        {
			public void onClick(View arg0) 
			{
				// A new dialog is built on each tap and kept in the field so that the button
				// listeners below can cancel it.
				dialog = new Dialog(Main.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialogback);	
				
				dhelp=(Button) dialog.findViewById(R.id.d_help);
				drate=(Button) dialog.findViewById(R.id.d_rate);
				dback=(Button) dialog.findViewById(R.id.d_back);
				
				dhelp.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {

						dialog.cancel();
						
						Intent intentstart=new Intent(Main.this,Help.class);
						Main.this.startActivity(intentstart);
					}
				});
				dback.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						// A task is started only when started is false, so closing the dialog does
						// not launch a second record loop beside a running one.
						if(!started)
		    			{
		    				started = true;
		    				startStopButton.setText("Stop");
		    				recordTask = new RecordAudio();
		    				recordTask.execute();	
		    			}
						dialog.cancel();
						
					}
				});
				
				drate.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						
						Intent rateIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.drasanix.realwhistle"));
    					startActivity(rateIntent);
						
					}
				});
			
				dialog.show();
				
				
				
				
				
			}
		});
        
        
        
        
        
        
        // started must be true before execute, because doInBackground loops only while it is true;
        // listening begins as soon as the screen is created.
        started = true;
		startStopButton.setText("Stop");
		recordTask = new RecordAudio();
		recordTask.execute();
		
		
		
			mrate.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					// Listening stops and the player is released while the rating dialog is open;
					// only the Later button starts it again, and Yes leaves it stopped.
					started = false;
					startStopButton.setText("Start");
    				recordTask.cancel(true);
					if(alap!=null)
	    			{
    					alap.stop();
    					alap.release();
    					alap=null;
	    			}
					
				
                AlertDialog alertDialog=new AlertDialog.Builder(Main.this).create();
 
 			   // Setting Dialog Title
			   alertDialog.setTitle("Rate app");
			
			   // Setting Dialog Message
			   alertDialog.setMessage("If you like Real Whistle please rate and comment it!\n" +
			   		"\n" +
			   		"Customer satisfaction is important to us so if you have any suggestions or problems please contact as at support@whistle-app.example! ");

			   // Setting Icon to Dialog
			   alertDialog.setIcon(R.drawable.icon);
			
			   // Setting Positive "Yes" Button
			   alertDialog.setButton("Yes!", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					
					Intent rateIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.drasanix.realwhistle"));
					startActivity(rateIntent);
					
					}
				});
			   
				// Setting Negative "Later" Button
			   alertDialog.setButton2("Later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					
					
					dialog.cancel();
					started = true;
					startStopButton.setText("Stop");
					// A fresh RecordAudio is needed each time, because an AsyncTask instance can
					// be executed only once.
					recordTask = new RecordAudio();
					recordTask.execute();
					}
				});
			
				// Showing Alert Message
				alertDialog.show();
					
					
				}
			});
			
			
			
			
    }
    

	
	// Leaving the screen (Home, recents, another app) stops listening; coming back listens again
	// if it was listening.
	@Override
	protected void onStop() {
		super.onStop();
		// This must be saved before onClick flips started to false, otherwise onRestart would
		// never see that listening was on.
		wasStarted = started;
		if(started)
			onClick(startStopButton);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Listening resumes only if it was on when the screen was left and nothing has restarted
		// it since.
		if(wasStarted && !started)
			onClick(startStopButton);
	}

	// From 4.0 on the type can't change once the window is added, and Home never reaches the app.
	@Override
	public void onAttachedToWindow() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}
	    
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean handled = false;
    	// pr is read before the stream is adjusted, then the bar moves one step; SeekBar clamps
    	// pr+1 or pr-1 to 0..max, so at either end it stays put.
    	int pr=vol.getProgress();
         switch (keyCode) 
         {
         case KeyEvent.KEYCODE_VOLUME_UP:
        	 audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); 
        	 vol.setProgress(pr+1);    
         	handled= true;
			break;

         case KeyEvent.KEYCODE_VOLUME_DOWN:
        	 audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        	 vol.setProgress(pr-1); 
         	handled= true;
 			break;

         case KeyEvent.KEYCODE_BACK:
          	
      			// This is the same stop sequence as onClick, run before finish so that the record
      			// loop ends and the player is freed.
      			started = false;
				recordTask.cancel(true);
				if(alap!=null)
    			{
					alap.stop();
					alap.release();
					alap=null;
    			}
				finish();
				// The interstitial appears only if the request sent by loadAd has finished
				// loading; otherwise only a log line is written.
				showAd();
         	handled= true;
 			break;
         case KeyEvent.KEYCODE_HOME:
   			started = false;
				recordTask.cancel(true);
				if(alap!=null)
   			{
					alap.stop();
					alap.release();
					alap=null;
   			}
				finish();
        	handled= true;
			break;
         }
         // Only the four listed keys are consumed; any other key returns false without calling
         // super.
         return handled;
    }
    
    

    @Override
	public void onClick(View arg0) {
		// Toggles listening. The Start branch also frees any leftover player, so the next loud
		// block creates one with the current pitch.
		if(started)
		{
			started = false;
			startStopButton.setText("Start");
			recordTask.cancel(true);
			if(alap!=null)
			{
				alap.stop();
				alap.release();
				alap=null;
			}
			
		}
		else 
		{
			started = true;
			startStopButton.setText("Stop");
			recordTask = new RecordAudio();
			recordTask.execute();
			tv.setText(" ");
			if(alap!=null)
			{
				alap.stop();
				alap.release();
				alap=null;
			}
		}
	}
	
	/**
	 * One request object serves both the interstitial and the banner; onCreate calls this once, so
	 * the interstitial shown on Back comes from this request.
	 */
	private void loadAd() {
	    AdRequest adRequest = new AdRequest.Builder().build();

	    instad.loadAd(adRequest);
	    adView.loadAd(adRequest);

	}
	
	private void showAd() {
		
		if( instad.isLoaded() ){
			Log.i("DEJJO BETOLTOTT", "DEJJO BETOLTOTT");
			instad.show();
		} else
			Log.i("NEM BETOLTOTT", "NEM BETOLTOTT");
		
	}
	
	public boolean isOnline() 
	{
	    // With no active network getActiveNetworkInfo returns null, so the result is true only
	    // when a network exists and is connected or connecting.
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
    

    
    
    
    
    
    
    
    
    
    
    
    /**
     * The progress type double[] carries one magnitude array per block from the worker thread to
     * onProgressUpdate on the UI thread; nothing is returned when the loop ends.
     */
    public class RecordAudio extends AsyncTask<Void, double[], Void> implements MediaPlayer.OnPreparedListener {

		@Override
	    protected Void doInBackground(Void... params) { 
	        try {
	            	// This is the minimum internal buffer for 8000 Hz mono 16-bit audio; each read
	            	// below takes only blockSize samples from it.
	            	int bufferSize = AudioRecord.getMinBufferSize(frequency, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
	                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSize);
	                short[] buffer = new short[blockSize]; 
	                audioRecord.startRecording();
	                while(started){   
	                    // Fresh arrays are made on each pass because the published magns is read
	                    // later on the UI thread and must not be overwritten by the next block.
	                    double[] toTransform = new double[blockSize];
	                    double[] im = new double[blockSize];
	                    double[] magns = new double[blockSize];
	                    FFT fft=new FFT(blockSize);
	                    // read returns the number of samples or a negative error; a short or
	                    // failed read leaves the rest of toTransform at zero.
	                    int bufferReadResult = audioRecord.read(buffer, 0, blockSize);
	                    for (int i = 0; i < blockSize && i < bufferReadResult; i++) 
	                    {
	                        // Scales a sample into the range -1..1, e.g. 16384 / 32768.0 = 0.5.
	                        toTransform[i] = (double) buffer[i] / 32768.0; // signed 16 bit
	                        im[i]=0.0;
	                    }
	                    
	                    fft.fft(toTransform, im);
	                    for(int i = 0; i < toTransform.length; i++) {
	                        // Combines each real and imaginary pair into one magnitude, e.g. 0.3
	                        // and 0.4 give 0.5.
	                        magns[i] = Math.sqrt((toTransform[i] * toTransform[i]) + (im[i] * im[i]));    
	                    }
	                    
	                    
	                    
	                    
	                    publishProgress(magns);
	                }
	                
	                audioRecord.stop();
	                audioRecord.release();
	        } catch (Throwable t) {
	                t.printStackTrace();
	        }
	        return null;
		}
	 
	    @Override
	    protected void onProgressUpdate(double[]... values) {
	    	
	    	// average magnitude of the lowest 15 frequency bins decides whether someone is blowing
	    	double av=0;
			for(int i=0;i<15;i++)
			{
				// Each magnitude is scaled by 1000 before averaging; if the 15 magnitudes sum to
				// 22.5, av = 22500 / 15 = 1500, which just reaches the threshold.
				av=av+values[0][i]*1000;
			}
			av=av/15;
			// Below the threshold the whistle stops at once by releasing the player, and a new one
			// is created on the next loud block.
			if(av<1500)
    		{
	    		if(alap!=null)
	    		{
	    			alap.stop();
	    			alap.release();
	    			alap=null;
	    		}
    		}
    		else if(av>=1500)
    		{
    			// A player is created only when none exists, so the pitch bar is read once per
    			// sound; progress 0 to 6 selects alap_c, d, e, f, g, a and h in that order.
    			if(alap==null)
    			{
    				if(pitch.getProgress()==0)
        				alap=MediaPlayer.create(Main.this,R.raw.alap_c);
        			if(pitch.getProgress()==1)
        				alap=MediaPlayer.create(Main.this,R.raw.alap_d);
        			if(pitch.getProgress()==2)
        				alap=MediaPlayer.create(Main.this,R.raw.alap_e);
        			if(pitch.getProgress()==3)
        				alap=MediaPlayer.create(Main.this,R.raw.alap_f);
        			if(pitch.getProgress()==4)
        				alap=MediaPlayer.create(Main.this,R.raw.alap_g);
        			if(pitch.getProgress()==5)
        				alap=MediaPlayer.create(Main.this,R.raw.alap_a);
        			if(pitch.getProgress()==6)
        				alap=MediaPlayer.create(Main.this,R.raw.alap_h);
    			}
    			try 
    			{
					alap.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
    			alap.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
    				
					@Override
					public void onPrepared(MediaPlayer arg0) {
						alap.start();
						
					}
				});
    			
    		}
	    	// Shows the current average so live values can be compared with the threshold of 1500.
	    	tv.setText(""+(av));
	    }

		@Override
		public void onPrepared(MediaPlayer arg0) {
			
		}
	}
}

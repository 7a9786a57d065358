/*
 * Shows a help screen with text set in code and a font loaded from assets, and turns Back into a
 * return to Main instead of the default behaviour.
 */
package com.drasanix.realwhistle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

public class Help extends Activity {

	TextView  cim,text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		text=(TextView)findViewById(R.id.h_text);
		cim=(TextView)findViewById(R.id.h_cim);
		
		// Both views load the same asset path; createFromAsset throws if the file is absent, which
		// would abort onCreate before any text is set.
		text.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/berlin-sans-fb-demi-bold.ttf"));
		cim.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/berlin-sans-fb-demi-bold.ttf"));
		
		
		cim.setText("-HELP-");
		text.setText("Welcome to Real Whistle!\n" +
				"\n" +
				"Just blow into the microphone of your phone and change the volume or the pitch of the whistle as you wish! This can be also used as a dog whistle or an SOS signal.\n" +
				"New whistles will be added in the future!\n" +
				"\n" +
				"If you have any suggestions or problem please contact us at support@whistle-app.example and I try to answer within 24 hours.\n" +
				"\n" +
				"Thank you for using my application!\n" +
				"\n" +
				"");

		
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean handled = false;
         switch (keyCode) 
         {
         case KeyEvent.KEYCODE_BACK:
         	// Help is closed and Main is started through a new intent, so Main's onCreate runs
         	// again and listening restarts from its defaults.
         	finish();
        	 Intent intentstart=new Intent(this,Main.class);
     		 this.startActivity(intentstart);
             handled = true;
             
             break;
         }
         // Only Back is consumed here; every other key falls through to the Activity's default
         // handling.
         return handled || super.onKeyDown(keyCode, event);
	}
}

package uk.co.mivitec.echo;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app's name and what it does.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}

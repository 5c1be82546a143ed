/*
 * Shows the content-server connection help screen and closes it when the Done button is tapped.
 */
package com.torbeto.cclibrary;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.torbeto.calibreandroid.R;

public class CsHelpConnection extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // E-ink theme, language and orientation lock are applied before setContentView so the
        // layout inflates with them.
        Data.checkEinkTheme(this);
        Data.checkLanguage(this);
        Data.checkOrientationLock(this);
        setContentView(R.layout.cs_help_connection);

        this.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

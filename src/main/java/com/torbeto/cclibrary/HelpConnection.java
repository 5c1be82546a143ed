/*
 * Help screen activity with two buttons: one closes the screen, the other opens a help web page
 * through any app that handles a view intent for that address.
 */
package com.torbeto.cclibrary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torbeto.calibreandroid.R;

public class HelpConnection extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_connection);
        final Activity activity = this;
        findViewById(R.id.helpDone).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.finish();
                    }
                }
        );
        findViewById(R.id.helpFaq).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        /* only called on the help screen */
                        Uri uri = Uri.parse(
                                "http://help-site.example/index.php?solution_id=1006"
                        );
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            // If no app takes the intent, or starting it fails in any other way, a
                            // long toast says the browser could not be launched instead of the
                            // screen crashing.
                            startActivity(intent);
                        } catch (Throwable t) {
                            Toast.makeText(HelpConnection.this, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
    }
}

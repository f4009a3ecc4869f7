/*
 * Shows a plain ListView of the audio_screen_titles strings and, on a tap, starts the activity
 * whose class name sits at the same position in audio_screen_classes. The two arrays must keep the
 * same length and order, since the tapped position indexes the second array directly.
 */
package com.velrorio.ahmed_diraniii;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists the audio screens by title and opens the one tapped. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.audio_screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class name is resolved only when startActivity runs, so an entry naming no activity
        // fails at that tap.
        String screen = getResources().getStringArray(R.array.audio_screen_classes)[position];
        startActivity(new Intent().setClassName(this, screen));
    }
}

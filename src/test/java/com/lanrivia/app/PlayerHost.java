/*
 * Builds AudioplayerActivity through its full Robolectric lifecycle, waits through AppHost.await
 * until the track list has rows, then prints what is on screen.
 */
package com.lanrivia.app;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's host here: starts the player screen under Robolectric, lets the first playlist load
 * and prints the title and the tracks it shows. Run with: mvn -B test -Dtest=PlayerHost
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerHost {

    @Test
    public void run() {
        AppHost host = new AppHost();
        AudioplayerActivity player = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // The casts assume the track RecyclerView is the first child of the content view.
        RecyclerView tracks = (RecyclerView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // Printing before rows appear would list no tracks.
        host.await(() -> tracks.getChildCount() > 0);
        System.out.println("Title: " + player.getTitle());
        for (int i = 0; i < tracks.getChildCount(); i++) {
            // The cast assumes every row is a TextView.
            System.out.println("Track: " + ((TextView) tracks.getChildAt(i)).getText());
        }
    }
}

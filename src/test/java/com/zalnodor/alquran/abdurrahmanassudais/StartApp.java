package com.zalnodor.alquran.abdurrahmanassudais;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start under Robolectric, its Android host here: launches the launcher screen through
 * its lifecycle, with Host playing Android's part, and prints what the screen shows before and
 * after a tap on the first track. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Audio169793 screen = Robolectric.buildActivity(Audio169793.class, launch).setup().get();
        host.run();
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); ++i)
            System.out.println("Track " + (i + 1) + ": " + ((TextView) list.getChildAt(i)).getText());
        list.getChildAt(0).performClick();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + " (" + host.service(AudioService.class).getPlayerState() + ")");
    }
}

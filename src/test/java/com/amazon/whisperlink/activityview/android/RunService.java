package com.amazon.whisperlink.activityview.android;

import android.view.View;

import com.amazon.whisperlink.mediaservice.MediaService;
import com.amazon.whisperlink.service.Device;

import org.junit.Test;

/**
 * Starts NotificationService the way the host does, lets a TV show one activity and prints the
 * notification the service posts. Not part of the plain test run: mvn test -Dtest=RunService
 */
public class RunService extends HostTest {

    @Test
    public void run() throws Exception {
        startService();
        Device tv = addTv("Living Room TV", "amzn.media", new MediaService.Iface() {
            public void play() {
                System.out.println("TV: play");
            }

            public void pause() {
                System.out.println("TV: pause");
            }

            public void previousMedia() {
                System.out.println("TV: previous");
            }

            public void nextMedia() {
                System.out.println("TV: next");
            }
        });
        remote().activityAdded(tv, activity("amzn.media", "title", "Big Buck Bunny",
                "status", "playing"));
        await(() -> posted() != null);

        View view = shown();
        System.out.println("title:  " + text(view, R.id.text1));
        System.out.println("device: " + text(view, R.id.text2));
        System.out.println("button: " + (view.findViewById(R.id.pauseBtn).getVisibility()
                == View.VISIBLE ? "Pause" : "Play"));
    }
}

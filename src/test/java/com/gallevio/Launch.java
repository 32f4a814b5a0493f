/*
 * Reads each .mp3 in the folder named by -Dmusic into MediaLibrary, then launches MainActivity
 * through setup and prints the selected-file text, the song count and each row's display name,
 * title and duration as the adapter renders them. MediaLibrary.start has to run first, since it
 * clears the song list and registers the provider that the activity queries when it is created.
 */
package com.gallevio;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: Robolectric is Android's host here. The .mp3 files of the folder -Dmusic=DIR are the
 * phone's songs, read as the phone's media scanner reads them; then MainActivity is launched and
 * what its screen shows is printed. The default test run leaves this class out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        MediaLibrary.start();
        // Without -Dmusic the working directory is read; listFiles gives null for a folder it
        // can't list.
        File[] files = new File(System.getProperty("music", ".")).listFiles();
        for (File file : files) {
            if (file.getName().endsWith(".mp3")) {
                Mp3File mp3 = new Mp3File(file);
                // ID3v2 is tried before ID3v1; with no title at all, Song.mp3 becomes Song.
                String title = mp3.hasId3v2Tag() ? mp3.getId3v2Tag().getTitle()
                        : mp3.hasId3v1Tag() ? mp3.getId3v1Tag().getTitle() : null;
                if (title == null || title.isEmpty()) {
                    title = file.getName().substring(0, file.getName().length() - ".mp3".length());
                }
                MediaLibrary.add(file.getAbsolutePath(), title, (int) mp3.getLengthInMilliseconds());
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("selectedfile: " + activity.selectfile.getText());
        ListAdapter songs = activity.getListAdapter();
        System.out.println(songs.getCount() + " songs");
        for (int i = 0; i < songs.getCount(); i++) {
            View row = songs.getView(i, null, activity.getListView());
            System.out.println(((TextView) row.findViewById(R.id.displayname)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.duration)).getText());
        }
    }
}

/*
 * The start: runs GalleryActivity under Robolectric on a device with sample media, as a user
 * opening the app would, and prints its first screen. Run it with `mvn -B test -Dtest=Start`.
 */
package com.ralreria.gallerynext.host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralreria.gallerynext.R;
import com.ralreria.gallerynext.app.GalleryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class Start {

    @Rule
    public TemporaryFolder mStorage = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        Host.startDevice(mStorage.getRoot());
        Activity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        Host.runStartedServices();
        Host.runStartedServices();

        System.out.println("== " + activity.getActionBar().getTitle());
        System.out.println("-- drawer");
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            System.out.println("  " + texts(drawer.getChildAt(i))
                    + (drawer.isItemChecked(i) ? "  [selected]" : ""));
        }
        if (activity.findViewById(R.id.add_provider_item).getVisibility() == View.VISIBLE) {
            System.out.println("  " + texts(activity.findViewById(R.id.add_provider_item)));
        }
        System.out.println("-- content");
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.content).findViewById(android.R.id.list);
        for (int i = 0; i < grid.getChildCount(); i++) {
            List<String> row = texts(grid.getChildAt(i));
            int images = countImages(grid.getChildAt(i));
            if (!row.isEmpty() || images > 0) {
                System.out.println("  " + row + " (" + images + " pictures)");
            }
        }
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    static int countImages(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return 0;
        }
        if (view instanceof ImageView) {
            return ((ImageView) view).getDrawable() != null ? 1 : 0;
        }
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += countImages(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }
}

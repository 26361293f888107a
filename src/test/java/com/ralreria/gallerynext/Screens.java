package com.ralreria.gallerynext;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralreria.gallerynext.app.GalleryActivity;
import com.ralreria.gallerynext.common.ViewHolder;
import com.ralreria.gallerynext.data.ProviderDatabase;
import com.ralreria.gallerynext.host.Host;
import com.ralreria.gallerynext.views.HeaderGridView;
import com.koushikdutta.ion.bitmap.BitmapInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as the user and read off the screen.
 */
public final class Screens {

    /** Drawer rows of GalleryActivity outside pick mode. */
    public static final int MOMENTS = 0, ALBUMS = 1, MEDIA = 2, ALL = 4, LOCAL = 5;

    private Screens() {
    }

    /** Starts the gallery and runs the syncs it starts. */
    public static GalleryActivity launch() {
        return launchController().get();
    }

    /** As launch(), giving the controller that takes the gallery through its lifecycle. */
    public static ActivityController<GalleryActivity> launchController() {
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class).setup();
        Host.runStartedServices();
        Host.runStartedServices();
        return gallery;
    }

    /** Lets the given time pass on the main looper, frame by frame. */
    public static void pass(long millis) {
        for (long t = 0; t < millis; t += 16) {
            Host.idle();
        }
    }

    public static void tapDrawer(Activity activity, int position) {
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(position);
        Host.idle();
        Host.runStartedServices();
    }

    /** The drawer row with the label, or -1. */
    public static int drawerRow(Activity activity, String label) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (label.equals(((com.ralreria.gallerynext.app.DrawerItem) drawer.getItemAtPosition(i)).getLabel())) {
                return i;
            }
        }
        return -1;
    }

    /** Long-presses the source's drawer row and picks its one context item, "Remove source". */
    public static void removeSource(Activity activity, String label) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        int row = drawerRow(activity, label);
        com.android.internal.view.menu.ContextMenuBuilder menu =
                new com.android.internal.view.menu.ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, drawer, new android.widget.AdapterView.AdapterContextMenuInfo(
                drawer.getChildAt(row - drawer.getFirstVisiblePosition()), row, row));
        if (!"Remove source".equals(menu.getItem(0).getTitle().toString()) || menu.size() != 1) {
            throw new AssertionError("context menu " + menu.getItem(0).getTitle());
        }
        activity.onContextItemSelected(menu.getItem(0));
        Host.idle();
    }

    /** Taps the drawer's "add source" and picks the source; returns the sign-in it starts. */
    public static android.content.Intent addSource(Activity activity, String label) {
        activity.findViewById(R.id.add_provider_item).performClick();
        Host.idle();
        android.app.AlertDialog chooser = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(java.util.Arrays.asList(shadowOf(chooser).getItems()).indexOf(label));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The media grid of the source's drawer row, once each of its pictures has its thumbnail. */
    public static HeaderGridView sourceGrid(Activity activity, String label, int count) {
        tapDrawer(activity, MEDIA);
        tapDrawer(activity, drawerRow(activity, label));
        HeaderGridView grid = grid(activity);
        if (items(grid) != count) {
            throw new AssertionError(label + " shows " + items(grid) + " items");
        }
        for (int i = 0; i < count; i++) {
            final ImageView thumbnail = (ImageView) cell(grid, i).findViewById(R.id.thumbnail_image);
            Host.waitFor(() -> ionBitmap(thumbnail) != null);
        }
        return grid;
    }

    /** Taps the item and returns its full image's size in the viewer that opens, once it shows that item. */
    public static android.graphics.Point fullImageSize(Activity activity, HeaderGridView grid, int item)
            throws Exception {
        final String title = title(grid, item);
        grid.performItemClick(cell(grid, item), gridPosition(grid, item), 0);
        final Activity viewer = Robolectric.buildActivity(com.ralreria.gallerynext.app.fullscreenviewer.FullscreenViewer.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Host.waitFor(() -> ionInfo(shownFullImage(viewer, title)) != null);
        return ionInfo(shownFullImage(viewer, title)).originalSize;
    }

    /** The full image of the viewer's page being shown (the adapter's current holder) if it has the title, or null. */
    private static ImageView shownFullImage(Activity viewer, String title) throws Exception {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.findViewById(R.id.pager);
        if (pager == null || pager.getAdapter() == null) {
            return null;
        }
        Field current = pager.getAdapter().getClass().getDeclaredField("mCurrentImageHolder");
        current.setAccessible(true);
        ViewHolder holder = (ViewHolder) current.get(pager.getAdapter());
        View page = holder == null || !title.equals(holder.getContentValues().getAsString("title")) ? null
                : pager.findViewWithTag(holder);
        return page == null ? null : (ImageView) page.findViewById(R.id.full_image);
    }

    /** The title of the grid's item, as its cell's row in the cursor tells. */
    public static String title(HeaderGridView grid, int item) {
        items(grid);
        return new com.ralreria.gallerynext.data.FullPhotoItem((Cursor) grid.getItemAtPosition(gridPosition(grid, item))).getTitle();
    }

    /** The grid of the fragment on top of the content. */
    public static HeaderGridView grid(final Activity activity) {
        final List<View> grids = new ArrayList<View>();
        Host.waitFor(() -> {
            grids.clear();
            collect(activity.findViewById(R.id.content), grids);
            if (grids.isEmpty()) {
                return false;
            }
            HeaderGridView grid = (HeaderGridView) grids.get(grids.size() - 1);
            return grid.getAdapter() != null && !grid.getAdapter().isEmpty();
        });
        return (HeaderGridView) grids.get(grids.size() - 1);
    }

    private static void collect(View view, List<View> out) {
        if (view instanceof HeaderGridView && view.isShown()) {
            out.add(view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The grid position of the adapter's item, past the header rows. */
    public static int gridPosition(HeaderGridView grid, int item) {
        return item + grid.getHeaderViewCount() * grid.getNumColumns();
    }

    /** Lays the grid out, tall enough for every cell, and returns its number of items. */
    public static int items(HeaderGridView grid) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 4000);
        return grid.getCount() - grid.getHeaderViewCount() * grid.getNumColumns();
    }

    /** The cell view showing the item. */
    public static View cell(HeaderGridView grid, int item) {
        items(grid);
        return grid.getChildAt(gridPosition(grid, item) - grid.getFirstVisiblePosition());
    }

    /** Long-press selection of items, then the action bar item of the selection mode. */
    public static void selectAndAct(HeaderGridView grid, int actionId, int... items) throws Exception {
        for (int item : items) {
            grid.setItemChecked(gridPosition(grid, item), true);
        }
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        Field listener = AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
        listener.setAccessible(true);
        AbsListView.MultiChoiceModeListener callback = (AbsListView.MultiChoiceModeListener) listener.get(grid);
        callback.onActionItemClicked((ActionMode) field.get(grid), new RoboMenuItem(actionId));
        Host.idle();
    }

    /** The bitmap Ion put into the image view, or null while it shows its placeholder. */
    public static Bitmap ionBitmap(ImageView view) throws Exception {
        Drawable drawable = view.getDrawable();
        if (drawable == null || !drawable.getClass().getName().endsWith("IonDrawable")) {
            return null;
        }
        Field info = drawable.getClass().getDeclaredField("info");
        info.setAccessible(true);
        BitmapInfo bitmapInfo = (BitmapInfo) info.get(drawable);
        return bitmapInfo == null || bitmapInfo.bitmaps == null ? null : bitmapInfo.bitmaps[0];
    }

    /** What Ion put into the image view (for a deep-zoom image: its full size and decoder), or null. */
    public static BitmapInfo ionInfo(ImageView view) throws Exception {
        Drawable drawable = view == null ? null : view.getDrawable();
        if (drawable == null || !drawable.getClass().getName().endsWith("IonDrawable")) {
            return null;
        }
        Field info = drawable.getClass().getDeclaredField("info");
        info.setAccessible(true);
        return (BitmapInfo) info.get(drawable);
    }

    /** Values of one column of provider.db's images, in _id order. */
    public static List<String> column(Context context, String column, String where, String... args) {
        Cursor c = ProviderDatabase.getInstance(context).getReadableDatabase()
                .query("images", new String[] {column}, where, args, null, null, "_id");
        List<String> out = new ArrayList<String>();
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
    }

    /** Number of rows of a provider.db table that match. */
    public static int rows(Context context, String table, String where, String... args) {
        Cursor c = ProviderDatabase.getInstance(context).getReadableDatabase()
                .query(table, null, where, args, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}

/*
 * Host stand-in: what Android itself would do for the app under Robolectric, which only records
 * started services: it runs them, one after another, until each stops itself, while the main
 * looper delivers their callbacks and broadcasts, and lists each as running meanwhile. Also
 * makes the device's sample media.
 */
package com.ralreria.gallerynext.host;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private Host() {
    }

    /**
     * Runs every service the app has started (and those they start) to its end. Returns the
     * number run.
     */
    public static int runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
            count++;
        }
        idle();
        return count;
    }

    @SuppressWarnings("unchecked")
    public static Service runService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>)
                    Class.forName(intent.getComponent().getClassName());
            // Listed among the activity manager's running services from its start until it has
            // stopped itself, as Android does.
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = intent.getComponent();
            listRunning(running, true);
            Service service;
            try {
                service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                long end = System.currentTimeMillis() + 60000;
                while (!shadowOf(service).isStoppedBySelf()) {
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError(type.getName() + " did not finish");
                    }
                    idle();
                    Thread.sleep(10);
                }
            } finally {
                listRunning(running, false);
            }
            idle();
            return service;
        } catch (ClassNotFoundException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void listRunning(ActivityManager.RunningServiceInfo service, boolean running) {
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services =
                new ArrayList<ActivityManager.RunningServiceInfo>(manager.getRunningServices(Integer.MAX_VALUE));
        services.remove(service);
        if (running) {
            services.add(service);
        }
        shadowOf(manager).setServices(services);
    }

    /**
     * Ends the app's process after a test, as Android would before the next start: the app's
     * singletons go with it, so the next test's application starts them afresh.
     */
    public static void endProcess() {
        // Loads still running in the background would bring the singletons back half made.
        java.util.concurrent.ThreadPoolExecutor pool =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            idle();
        }
        try {
            clear("com.ralreria.gallerynext.data.ProviderDatabase", "sInstance");
            clear("com.ralreria.gallerynext.data.GroupManager", "sInstance");
            clear("com.ralreria.gallerynext.data.ProviderHelper", "sSyncStateListener");
            clear("com.ralreria.gallerynext.data.MomentGroupStrategy", "sWakeLock");
            clear("com.ralreria.gallerynext.flickr.FlickrHelper", "instance");
            clear("com.facebook.Session", "sActiveSession");
            ((java.util.Map<?, ?>) field("com.ralreria.gallerynext.picasa.PicasaConfiguration", "sAccounts").get(null)).clear();
            ((java.util.Map<?, ?>) field("com.koushikdutta.ion.Ion", "instances").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static java.lang.reflect.Field field(String type, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clear(String type, String name) throws ReflectiveOperationException {
        field(type, name).set(null, null);
    }

    /**
     * The system applies the system UI flags the activity's window asked for (full screen, low
     * profile) and tells the window, as the window manager does on a device.
     */
    public static void applySystemUi(android.app.Activity activity) {
        android.view.View decor = activity.getWindow().getDecorView();
        decor.dispatchWindowSystemUiVisiblityChanged(decor.getSystemUiVisibility());
        decor.dispatchSystemUiVisibilityChanged(decor.getSystemUiVisibility());
        idle();
    }

    /**
     * Lets one display frame (16 ms) pass on the main looper: what is due runs, views lay out
     * and animations step.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
    }

    /**
     * Idles the main looper until the condition holds, for work finishing on other threads.
     */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Turns the test's storage into the device: sample media indexed by its MediaStore. Frames
     * are drawn only as the clock moves (see idle), so endless view animations do not keep the
     * looper busy.
     */
    public static DeviceMediaStore startDevice(File storage) throws IOException {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        return DeviceMediaStore.install(makeSampleMedia(storage));
    }

    /**
     * Makes the device's camera roll: JPEGs taken today, yesterday, earlier this month and in two
     * older months (some with a GPS position) in DCIM/Camera, two in Pictures/Trips, and a short
     * video. Returns the storage root.
     */
    public static File makeSampleMedia(File root) throws IOException {
        File camera = new File(root, "DCIM/Camera");
        File trips = new File(root, "Pictures/Trips");
        camera.mkdirs();
        trips.mkdirs();
        Calendar now = Calendar.getInstance();
        int earlierThisMonth = now.get(Calendar.DAY_OF_MONTH) > 3 ? 3 - now.get(Calendar.DAY_OF_MONTH) : 0;
        image(new File(camera, "IMG_0001.jpg"), Color.RED, daysAgo(0), 37.7694, -122.4862);
        image(new File(camera, "IMG_0002.jpg"), Color.GREEN, daysAgo(1), null, null);
        image(new File(camera, "IMG_0003.jpg"), Color.BLUE, daysAgo(-earlierThisMonth), 40.7829, -73.9654);
        image(new File(trips, "IMG_0004.jpg"), Color.ORANGE, monthsAgo(2), 30.2669, -97.7729);
        image(new File(trips, "IMG_0005.jpg"), Color.MAGENTA, monthsAgo(5), 47.6205, -122.3493);
        video(new File(camera, "VID_0006.mp4"), daysAgo(0) - 60000);
        return root;
    }

    private static long daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return c.getTimeInMillis() - 1000;
    }

    private static long monthsAgo(int months) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -months);
        return c.getTimeInMillis();
    }

    /** Degrees as the EXIF rational "d/1,m/1,s/1000". */
    private static String dms(double degrees) {
        double value = Math.abs(degrees);
        int d = (int) value;
        int m = (int) ((value - d) * 60);
        long s = Math.round(((value - d) * 60 - m) * 60 * 1000);
        return d + "/1," + m + "/1," + s + "/1000";
    }

    /** A short video: an MP4 file-type box, as the host does not decode video. */
    public static void video(File file, long time) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
        out.close();
        file.setLastModified(time);
    }

    public static void image(File file, Color color, long time, Double lat, Double lng)
            throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ImageIO.write(image, "jpg", file);
        if (lat != null) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lng));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lng < 0 ? "W" : "E");
            exif.saveAttributes();
        }
        file.setLastModified(time);
    }
}

/*
 * Checks SensorManager's USB and config behaviour under Robolectric, where ShadowUsbManager
 * supplies devices and their permission state and the main looper delivers broadcasts.
 * SensorManager keeps its instance, permission flag, config path and file descriptor in statics,
 * so resetStatics clears them before every test and creates the shared instance. attach registers
 * a device, broadcast sends a USB intent and runs the receivers, and permissionAsked tells whether
 * a permission PendingIntent exists. Tests that wait run initialize on a background thread so that
 * the main looper stays free to deliver the reply.
 */
package com.dornelia.cameramanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorManagerTest
{
    private static final String ACTION_USB_PERMISSION = "ACTION_ROYALE_USB_PERMISSION";

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private SensorManager manager;

    @Before
    public void resetStatics() throws Exception
    {
        // m_sensorManager is private, so it is cleared by reflection; otherwise createInstance
        // would return the instance left by an earlier test.
        Field instance = SensorManager.class.getDeclaredField("m_sensorManager");
        instance.setAccessible(true);
        instance.set(null, null);
        SensorManager.permissionRequested = false;
        SensorManager.configFilePath = null;
        SensorManager.m_fileDescriptor = -1;
        manager = SensorManager.createInstance(app);
    }

    /** Attaches a USB device through Robolectric's ShadowUsbManager. */
    private UsbDevice attach(String name, int vendorId, int productId, boolean hasPermission)
    {
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "sensor",
                "1.0", new UsbConfiguration[0], "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub()
                {
                    public String getSerial(String packageName)
                    {
                        return "serial";
                    }
                });
        shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    private boolean permissionAsked()
    {
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so this
        // detects a permission request without creating one.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(app.getPackageName());
        return PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    private void broadcast(String action, UsbDevice device, boolean granted)
    {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Broadcasts are queued on the main looper, and idling it runs the receivers before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createConfigCopiesAssetOnceAndKeepsExistingFile() throws Exception
    {
        byte[] asset;
        try (InputStream in = app.getAssets().open("config.cfg"))
        {
            asset = in.readAllBytes();
        }
        File config = new File(app.getCacheDir(), "config.cfg");
        // Deleting the file first makes the copy step run even if an earlier run left the file
        // behind.
        config.delete();

        manager.createConfig();
        assertEquals(config.getAbsolutePath(), SensorManager.configFilePath);
        assertEquals(new String(asset), new String(Files.readAllBytes(config.toPath())));

        // A second call must leave an existing file untouched, so a file changed after the copy
        // survives.
        Files.write(config.toPath(), "mine".getBytes());
        manager.createConfig();
        assertEquals("mine", new String(Files.readAllBytes(config.toPath())));
    }

    @Test
    public void connectSensorOpensPermittedSensorOfEachProduct()
    {
        for (int productId : new int[]{49167, 49168, 49170})
        {
            UsbDevice device = attach("/dev/bus/usb/001/002", 7208, productId, true);
            // Each round uses a fresh instance and resets m_fileDescriptor, so the expected 0
            // comes from this connect and not from the previous round.
            SensorManager sensorManager = new SensorManager(app);
            SensorManager.m_fileDescriptor = -1;
            sensorManager.connectSensor();
            assertTrue(sensorManager.isConnected());
            assertEquals(0, SensorManager.m_fileDescriptor);
            assertTrue(SensorManager.permissionRequested);
            shadowOf(usbManager).removeUsbDevice(device);
        }
        // All three devices were already permitted, so no permission PendingIntent was ever
        // created.
        assertFalse(permissionAsked());
    }

    @Test
    public void connectSensorAsksPermissionForUnpermittedSensor()
    {
        attach("/dev/bus/usb/001/002", 7208, 49168, false);
        manager.connectSensor();
        assertFalse(manager.isConnected());
        // permissionRequested stays false while the request is pending; the other tests show it
        // turns true only once a sensor is open.
        assertFalse(SensorManager.permissionRequested);
        assertTrue(permissionAsked());
    }

    @Test
    public void connectSensorIgnoresOtherDevices()
    {
        // Product 49169 of vendor 7208, and vendor 7209 with a sensor product id, are both ignored
        // even though they are permitted.
        attach("/dev/bus/usb/001/002", 7208, 49169, true);
        attach("/dev/bus/usb/001/003", 7209, 49168, true);
        manager.connectSensor();
        assertFalse(manager.isConnected());
        assertEquals(-1, SensorManager.m_fileDescriptor);
        assertFalse(permissionAsked());
    }

    /** Starts initialize on its own thread and returns once it waits or has ended. */
    private Thread initializeInBackground(SensorManager sensorManager) throws Exception
    {
        Thread caller = new Thread(sensorManager::initialize);
        caller.setDaemon(true);
        caller.start();
        // It sleeps only in waitConnection.
        for (int i = 0; caller.isAlive() && caller.getState() != Thread.State.TIMED_WAITING && i < 1000; i++)
        {
            // Polls at most 1000 times at 10 ms each, about ten seconds, and returns early if the
            // thread ends.
            Thread.sleep(10);
        }
        return caller;
    }

    @Test
    public void initializeWaitsOnlyWhilePermissionIsPending() throws Exception
    {
        Thread idle = initializeInBackground(new SensorManager(app)); // no sensor attached
        // With no sensor attached nothing is pending, so initialize returns at once instead of
        // waiting.
        idle.join(1000);
        assertFalse(idle.isAlive());

        UsbDevice device = attach("/dev/bus/usb/001/002", 7208, 49170, false);
        Timer release = new Timer(true); // ends a wait on the main thread, which must not begin
        release.schedule(new TimerTask()
        {
            public void run()
            {
                SensorManager.permissionRequested = true;
            }
        }, 5000);
        manager.initialize(); // on the main thread, which delivers the reply, it does not wait
        release.cancel();
        // The flag is still false, which proves initialize returned before the timer's five
        // seconds ran out.
        assertFalse(SensorManager.permissionRequested);
        assertTrue(permissionAsked());
        // initialize also creates the config file and sets configFilePath.
        assertTrue(new File(SensorManager.configFilePath).exists());
        broadcast(ACTION_USB_PERMISSION, device, true); // the manager itself holds no permission yet
        assertFalse(manager.isConnected());

        Thread denied = initializeInBackground(new SensorManager(app));
        // A refusal reply also ends the pending wait.
        broadcast(ACTION_USB_PERMISSION, device, false);
        denied.join(1000);
        assertFalse(denied.isAlive());

        Thread caller = initializeInBackground(new SensorManager(app));
        caller.join(200);
        // The thread is still alive after 200 ms because the permission request is pending and it
        // is waiting.
        assertTrue(caller.isAlive());
        // The shadow must report permission before the grant broadcast; otherwise the reply leads
        // to no connection, as with the first broadcast above.
        usbManager.grantPermission(device);
        broadcast(ACTION_USB_PERMISSION, device, true);
        caller.join(5000);
        assertFalse(caller.isAlive());
        // This is checked on the instance from createInstance, not on the one the background
        // thread ran.
        assertTrue(manager.isConnected());
        assertEquals(0, SensorManager.m_fileDescriptor);
    }

    @Test
    public void receiverHandlesAttachAndDetach()
    {
        UsbDevice device = attach("/dev/bus/usb/001/002", 7208, 49167, true);
        manager.initialize();
        assertTrue(manager.isConnected());

        UsbDevice keyboard = attach("/dev/bus/usb/001/004", 1133, 49948, false);
        // Attaching and detaching a device from another vendor neither asks for permission nor
        // drops the connection.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, keyboard, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, keyboard, false);
        assertFalse(permissionAsked());
        assertTrue(manager.isConnected());

        // Detaching the open sensor disconnects it and clears permissionRequested.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device, false);
        assertFalse(manager.isConnected());
        assertFalse(SensorManager.permissionRequested);

        UsbDevice other = attach("/dev/bus/usb/001/003", 7208, 49168, false);
        // Attaching an unpermitted sensor triggers a permission request rather than a connection.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, other, false);
        assertTrue(permissionAsked());
        assertFalse(manager.isConnected());

        // An attach where permission is already held connects directly.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, true);
        assertTrue(manager.isConnected());
        assertTrue(SensorManager.permissionRequested);
    }

    @Test
    public void createInstanceKeepsFirstInstance()
    {
        // Later calls return the first instance and ignore their argument, here even null.
        assertSame(manager, SensorManager.createInstance(null));
    }

    @Test
    public void waitConnectionEndsOncePermitted()
    {
        attach("/dev/bus/usb/001/002", 7208, 49168, true);
        manager.connectSensor();
        long start = System.nanoTime();
        // With the sensor already open the wait returns at once instead of running to its 60000
        // limit.
        manager.waitConnection(60000);
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
    }
}

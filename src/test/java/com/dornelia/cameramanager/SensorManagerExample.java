/*
 * Runs SensorManager once as an app would and prints what it produced. A USB device is registered
 * with the shadow UsbManager with permission already granted, so createInstance and initialize can
 * find and open it without a permission request. Afterwards it prints the static configFilePath,
 * the contents of the config file, the connection state and the static m_fileDescriptor.
 */
package com.dornelia.cameramanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example host: starts SensorManager as an app does, with Robolectric as the Android host and its
 * ShadowUsbManager standing in for the attached sensor. Run: mvn -q test -Dtest=SensorManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class SensorManagerExample
{
    @Test
    public void run() throws Exception
    {
        Application context = RuntimeEnvironment.getApplication();
        // Vendor 7208 with product 49168 is one of the id pairs the tests expect SensorManager to
        // open. The serial reader returns the same serial for any package.
        UsbDevice sensor = new UsbDevice.Builder("/dev/bus/usb/001/002", 7208, 49168, 0, 0, 0, "maker",
                "sensor", "1.0", new UsbConfiguration[0], "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub()
                {
                    public String getSerial(String packageName)
                    {
                        return "serial";
                    }
                });
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Passing true records permission for this device, so connecting needs no grant broadcast.
        shadowOf(usbManager).addOrUpdateUsbDevice(sensor, true);

        SensorManager sensorManager = SensorManager.createInstance(context);
        sensorManager.initialize();

        System.out.println("configFilePath: " + SensorManager.configFilePath);
        // This read depends on initialize having set configFilePath, because Paths.get fails on
        // null.
        System.out.println("config.cfg:\n" + new String(Files.readAllBytes(Paths.get(SensorManager.configFilePath))));
        System.out.println("connected: " + sensorManager.isConnected());
        System.out.println("m_fileDescriptor: " + SensorManager.m_fileDescriptor);
    }
}

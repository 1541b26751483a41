package com.dornelia.cameramanager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Class to handle the device USB communication and access of config file.
 */
public class SensorManager
{

    private static SensorManager m_sensorManager = null;

    private static final String TAG = "CarnivalLibrary";

    private File configFile = null;

    /**
     * absolute path of config file in app cache dir. See {@link SensorManager#createConfig}.
     **/
    public static String configFilePath;

    //Set to true once the sensor has USB permission and is opened.
    public static volatile boolean permissionRequested = false;

    //Indicate if manager is connected to the royale device.
    private volatile boolean m_isConnected = false;

    //the device file descriptor.
    public static int m_fileDescriptor;


    private static final String ACTION_USB_PERMISSION = "ACTION_ROYALE_USB_PERMISSION";

    private Context m_applicationContext;
    private UsbManager m_manager;
    // Set while a permission request is pending; the receiver clears it once the reply comes.
    private volatile PendingIntent m_usbPi;


    /**
     * Receiver to handle the usb devices.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action))
            {

                // Locks the receiver object, not the SensorManager, so it only orders the
                // receiver's own callbacks.
                synchronized (this)
                {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean isUsbPermissionGranted = intent.getBooleanExtra(UsbManager
                            .EXTRA_PERMISSION_GRANTED, false);
                    if (isUsbPermissionGranted)
                    {
                        // Both the broadcast extra and hasPermission must agree before the device
                        // is opened.
                        if (null != device && m_manager != null && m_manager.hasPermission(device))
                        {
                            SensorManager.this.setFileDescriptor(device);
                            permissionRequested = true;
                            m_isConnected = true;
                        }
                    } else
                    {
                        System.out.println(
                                "permission denied for device" + device);
                    }
                    m_usbPi = null;
                }
            }

            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED) && isSensor(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)))
            {
                Log.i(TAG, "Device attached.");
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.i(TAG, "DevPath: " + device.getDeviceName());

                boolean isUsbPermissionGranted = intent.getBooleanExtra(UsbManager
                        .EXTRA_PERMISSION_GRANTED, false);
                if (isUsbPermissionGranted)
                {
                    if (null != device)
                    {
                        SensorManager.this.setFileDescriptor(device);
                        m_isConnected = true;
                        permissionRequested = true;
                    }
                } else
                {
                    // The result of this request comes back to this same receiver as
                    // ACTION_USB_PERMISSION. setPackage limits that broadcast to this app.
                    Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
                    permissionIntent.setAction(ACTION_USB_PERMISSION);
                    permissionIntent.setPackage(context.getPackageName());
                    m_usbPi = PendingIntent.getBroadcast(context, 0, permissionIntent, 0);
                    m_manager.requestPermission(device, m_usbPi);
                    m_isConnected = false;
                }


            }

            // Clearing both flags means a later initialize waits again for a fresh permission.
            if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED) && isSensor(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)))
            {
                Log.i(TAG, "Device detached.");
                m_isConnected = false;
                permissionRequested = false;

            }
        }
    };


    /**
     * Connect sensor by USB.
     */
    public void connectSensor()
    {
        m_manager = (UsbManager) m_applicationContext.getSystemService(Context.USB_SERVICE);

        if (m_manager != null)
        {
            Log.d(TAG, "Manager valid");
        }

        //Look for connected devices connected.
        HashMap<String, UsbDevice> list = m_manager.getDeviceList();
        Log.d(TAG, "USB Devices : " + list.size());
        boolean noSensorFound = true;
        for (UsbDevice device : list.values())
        {
            if (isSensor(device))
            {
                Log.d(TAG, "royale device found");
                noSensorFound = false;


                // Without permission, the connection is completed asynchronously by
                // mUsbReceiver on ACTION_USB_PERMISSION.
                if (!m_manager.hasPermission(device))
                {
                    m_isConnected = false;
                    //Request permission
                    Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
                    permissionIntent.setAction(ACTION_USB_PERMISSION);
                    permissionIntent.setPackage(m_applicationContext.getPackageName());
                    m_usbPi = PendingIntent.getBroadcast(m_applicationContext, 0, permissionIntent, 0);
                    m_manager.requestPermission(device, m_usbPi);
                } else
                {
                    setFileDescriptor(device);
                    m_isConnected = true;
                    permissionRequested = true;

                }
                // Only the first matching device is handled. Any further matching devices stay
                // unopened.
                break;
            }
        }

        if (noSensorFound)
        {
            Log.e(TAG, "No royale device found!!!");
        }
    }


    /**
     * Instantiates a new instance of SensorManager
     *
     * @param context the application context
     */
    public SensorManager(Context context)
    {
        m_applicationContext = context;
    }

    /**
     * Gets the sensor manager instance.
     *
     * @param context the application context
     * @return the instance of SensorManager
     */
    public static SensorManager createInstance(Context context)
    {
        // The first context passed in is kept. Later calls return the same instance and ignore
        // their argument.
        if (m_sensorManager == null)
        {
            m_sensorManager = new SensorManager(context);
        }
        return m_sensorManager;
    }

    /**
     * Creates the config file, registers the USB receiver and connects the sensor.
     */
    public void initialize()
    {
        // create config file
        createConfig();

        // Register for USB permission and Attach / Detach broadcasts
        IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // The permission action is registered before connectSensor runs, so the reply to any
        // request made there reaches mUsbReceiver.
        usbFilter.addAction(ACTION_USB_PERMISSION);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        //register the broadcast receiver in the application context
        m_applicationContext.registerReceiver(mUsbReceiver, usbFilter);

        // in case there is already a device connected at start-up, scan for it:
        // detects the app start behavior, when no permission request is necessary: wait for the device getting ready
        connectSensor();

        // Blocks the caller until permissionRequested turns true, either set directly by
        // connectSensor for an already permitted device or later by the receiver once permission
        // is granted. It does not wait with no request pending (no sensor found, or the request was
        // denied), nor on the main thread, which delivers the reply.
        while (!permissionRequested && m_usbPi != null && Looper.myLooper() != Looper.getMainLooper())
        {
            waitConnection(500);
        }
    }

    /**
     * Determines if the device is a sensor: it must match this vendor id and one of the three
     * product ids below.
     *
     * @param device the USB device, may be null.
     * @return true, if the device is a sensor
     */
    private static boolean isSensor(UsbDevice device)
    {
        return null != device && device.getVendorId() == 7208 && (device.getProductId() == 49167
                || device.getProductId() == 49168 || device.getProductId() == 49170);
    }

    /**
     * Sets the file descriptor.
     *
     * @param usbDevice the USB device.
     */
    private void setFileDescriptor(UsbDevice usbDevice)
    {
        // Only the descriptor number is kept. The UsbDeviceConnection object itself is not stored.
        UsbDeviceConnection connection = m_manager.openDevice(usbDevice);
        m_fileDescriptor = connection.getFileDescriptor();
        Log.i(TAG, "Permission granted for: " + usbDevice.getDeviceName() + ", fileDesc: " + connection.getFileDescriptor());

    }

    /**
     * Determines if the manager is connected to the device.
     *
     * @return true, if connected
     */
    public boolean isConnected()
    {
        return m_isConnected;

    }

    /**
     * Creates the config file in file explorer.
     */
    public void createConfig()
    {
        File directory = m_applicationContext.getCacheDir();
        AssetManager assetManager = m_applicationContext.getAssets();

        configFile = new File(directory.getAbsolutePath() + "/config.cfg");
        configFilePath = new String();

        // The asset is copied only when no file exists yet, so an existing cached config is never
        // replaced by a newer asset.
        if (!configFile.exists())
        {
            Log.d(TAG, "Create Config file: " + configFile.getAbsolutePath());
            try
            {
                InputStream configReader = assetManager.open("config.cfg");
                byte[] buffer = new byte[configReader.available()];
                configReader.read(buffer);
                configReader.close();

                FileOutputStream configWriter = new FileOutputStream(configFile);
                configWriter.write(buffer);
                configWriter.close();
            } catch (IOException e)
            {
                Log.e(TAG, "Create config file from asset failed.");
                e.printStackTrace();
            }
        } else
        {
            Log.d(TAG, "Config file: " + configFile.getAbsolutePath() + " already exist - will not overwrite.");
        }

        // Set even when the copy failed, so the path may name a file that does not exist.
        configFilePath = configFile.getAbsolutePath();
    }

    /**
     * Wait specified time for device getting connected.
     *
     * @param time the time to wait
     */
    public void waitConnection(int time)
    {
        // Polls in 10 ms sleeps, so 500 means at most 50 sleeps of roughly half a second, ending
        // early once permissionRequested is set. Interrupts are ignored and the countdown
        // continues.
        for (int i = time; !permissionRequested && i > 0; i -= 10)
        {
            try
            {
                Thread.sleep(10, 0);
            } catch (InterruptedException e)
            {
            }
        }
    }
}

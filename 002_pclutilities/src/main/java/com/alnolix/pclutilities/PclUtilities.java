package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import android_serialport_api.lib.SerialPort;
import android_serialport_api.lib.SerialPortFinder;

import com.hoho.android.usbserial.driver.Cp21xxSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class PclUtilities {
	
    private static final String TAG = "PCLUTIL_2.07.00";

	private static Object mFileLock = new Object();
	private static boolean mLogEnabled = true;
    private static final String UTF_8 = "UTF-8";
    
    private static Context mAppContext = null;
    private String mPackageName = null;
    private String mFileName = null;
    private BluetoothAdapter mBtAdapter;
    
    private static class PclLog{
    	
        /**
         * Each level writes to logcat and to the log file, and only while mLogEnabled is true.
         */
        public static void v(final String tag, final String msgFormat, final Object... args) {
            if(mLogEnabled) {
            	Log.v(tag, String.format(msgFormat,args));
            	logToFile(Log.VERBOSE, tag, String.format(msgFormat,args));
            }
        }
        
        public static void d(final String tag, final String msgFormat, final Object... args) {
            if(mLogEnabled) {
            	Log.d(tag, String.format(msgFormat,args));
            	logToFile(Log.DEBUG, tag, String.format(msgFormat,args));
            }
        }

        public static void i(final String tag, final String msgFormat, final Object... args) {
            if(mLogEnabled) {
            	Log.i(tag, String.format(msgFormat,args));
            	logToFile(Log.INFO, tag, String.format(msgFormat,args));
            }
        }

        public static void w(final String tag, final String msgFormat, final Object... args) {

            if(mLogEnabled)
            {
            	Log.w(tag, String.format(msgFormat,args));
            	logToFile(Log.WARN, tag, String.format(msgFormat,args));
            }
        }

        public static void e(final String tag, final String msgFormat, final Object... args) {
            if(mLogEnabled) {
            	Log.e(tag, String.format(msgFormat,args));
            	logToFile(Log.ERROR, tag, String.format(msgFormat,args));
            }
        }
        
        /**
         * Unknown priorities are logged as verbose. The bytes are decoded with the platform
         * default charset.
         */
        public static void logMessage(int priority, String tag, final byte[] message) {
        	switch(priority) {
        	case Log.DEBUG:
        		d(tag, new String(message));
        		break;
        	case Log.INFO:
        		i(tag, new String(message));
        		break;
        	case Log.WARN:
        		w(tag, new String(message));
        		break;
        	case Log.ERROR:
        		e(tag, new String(message));
        		break;
        	case Log.VERBOSE:
        	default:
        		v(tag, new String(message));
        		break;
        	}
        }
    }

	private static String getDateTimeStamp(){
		Date dateNow = Calendar.getInstance().getTime();
		// A new formatter is created per call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		return df.format(dateNow);
	}

	private static String getLevel(int level) {
		switch (level) {
		case Log.DEBUG:
			return new String("DBG");

		case Log.INFO:
			return new String("INF");

		case Log.WARN:
			return new String("WRN");

		case Log.ERROR:
			return new String("ERR");

		case Log.VERBOSE:
		default:
			return new String("VRB");
		}
	}

	/**
	 * Returns silently until a PclUtilities instance has set mAppContext. The static lock
	 * serializes writers across threads and instances.
	 */
	private static void logToFile(int level, String logMessageTag, String logMessage){

	    /** Prevent from having a too huge file **/
	    final long MAX_FILE_LENGTH = 1024L*1024L;
	    final String FILE_NAME = "PclUtilitiesLog.txt";
	    final String FILE_NAME_0 = "PclUtilitiesLog0.txt";

	    /** Check context **/
	    if(mAppContext == null){
	        return;
	    }

        synchronized (mFileLock){
        	try {
        		/** Create log file if not exists **/
        		File logFile = new File(mAppContext.getExternalFilesDir(null), FILE_NAME);
        		if(logFile.exists() == false){
        			logFile.createNewFile();
        		}

        		/** Create second log file if not exists **/
        		File logFile0 = new File(mAppContext.getExternalFilesDir(null), FILE_NAME_0);
        		if(logFile0.exists() == false){
        			logFile0.createNewFile();
        		}

        		/** Open file to write **/
        		BufferedWriter bwriter = new BufferedWriter(new FileWriter(logFile, true));
        		bwriter.write(String.format("%1s %2s %3s %4s\r\n",
        				getDateTimeStamp(),
        				getLevel(level),
        				logMessageTag,
        				logMessage));
        		bwriter.close();
        		
        		// The size is checked after writing, so the main file can exceed 1 MiB (1048576
        		// bytes) by one line. On rotation the backup is emptied, the main file is copied
        		// over it and the main file is truncated, so at most two files of about 1 MiB each
        		// are kept.
        		if(logFile.length() > MAX_FILE_LENGTH){
        			/** Clear the backup log file **/
        			PrintWriter pwriter = new PrintWriter(mAppContext.getExternalFilesDir(null) + "/" + FILE_NAME_0);
        			pwriter.close();

        			/** Copy current to the backup log file **/
        			copyFile(logFile, logFile0);	
        			
        			/** Clear the main log file **/
        			pwriter = new PrintWriter(mAppContext.getExternalFilesDir(null) + "/" + FILE_NAME);
        			pwriter.close();
        		}
        		
        	} catch (IOException e) {
        		// A failure is reported only to logcat, which avoids re-entering logToFile.
        		Log.e(logMessageTag, "Unable to log exception to file: " + logMessageTag + " " + logMessage);
        		e.printStackTrace();
        	}
        }
	}
	
	private static void copyFile(File sourceFile, File destFile) throws IOException {
        if(destFile.exists() == false) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Copies source.size() bytes starting at position 0. Opening the FileOutputStream has
            // already truncated the destination.
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }
	

    static {
        // Loaded once when the class is initialized. If any library is missing,
        // UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("tlvtree");
        System.loadLibrary("pcltools");
        System.loadLibrary("pcl_serial_port");
        System.loadLibrary("pclutilapi");
    }
    /* JNI */
    private native boolean encodeBroadcastNetworkRequestC(byte[] message, byte[] result, int[] bytesReceived);
    private native boolean decodeBroadcastNetworkResponseC(byte[] source, int sourceLength, byte[] name, int nameLength, byte[] mac, int macLength);
	    
	/*
	 * Ip Terminal communication
	 */
	private static final int DISCOVER_SEND_PORT = 65004;
	private static final int DISCOVER_RCV_PORT = 65003;
	private static final int DISCOVER_RCV_TIMEOUT = 500;
	private static final int MAX_RCV_UDP_PACKET = 5;
    
    /* Device avalable list */
    private static List<String> btIdsTelium = new ArrayList<String>();

    // To add another Bluetooth ID into the ID list
    public boolean AddAuthorizedBTAddr(String pAddr)
    {
        boolean isValid = false;
        // Accepts only a three-octet prefix such as "00:11:22"; a full six-octet address is
        // rejected. Entries go into the static list shared by every instance.
        String regexBtAddress = "[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}";

        isValid = Pattern.matches(regexBtAddress, pAddr);

        if (true == isValid)
        {
            btIdsTelium.add(pAddr);
            return true;
        }
        else
        {
            return false;
        }
    }
    public boolean AddAuthorizedVidPid(int vid , int pid)
    {
    	return Cp21xxSerialDriver.AddAuthorizedVidPid(vid, pid);
    }
    public class Companion {
    	protected String mName;
    	protected boolean mActivated;
    	protected Companion()
    	{
    		mActivated = false;
    	}
    	protected Companion(String name)
    	{
    		mName = name;
    		mActivated = false;
    	}
		public void setActivated(boolean act) {
			mActivated = act;
		}
		public String getName() {
			return mName;
		}
		public boolean isActivated() {
			return mActivated;
		}
		/**
		 * Activation state is part of the hash and of equals, so calling setActivated changes a
		 * companion's hash. Subclass fields such as the device are not compared, so two companions
		 * of different kinds with the same name and state are equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + (mActivated ? 1231 : 1237);
			result = prime * result + ((mName == null) ? 0 : mName.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof Companion))
				return false;
			Companion other = (Companion) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (mActivated != other.mActivated)
				return false;
			if (mName == null) {
				if (other.mName != null)
					return false;
			} else if (!mName.equals(other.mName))
				return false;
			return true;
		}
		private PclUtilities getOuterType() {
			return PclUtilities.this;
		}
    }
    public class BluetoothCompanion extends Companion {

        private BluetoothDevice mBtDevice;

		protected BluetoothCompanion(BluetoothDevice btDevice) {
			super(btDevice.getName());
			mBtDevice = btDevice;
		}

		public BluetoothDevice getBluetoothDevice()
        {
            return mBtDevice;
        }

        public boolean activate()
        {
        	if(PclUtilities.this.storeCompanion(mBtDevice.getAddress()))
        	{
	        	mActivated = true;
        	}

            return mActivated;
        }
    }
    
    public class UsbCompanion extends Companion {

        private UsbDevice mUsbDevice;
        
		public UsbCompanion(UsbDevice usbDevice, String name) {
			super(name);
			mUsbDevice = usbDevice;
		}

		public UsbDevice getUsbDevice()
        {
            return mUsbDevice;
        }

        public boolean activate()
        {
        	if(PclUtilities.this.storeCompanion(mName))
        	{
	        	mActivated = true;
        	}

            return mActivated;
        }
    }
    
    public class SerialPortCompanion extends Companion {

        private SerialPort mSpDevice;
        private String mDeviceName;
        
		protected SerialPortCompanion(SerialPort spDevice, String deviceName, String name) {
			super(name);
			mSpDevice = spDevice;
			mDeviceName = deviceName;
		}

		public SerialPort getSerialPortDevice()
        {
            return mSpDevice;
        }
        
        public String getDeviceName()
        {
            return mDeviceName;
        }

        public boolean activate()
        {
        	if(PclUtilities.this.storeCompanion(this.toString()))
        	{
	        	mActivated = true;
        	}

            return mActivated;
        }
        
    	@Override
		public String toString() {
			return mDeviceName + " " + mName;
		}
    }
    
	public class IpTerminal extends Companion {
		
		private String mac;
		private String ip;
		private int ssl;
		
		
		@Override
		public String toString() {
			return "IpTerminal [name=" + mName + ", mac=" + mac + ", ip=" + ip + ", ssl=" + ssl + ", mActivated=" + mActivated + "]";
		}
		
		public IpTerminal(String name, String mac, String ip, int ssl) {
			super(name);
			// The MAC is lower-cased only here; setMac stores its argument as given. The stored
			// companion string and equals both depend on this form.
			this.mac = mac.toLowerCase();
			this.ip = ip;
			this.ssl = ssl;
		}
		
		public boolean activate() {
        	// Stored as name_ip_mac_ssl. detectTypeCompanion classifies any stored string with at
        	// least three underscores as an IP terminal.
        	if(PclUtilities.this.storeCompanion(this.mName + "_" + this.ip + "_" + this.mac + "_" + this.ssl))
        	{
	        	mActivated = true;
        	}

            return mActivated;
        }

		public String getMac() {
			return mac;
		}

		public void setMac(String mac) {
			this.mac = mac;
		}

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public int getSsl() {
			return ssl;
		}

		public void setSsl(int ssl) {
			this.ssl = ssl;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((ip == null) ? 0 : ip.hashCode());
			result = prime * result + ((mac == null) ? 0 : mac.hashCode());
			result = prime * result + ssl;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (!(obj instanceof IpTerminal))
				return false;
			IpTerminal other = (IpTerminal) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (ip == null) {
				if (other.ip != null)
					return false;
			} else if (!ip.equals(other.ip))
				return false;
			if (mac == null) {
				if (other.mac != null)
					return false;
			} else if (!mac.equals(other.mac))
				return false;
			if (ssl != other.ssl)
				return false;
			return true;
		}

		private PclUtilities getOuterType() {
			return PclUtilities.this;
		}
		
	}
	
	/**
	 * Only listens on DISCOVER_RCV_PORT and sends no request. Timeouts and decoded packets each
	 * count toward MAX_RCV_UDP_PACKET, so with no traffic it returns after about 5 × 500 ms = 2.5
	 * s. Packets that fail to decode are not counted, so a steady stream of them keeps the loop
	 * running.
	 */
	private Set<IpTerminal> retrieveIpTerminals()
	{
		Set<IpTerminal> terminals = new HashSet<IpTerminal>();
		boolean ret = false;
		// buffer to receive the response from the broadcast message
		byte[] buf = new byte[512];
		DatagramSocket socketReceive = null;
		DatagramPacket packetReceive = new DatagramPacket(buf, buf.length);
		
		try {	
			socketReceive = new DatagramSocket(DISCOVER_RCV_PORT);
			
			// Wait for response on server port to retrieve terminals connected
			socketReceive.setSoTimeout(DISCOVER_RCV_TIMEOUT);	
			
			int counterReceiveUdpPacket = 0;
			// Packets that cannot be decoded are not counted
			while(counterReceiveUdpPacket < MAX_RCV_UDP_PACKET) {
				
				// we attempt to receive a broadcast datagram, which was sent by the terminal
		        try {
		        	socketReceive.receive(packetReceive);
		        } catch (IOException e) {
		        	// IOException can be an receice error, timeout (SocketTimeoutException extends IOException)
		        	Log.d(TAG, "Socket receive timeout: no udp packet received");
		        	counterReceiveUdpPacket++;
		        	continue;
		        }
		        
		      //decode tlv tree to retrieve the name and mac address of the terminal
                byte name[] = new byte[128];
                byte mac[] = new byte[6];
                
                ret = decodeBroadcastNetworkResponse(packetReceive.getData(), packetReceive.getLength(), name, name.length, mac, mac.length);
                if(!ret) {
                	Log.e(TAG, "Unable to decode TLV_Tree in udp packet received");
                	continue;
                }
                // trim() removes the padding left in the 128-byte name buffer. For an address
                // without a host name, InetAddress.toString() starts with "/", which substring(1)
                // drops. The ssl value is always 0 here.
                IpTerminal currentTerminal = new PclUtilities.IpTerminal(new String(name, "UTF-8").trim(), byteArrayToStringMacAddress(mac), packetReceive.getAddress().toString().substring(1), 0);
                if(!terminals.contains(currentTerminal)) {
		            terminals.add(currentTerminal);
		            Log.d(TAG, "Terminal=" + currentTerminal.toString());
                }
                counterReceiveUdpPacket++;
			}
		} catch (Exception e) {
			// Any exception ends discovery, and the terminals found so far are still returned.
			// Only a SocketException is logged.
			if(e instanceof SocketException) {
				Log.e(TAG, "Unable to create the socket to receive udp packet from telium terminals" + e.getMessage());
			}
		} finally {
			if(socketReceive != null) {
				socketReceive.close();
			}
		}
		return terminals;
	}
	
	private String byteArrayToStringMacAddress(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		
		for(byte b: mac) {
			// %X on a negative byte prints its unsigned value, so -1 gives "FF". For example,
			// {0x00,0x1A,...} becomes "00:1A:...". The last ':' is then removed, which requires a
			// non-empty array.
			sb.append(String.format("%02X:", b));
		}
		sb.deleteCharAt(sb.length()-1);

		return sb.toString();
	}
	
	private boolean encodeBroadcastNetworkRequest(byte[] message, byte[] result, int bytesReceived[]) {
		return encodeBroadcastNetworkRequestC(message, result, bytesReceived);
	}
	
	private boolean decodeBroadcastNetworkResponse(byte[] buf, int bufSize, byte[] name, int nameSize, byte[] mac, int macSize) {
		return decodeBroadcastNetworkResponseC(buf, bufSize, name, nameSize, mac, macSize);
	}
	
/*
 *     USB Communications
 */
    private UsbManager mUsbManager = null;
    private static final String ATI = "ATI\r";
    
    public PclUtilities(Context appContext, String packageName, String fileName)
    {
    	// The context is static, so file logging uses the one from the most recently constructed
    	// instance.
    	mAppContext = appContext;
        mPackageName = packageName;
        mFileName = fileName;

        mUsbManager = (UsbManager) mAppContext.getSystemService(Context.USB_SERVICE);
    	
        // The list is static, so each construction appends these prefixes again. Matching still
        // works, but the list grows with each instance.
        btIdsTelium.add("00:03:81");
        btIdsTelium.add("54:7F:54");
        btIdsTelium.add("00:7F:54");
        btIdsTelium.add("54:E1:40");
        btIdsTelium.add("00:1D:FA");
        btIdsTelium.add("B4:00:16");
        btIdsTelium.add("38:EF:E3");
    }
   

    /* BlueTooth */
    private String sbtAddressRead;
    
    /**
     * Returns null when there is no adapter or Bluetooth is off, and an empty set when no bonded
     * device matches. Activation is determined by an exact match of the address against the stored
     * entry.
     */
    public Set<BluetoothCompanion> GetPairedCompanions()
    {
        Set<BluetoothCompanion> btCompanions = new HashSet<BluetoothCompanion>();
        
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            // Device does not support Bluetooth
            return null;
        }

        if (!mBtAdapter.isEnabled())
        {
            // Bluetooth is disabled !!
            return null;
        }
        
        // Get previous Companion
        sbtAddressRead = getStoredCompanion();
        
        BluetoothCompanion btComp;
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        
        if (pairedDevices.size() > 0)
        {
            for (BluetoothDevice device : pairedDevices) {
                // A device matching several prefixes produces equal companions, which the set
                // collapses into one.
                for (String id : btIdsTelium) {
                    if (device.getAddress().startsWith(id))
                    {
                    	btComp = new BluetoothCompanion(device);
                        // If activated
                        if ((sbtAddressRead != null) && device.getAddress().equals(sbtAddressRead))
                        {
                        	btComp.setActivated(true);
                        }
                        btCompanions.add(btComp);
                    }
                }
            }
        }
        
		return btCompanions;
    }
    
    /**
     * Case-sensitive prefix match against the upper-case prefixes in the list.
     */
    public static boolean isIngenicoBtDevice(String btAddr)
    {
    	boolean bFound = false;
    	
        for (String id : btIdsTelium) {
            if (btAddr.startsWith(id)){
            	bFound = true;
            	break;
            }
        }
    	
    	return bFound;
    }
    

	/**
	 * Returns 0 when the paired device is found and stored, and 1 in every other case.
	 */
	public int ActivateCompanion(String sBtAddress) {
 
        Set<BluetoothCompanion> btCompanions = GetPairedCompanions();
        
        // No Bluetooth adapter or Bluetooth disabled
        if (btCompanions == null)
        {
        	return 1;
        }
        
        for(BluetoothCompanion comp: btCompanions)
        {
        	if (comp.mBtDevice.getAddress().equals(sBtAddress))
        	{
        		if(comp.activate())
        		{
        	        return 0;
        		}
        		else
        		{
        			return 1;
        		}
        	}
        }
        
		return 1;
	}

	/**
	 * Writes into the private files of the package named mPackageName. The file is overwritten,
	 * not appended to, so only one companion of any kind is stored at a time. Bluetooth stores the
	 * address, USB the name, serial "device name" and IP name_ip_mac_ssl. Returns false on any
	 * exception.
	 */
	private boolean storeCompanion(String strAddress){
		try {
	        Log.d(TAG,"storeCompanion: " + mPackageName + " " + mFileName);

			FileOutputStream fOut = mAppContext.createPackageContext(mPackageName, 0).openFileOutput(mFileName,Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);

			osw.write(strAddress);
			osw.flush();

			osw.close();
			fOut.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			PclLog.w(TAG,"IOException : " + e);
			return false;
		}//try catch
	}

	/**
	 * Reads at most 128 chars in a single read call, so a longer entry is cut. Returns "" when the
	 * file is missing or unreadable, never null.
	 */
	private String getStoredCompanion(){
		String sBtAddress = "";

        Log.d(TAG,"getStoreCompanion: " + mPackageName + " " + mFileName);
	
		char[] storedComp = new char[128] ;

		try {
			FileInputStream fIn = mAppContext.createPackageContext(mPackageName, 0).openFileInput(mFileName);
			InputStreamReader osw = new InputStreamReader(fIn);

			int read = 0;
			read = osw.read(storedComp);

			if( read > 0)
			{
				sBtAddress = new String(storedComp).substring(0, read);
			}
			
			fIn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}//try catch
		
        Log.d(TAG,"getStoreCompanion: " + sBtAddress);

		return sBtAddress;
	}

        
    /* ******************************************************************* */
    /*                       Serial port communications                    */
    /* ******************************************************************* */

    /* Serial port communications */
    private SerialPortFinder mSerialPortFinder = new SerialPortFinder();

    public Set<String> getSerialPortDevices() {

        PclLog.d(TAG, "getSerialPortDevices: start search");

        Set<String> serialDevices = new HashSet<String>();

        String[] entryValues = mSerialPortFinder.getAllDevicesPath();
        if(entryValues != null && entryValues.length > 0)
        {
            PclLog.d(TAG, "getAllDevicesPath " + entryValues.length + " devices found");
            for (String filePath : entryValues)
            {
            	serialDevices.add(filePath);
            }
        }
        else
        {
            PclLog.e(TAG, "No SerialDevice found : ");
        }
        
        return serialDevices;
    }

    public SerialPortCompanion getSerialPortCompanion(String device) {

        PclLog.d(TAG, "getSerialPortCompanion from " + device);

        String storedCompanion = getStoredCompanion();
        SerialPortCompanion serialCompanion = null;
        
		SerialPort serialPort = null;

		try {
            File deviceFile = new File(device);
            // Opened at 115200 baud with flags 0. Opening failures are caught below, leaving the
            // result null.
            serialPort = new SerialPort(deviceFile, 115200, 0);
            if(serialPort != null)
            {
            	serialCompanion = detectIngenicoDevice(serialPort, device);
            	
                // For a serial port, the stored entry is the companion's toString(), "deviceName
                // name".
                if((serialCompanion != null) && (storedCompanion != null) && (serialCompanion.toString().equals(storedCompanion)))
                {
                    PclLog.d(TAG, storedCompanion + " is Activate");
                	serialCompanion.setActivated(true);
                }
            }

        }
		catch (SecurityException e)
        {
            PclLog.e(TAG, "Create SerialPort SecurityException error : " + e.getMessage());
        }
		catch (IOException e) {
            PclLog.e(TAG, "Create SerialPort IOException error : " + e.getMessage());
        }
		catch (InvalidParameterException e) {
            PclLog.e(TAG, "Create SerialPort InvalidParameterException error : " + e.getMessage());
        }

		return serialCompanion;
    }

    public int activateSerialPortCompanion(String device, String name) {

        PclLog.d(TAG, "activateSerialPortCompanion " + device + ", " + name);

        SerialPortCompanion comp = null;
        
		SerialPort serialPort = null;

		try {
			
            File deviceFile = new File(device);
            
            serialPort = new SerialPort(deviceFile, 115200, 0);

           	// Built directly from the arguments without sending ATI, so the device is not probed.
           	comp = this.new SerialPortCompanion(serialPort,device,name);
           	
           	comp.setActivated(true);

        }
		catch (SecurityException e)
        {
            PclLog.e(TAG, "Create SerialPort SecurityException error : " + e.getMessage());
        }
		catch (IOException e) {
            PclLog.e(TAG, "Create SerialPort IOException error : " + e.getMessage());
        }
		catch (InvalidParameterException e) {
            PclLog.e(TAG, "Create SerialPort InvalidParameterException error : " + e.getMessage());
        }

        if(comp != null)
        {
            if(comp.getName().equals(name))
            {
            	if(comp.activate())
            	{
                    PclLog.d(TAG, "activateSerialPortCompanion " + name + " SUCCESS");
                    // The port opened above is closed on both outcomes once the entry is written.
                    comp.getSerialPortDevice().close();
                    return 0;
            	}
            	else
            	{
                    PclLog.e(TAG, "activateSerialPortCompanion device " + name + " activate error ");
                    comp.getSerialPortDevice().close();
                    return 1;
            	}
            }
            else
            {
            	comp.getSerialPortDevice().close();
            }
        }
        else
        {
            PclLog.e(TAG, "activateSerialPortCompanion device " + name + " error ");        	
        }
		return 1;
    }
    
    private SerialPortCompanion detectIngenicoDevice(SerialPort pDevice, String fileDevice){

        SerialPortCompanion retCompanion = null;
        
        final SerialPort pdevice =  pDevice;
        
    	int totalRead = 0;
    	int read = 0;
    	String szAnswer = new String();
    	ExecutorService executor = Executors.newFixedThreadPool(1);
    	final InputStream fIStream = pdevice.getInputStream();
    	OutputStream fOStream = pdevice.getOutputStream();
    	final byte[] tmpByte = new byte[64];
    	
         // The blocking stream read is wrapped in a Callable so Future.get can put a time limit on
         // it.
         Callable<Integer> readTask = new Callable<Integer>() {
             public Integer call() throws Exception {
                 final int readLength = fIStream.read(tmpByte);
                 return readLength;
             }
         };
         
        try {
            PclLog.d(TAG, "Write... ");
            fOStream.write(ATI.getBytes());
            fOStream.flush();

            
            // Read all response
            PclLog.d(TAG, "Read... ");
            // Each read gets 1000 ms. A silent port makes future.get throw TimeoutException, which
            // leaves the loop through the catch. A read of 0 or -1 also ends it.
            do
            {
            	Future<Integer> future = executor.submit(readTask);
            	read = future.get(1000, TimeUnit.MILLISECONDS);
            	
		        if(read > 0)
		        {
                    szAnswer = szAnswer.concat(new String(tmpByte, 0, read));
		            totalRead += read;
                    PclLog.d(TAG, "Receive " + szAnswer.length() + " bytes : " + szAnswer );
		        }
            }while(read > 0);
        } catch (Exception e) {
        	//SerialPort not open or unable to read
        	PclLog.d(TAG, "Read name error : " + e.getMessage());
        }
        
        // The reply must exceed 10 bytes and contain the OK terminator. The name is the first
        // line, starting at its first letter or digit. For example, "\r\nABC\r\n\r\nOK\r\n" gives
        // firstChar 2, lastChar 5 and the name "ABC".
        if( (totalRead > 10) && (szAnswer.contains("\r\n\r\nOK\r\n")) )
        {
            PclLog.d(TAG, "extract name in " + szAnswer);
            int firstChar = 0;
            int lastChar = 0;
            String strName;
            // Walk the string until a letter
            while(firstChar < totalRead && !Character.isLetterOrDigit(szAnswer.charAt(firstChar)))
            {
                firstChar++;
            }
            
            lastChar = firstChar;
            // Walk the string until the end of line
            while(lastChar < totalRead 
                    && ((szAnswer.charAt(lastChar) != '\r') && (szAnswer.charAt(lastChar) != '\n')))
            {
                lastChar++;
            }
            
            strName = szAnswer.substring(firstChar, lastChar);
            // The returned companion holds the SerialPort passed in, which is still open.
            retCompanion = this.new SerialPortCompanion(pdevice, fileDevice, strName);
            PclLog.d(TAG, "Serial Name = [" + strName + "]");
        }

        return retCompanion;
    }





	public Set<IpTerminal> getIPTerminals() {
    	// Get all command available Telium devices
        Set<IpTerminal> ipTerminals = new HashSet<IpTerminal>();
        
        ipTerminals = retrieveIpTerminals();
        if(ipTerminals.size() > 0)
        {        	
        	// Get previous Companion
        	sbtAddressRead = getStoredCompanion();
        	
        	// An empty string means nothing is stored or the file could not be read.
        	if(!sbtAddressRead.isEmpty())
	        {
	            if (sbtAddressRead != null)
	            {
	                for(IpTerminal terminal: ipTerminals)
	                {
	                    // Matches the stored string with ssl 0 or 1. Any other ssl value never
	                    // marks a terminal as activated.
	                    if(sbtAddressRead.equals(terminal.getName() + "_" + terminal.getIp() + "_" + terminal.getMac() + "_" + "0") ||
	                            sbtAddressRead.equals(terminal.getName() + "_" + terminal.getIp() + "_" + terminal.getMac() + "_" + "1"))
	                    {
	                        terminal.setActivated(true);
	                    }
	                }
	            }
	        }
            return ipTerminals;
        }
        else
        {
        	return new HashSet<IpTerminal>();
        }
	}

	/**
	 * Returns 0 when the terminal was stored and 1 otherwise.
	 */
	public int activateIpTerminal(IpTerminal terminal) {
		if(terminal.activate())
		{
	        return 0;
		}
		else
		{
			return 1;
		}
	}
	
	public UsbCompanion getUsbCompanion(UsbDevice device)
	{
        if (isIngenicoUsbDevice(device))
        {
            // Get previous Companion
        	String storedCompanion = getStoredCompanion();

            UsbCompanion comp = detectIngenicoDevice(device);

            if (comp != null)
            {
                // For USB, the stored entry is the bare device name.
                if ((storedCompanion != null) && (comp.getName().equals(storedCompanion)))
                {
                	comp.setActivated(true);
                }
            }
            // If device is activated but not used now
            else if ((storedCompanion != null) && (detectTypeCompanion(storedCompanion) == CompanionType.COMP_USB))
            {
                comp = new UsbCompanion(device, storedCompanion);
                comp.setActivated(true);
            }
            
            return comp;
        }
        
        return null;
	}
	
	public Set<UsbCompanion> getUsbCompanions()
    {
		// Returns null below API 12, the first level with the USB host API used here.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
        {
			return null;
        }
		
		if(mUsbManager == null)
        {
            return null;
        }

        // Ensures that at most one companion per call is marked activated or created from the
        // stored name.
        boolean added = false;

        Set<UsbCompanion> usbCompanions = new HashSet<UsbCompanion>();
        // Get previous Companion
        String storedCompanion = getStoredCompanion();

        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
        for (UsbSerialDriver driver: availableDrivers)
        {
            List<UsbSerialPort> ports = driver.getPorts();
            for (UsbSerialPort port: ports)
            {
                UsbDevice device = port.getDriver().getDevice();
                
                if(isIngenicoUsbDevice(device))
                {
                    UsbCompanion  comp = detectIngenicoDevice(device);
                    if(comp != null)
                    {
                        // If activated
                        if(!added && (storedCompanion != null) && comp.getName().equals(storedCompanion))
                        {
                            added = true;
                            comp.setActivated(true);
                        }
                        usbCompanions.add(comp);
                    }
                    else if(!added && storedCompanion != null)
                    {
                        added = true;
                        // If device is activated but not used now
                        comp = new UsbCompanion(device, storedCompanion);
                        comp.setActivated(true);
                        usbCompanions.add(comp);
                    }

                }
            }
        }
        return usbCompanions;
    }

    public int activateUsbCompanion(String name)
    {
    	 Set<UsbCompanion> usbCompanions = getUsbCompanions();
         
         for(UsbCompanion comp: usbCompanions)
         {
         	if (comp.getName().equals(name))
         	{
         		if(comp.activate())
         		{
         	        return 0;
         		}
         		else
         		{
         			return 1;
         		}
         	}
         }

         return 1;
    }
    
    public String getActivatedCompanion()
    {
        return getStoredCompanion();
    }

    /* ************************************************************************** */
    /*                         Common functions                                   */
    /* ************************************************************************** */

    public static boolean isIngenicoUsbDevice(UsbDevice device)
    {
        // Matches on the vendor ID alone; the product ID is not checked.
        if((device.getVendorId() == 0x79b) || (device.getVendorId() == 0xb00))
        {
            return true;
        }
        
        return false;
    }

    /**
     * Returns the first non-null port of the probed driver, or null when no driver matches.
     */
    public UsbSerialPort getUsbSerialPort(UsbDevice device)
    {
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);

        if(driver != null)
        {
            List<UsbSerialPort> ports = driver.getPorts();
            for(UsbSerialPort port: ports)
            {
                if(port != null)
                {
                    return port;
                }
            }
        }
        return null;
    }

    /* Private functions */
    private UsbCompanion detectIngenicoDevice(UsbDevice device)
    {
        // USB permission must already be granted. Without it, null is returned and the device is
        // never opened.
        if((device != null) && (mUsbManager.hasPermission(device)))
        {
            UsbDeviceConnection connection = mUsbManager.openDevice(device);
            byte[] buffer = new byte[64];
            int totalRead = 0;
            int read = 0;
            int written = 0;
            String szAnswer = new String();
            
            if(connection != null)
            {
                //read Name
                UsbSerialPort port = getUsbSerialPort(device);
                
                if(port != null)
                {
                    try
                    {

                        port.open(connection);

                        // Flush pending bytes
                        read = port.read(buffer, 10);
                        totalRead += read;

                        // Flush buffer
                        if(read > 0)
                        {
                            do 
                            {
                                read = port.read(buffer, 1100);
                                totalRead += read;
                            } while((read > 0) && (totalRead < 256));
                        }
                        
                        //Purge Hw Buffer
                        port.purgeHwBuffers(true, true);
                        
                        // Request name 
                        written = port.write("ATI\r".getBytes(), 1000);

                        // Reset so that totalRead counts only the reply to ATI, not the flushed
                        // bytes. The check and the substring below use it as the reply length.
                        totalRead = 0;
                        
                        // Read all response
                        do
	                    {
                            // A read of 0 means the 1000 ms timeout elapsed. The loop otherwise
                            // ends when the OK terminator arrives or the reply reaches 256 bytes.
                            read = port.read(buffer, 1000);

	                        if(read == 0) //Timeout
	                        {
	                        	break;
	                        }
	                        szAnswer = szAnswer.concat(new String(buffer,0,read));
	                        totalRead += read;
	                    }while(!szAnswer.endsWith("\r\n\r\nOK\r\n") && (totalRead < 256));
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            port.close();
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                // The connection is closed only after the port that was opened on it has been
                // closed.
                connection.close();
            }

            if((totalRead > 10)
                && (szAnswer.startsWith("\r\n"))
                && (szAnswer.endsWith("\r\n\r\nOK\r\n")))
            {
                // Strips the leading "\r\n" (2 chars) and the trailing "\r\n\r\nOK\r\n" (8 chars).
                // For example, "\r\nABC\r\n\r\nOK\r\n" has totalRead 13, so substring(2, 5) gives
                // "ABC". The requirement totalRead > 10 guarantees a name of at least one
                // character. The end index assumes one char per byte read.
                String szName = szAnswer.substring(2, totalRead - 8);
                return new UsbCompanion(device, szName);
            }
        }
        return null;
    }
    
    private enum CompanionType{
    	COMP_BT,
    	COMP_USB,
    	COMP_IP,
    	COMP_RS232
    }

    private CompanionType detectTypeCompanion(String comp){
    	CompanionType ret = CompanionType.COMP_USB;
        
    	// The order of checks matters. A MAC is tested first, then three underscores, then
    	// "/dev/". Anything else, including "", counts as USB. A serial entry ("/dev/... name")
    	// whose text holds three underscores is classified as IP.
    	if(comp.matches("^([0-9A-Fa-f]{2}:){5}([0-9A-Fa-f]{2})$"))
    	{
    		//MacAddr BT
    		ret = CompanionType.COMP_BT;
    	}
    	else if(comp.matches("(.*)_(.*)_(.*)_(.*)"))
    	{
    		//IP Terminal
    		ret = CompanionType.COMP_IP;
    	}
    	else if(comp.startsWith("/dev/"))
    	{
    		//Serial Port
    		ret = CompanionType.COMP_RS232;
    	}
    	
    	return ret;
    }
}

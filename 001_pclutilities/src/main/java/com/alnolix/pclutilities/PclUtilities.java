/*
 * Finds terminal companions reachable through Bluetooth pairing, USB serial, local serial device
 * files and UDP announcements on the LAN, and records the one the app picks as activated in a
 * small private file. Each transport has a Companion subclass whose activate method writes its own
 * identifier string through storeCompanion. The listing methods read that string back through
 * getStoredCompanion to flag the matching entry. USB and serial devices are recognised by writing
 * an ATI command and reading back a name followed by an OK line. Some state is static and so
 * shared by every instance: the Bluetooth address prefixes, the USB vendor/product probe table,
 * the error notifier and the currently opened USB companion, the last one guarded by
 * mUsbDeviceLock.
 */
package com.alnolix.pclutilities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import android_serialport_api.lib.SerialPort;
import android_serialport_api.lib.SerialPortFinder;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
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

	/**
	 * Bundle key under which retrieveIpTerminals puts each newly found IpTerminal, as a
	 * Serializable, in the Message it sends to the caller's Handler.
	 */
	public static final String IPTERMINAL_MSG_KEY = "IPTERMINAL";
	/**
	 * Static, so every instance in the process serialises its reads and writes of the
	 * stored-companion file on this one lock.
	 */
	private static Object mActivateFileLock = new Object();
	/**
	 * One error notifier shared by all instances. Listeners added through any instance hear USB
	 * probing errors raised by any other instance.
	 */
	private static UsbError mUsbError = new UsbError();
	private static Object mUsbDeviceLock = new Object();
	/**
	 * The single USB companion currently opened through UsbCompanion.openDevice, or null, read and
	 * written only under mUsbDeviceLock. While it is set, the USB listing methods return it for
	 * its device instead of probing that device again.
	 */
	private static UsbCompanion mUsbCompanionOpenned = null;

	/**
	 * Held weakly, so get() can yield null. storeCompanion and getStoredCompanion then fail inside
	 * their try blocks, and the permission checks in discovery and Bluetooth listing are skipped.
	 */
	private WeakReference<Context> mAppContext = null;
	private String mPackageName = null;
	private String mFileName = null;

	/**
	 * Base of every companion type: a display name plus an activation flag, which the listing
	 * methods set when the name or address matches the stored string. activate in each subclass
	 * overwrites the stored file with that subclass's own identifier format.
	 */
	public class Companion implements Serializable {
		protected String mName;
		protected boolean mActivated;
		protected Companion(){
			mActivated = false;
		}
		protected Companion(String name){
			mName = name;
			mActivated = false;
		}
		public void setActivated(boolean act){
			mActivated = act;
		}
		public String getName(){
			return mName;
		}
		public boolean isActivated(){
			return mActivated;
		}
		/**
		 * Mixes in the owning PclUtilities instance, which keeps Object identity, so companions
		 * from two different instances never hash or compare alike even with the same name and
		 * flag.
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
		/**
		 * The instanceof test accepts any subclass, so a BluetoothCompanion and a UsbCompanion
		 * with the same outer instance, name and flag compare equal here; only IpTerminal compares
		 * further fields.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof PclUtilities.Companion))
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
	/**
	 * Wraps a bonded BluetoothDevice. Its name is taken from the device at construction, and its
	 * stored identifier is the device's hardware address.
	 */
	public class BluetoothCompanion extends Companion { 

		private BluetoothDevice mBtDevice = null;

		protected BluetoothCompanion(BluetoothDevice btDevice){
			super(btDevice.getName());
			this.mBtDevice = btDevice;
		}

		public BluetoothDevice getBluetoothDevice(){
			return mBtDevice;
		}

		/**
		 * Writes the Bluetooth address, e.g. "00:11:22:33:44:55", as the stored companion. The
		 * flag is set only on a successful write and is otherwise left as it was.
		 */
		public boolean activate(){
			if(storeCompanion(mBtDevice.getAddress())){
				mActivated = true;
			}
			return mActivated;
		}
	}

	/**
	 * USB companion named by the device's answer to ATI. It may carry the serial port it was
	 * detected on, which getUsbCompanions hands out together with the device.
	 */
	public class UsbCompanion extends Companion {

		private UsbDevice mUsbDevice = null;
		private UsbSerialPort mUsbSerialPort = null;

		public UsbCompanion(UsbDevice usbDevice, String name) {
			super(name);
			this.mUsbDevice = usbDevice;
			this.mUsbSerialPort = null;
		}
		public UsbCompanion(UsbDevice usbDevice, String name, UsbSerialPort port){
			super(name);
			this.mUsbDevice = usbDevice;
			this.mUsbSerialPort = port;
		}

		/**
		 * Opens the device through the outer instance's UsbManager and, on success, records this
		 * companion as the opened one, so later lookups for the same device return it without
		 * probing. A null connection leaves the record unchanged.
		 */
		public UsbDeviceConnection openDevice(){
			UsbDeviceConnection connection = null;
			synchronized(mUsbDeviceLock){
				connection = mUsbManager.openDevice(mUsbDevice);
				if(connection != null){
					mUsbCompanionOpenned = this;
				}
			}	
			return connection;
		}

		/**
		 * Clears the record only; the UsbDeviceConnection from openDevice is not touched here. The
		 * record is cleared even when a different companion was the one recorded.
		 */
		public void closeDevice(){
			synchronized(mUsbDeviceLock){
				mUsbCompanionOpenned = null;
			}
		}

		public UsbDevice getUsbDevice(){
			return mUsbDevice;
		}

		/**
		 * Stores the bare name, e.g. "ABC123"; detectTypeCompanion later classes such a string as
		 * USB because it matches none of the other patterns.
		 */
		public boolean activate(){
			if(storeCompanion(mName)){
				mActivated = true;
			}
			return mActivated;
		}
		public void setUsbSerialPort(UsbSerialPort port){
			mUsbSerialPort = port;
		}
		public UsbSerialPort getUsbSerialPort(){
			return mUsbSerialPort;
		}
	}

	/**
	 * Listeners go on the static notifier, so they stay registered across instances until removed.
	 */
	public void addUsbErrorEventListener(UsbError.EventListener listener){
		mUsbError.addEventListener(listener);
	}

	public void removeUsbErrorEventListener(UsbError.EventListener listener){
		mUsbError.removeEventListener(listener);
	}

	/**
	 * Logs the event as a warning and records it on the shared UsbError through setInfo; nothing
	 * is thrown to the caller.
	 */
	private void notifyUsbErrorEvent(UsbError.Type event, UsbDevice device, String msg){
		UsbError.Event info = new UsbError.Event(event, device, msg);
		PclLog.w(TAG, info.toString());
		mUsbError.setInfo(event, device, msg);
	}

	/**
	 * Set in the constructors; getSystemService gives null when the system has no USB service,
	 * which getUsbDevices and getUsbCompanions check.
	 */
	private UsbManager mUsbManager = null;
	/**
	 * Companion for a serial device file. It keeps the SerialPort it was opened on, so whoever
	 * holds the companion also holds an open port.
	 */
	public class SerialPortCompanion extends Companion {
		private SerialPort mSpDevice = null;
		private String mDeviceName = "";

		protected SerialPortCompanion(SerialPort spDevice, String deviceName, String name) {
			super(name);
			this.mSpDevice = spDevice;
			this.mDeviceName = deviceName;
		}

		public SerialPort getSerialPortDevice(){
			return mSpDevice;
		}

		public String getDeviceName(){
			return mDeviceName;
		}

		/**
		 * Stores toString(), the device path and name joined by a space, e.g. "/dev/ttyS1 ABC123",
		 * which getSerialPortCompanion compares against on the next lookup.
		 */
		public boolean activate(){
			if(storeCompanion(toString())){
				mActivated = true;
			}
			return mActivated;
		}
		public String toString(){
			return mDeviceName + " " + mName;
		}
	}

	/**
	 * Terminal found by UDP discovery, identified by name, IP text, MAC and an ssl value, which
	 * together make up its stored string.
	 */
	public class IpTerminal extends Companion {
		private String mac;
		private String ip;
		private int ssl;

		/**
		 * The MAC is lowercased here, so "00:1A:2B:3C:4D:5E" becomes "00:1a:2b:3c:4d:5e", while
		 * setMac stores its argument unchanged. A null mac throws NullPointerException.
		 */
		public IpTerminal(String name, String mac, String ip, int ssl) {
			super(name);
			this.mac = mac.toLowerCase();
			this.ip = ip;
			this.ssl = ssl;
		}
		public String toString(){
			return "IpTerminal [name=" + mName + ", mac=" + mac + ", ip=" + ip + ", ssl=" + ssl + ", mActivated=" + mActivated + "]";
		}
		public boolean activate(){
			if(storeCompanion(mName+"_"+ip+"_"+mac+"_"+ssl)){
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
		/**
		 * Extends the base hash (outer instance, flag, name) with ip, mac and ssl, the same fields
		 * equals compares.
		 */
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
			if (!(obj instanceof PclUtilities.IpTerminal))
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
	 * Discovery stops after five counted receive attempts, each either a decoded packet or a
	 * timeout. With the 500 ms timeout, a silent network ends discovery after about 2.5 s.
	 */
	private final static int MAX_RCV_UDP_PACKET = 5;
	private final static int DISCOVER_SEND_PORT = 65004;
	private final static int DISCOVER_RCV_PORT = 65003;
	private final static int DISCOVER_RCV_TIMEOUT = 500;
	/**
	 * Listens on UDP port DISCOVER_RCV_PORT and decodes each datagram through native code into a
	 * name and a 6-byte MAC, taking the IP from the sender's address. Each new terminal is sent to
	 * handler in its own message as it arrives, and the collected set is returned. The set is
	 * empty, not null, when nothing is heard or the socket can't be made.
	 */
	private Set<IpTerminal> retrieveIpTerminals(Handler handler) {
		Set<IpTerminal> terminals = new HashSet<IpTerminal>();
		boolean ret = false;
		WifiManager.MulticastLock multicastLock = null;
		// Below API 23 no lock is taken. On 23+ the lock is taken only when
		// CHANGE_WIFI_MULTICAST_STATE is granted and the context is still alive. A held
		// MulticastLock stops the Wi-Fi stack from filtering out multicast packets, and the lock
		// is tagged with the package name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// you must hold a permission to access to multicast features
			WifiManager wm = null;
			Context context = mAppContext.get();
			if (context != null) {
				if(context.checkSelfPermission(Manifest.permission.CHANGE_WIFI_MULTICAST_STATE) == PackageManager.PERMISSION_GRANTED ){ 
					wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					multicastLock = wm.createMulticastLock(context.getPackageName());
					if(multicastLock != null){
						multicastLock.acquire(); 
					}
				}
			}
		}
		// Datagrams longer than 512 bytes are cut to the buffer. The same packet object is reused
		// for every receive, and getLength gives the size of the latest one.
		byte[] buf = new byte[512];
		DatagramSocket socketReceive = null;
		DatagramPacket packetReceive = new DatagramPacket(buf, buf.length);
		try 
		{
			// Get in "receive mode"
			socketReceive = new DatagramSocket(null);
			// The socket was created unbound so address reuse can be switched on before bind, the
			// point where that option takes effect for port 65003.
			socketReceive.setReuseAddress(true);
			socketReceive.setSoTimeout(DISCOVER_RCV_TIMEOUT);
			socketReceive.bind(new InetSocketAddress(DISCOVER_RCV_PORT));
			int counterReceiveUdpPacket = 0;
			while(counterReceiveUdpPacket < MAX_RCV_UDP_PACKET){
				try {
					socketReceive.receive(packetReceive);
				}
				// socket timeout: no udp packet received
				catch (java.io.IOException e) {
					// Any IOException lands here, not only a timeout, and counts as one of the
					// five attempts.
					PclLog.d(TAG,"Socket receive timeout: no udp packet received");
					counterReceiveUdpPacket++;
					continue;
				}
				// Fresh buffers per packet, so no name or MAC bytes from an earlier packet carry
				// over.
				byte[] name = new byte[128];
				byte[] mac = new byte[6];
				ret = decodeBroadcastNetworkResponse(packetReceive.getData(), packetReceive.getLength(), name, name.length, mac, mac.length);
				if(!ret) {
					// undecodable packets are not counted
					PclLog.e(TAG, "Unable to decode TLV_Tree in udp packet received");
					continue;

				}
				IpTerminal currentTerminal = new IpTerminal(new String(name, UTF_8).trim(), byteArrayToStringMacAddress(mac), packetReceive.getAddress().toString().substring(1), 0);
				// Equality covers name, IP, MAC, ssl and flag, which stay the same for one sender.
				// A terminal answering several times is therefore added and reported once, though
				// each repeat still counts toward the five attempts.
				if(!terminals.contains(currentTerminal)){
					terminals.add(currentTerminal);
					PclLog.d(TAG, "Terminal=" + currentTerminal.toString());
					// NOTIFY HANDLER -> MAIN
					if(handler != null){
						Message message = new Message();
						Bundle data = new Bundle();
						data.putSerializable(IPTERMINAL_MSG_KEY, currentTerminal);
						message.setData(data);
						handler.sendMessage(message);
					}
				}
				counterReceiveUdpPacket++;
			}
		}
		catch (Exception e) {
			// Other exceptions are dropped without a log; in every case the terminals gathered so
			// far are returned.
			if(e instanceof SocketException){
				PclLog.e(TAG, "Unable to create the socket to receive udp packet from telium terminals" + e.getMessage());
			}
		}
		// CLOSE SOCKET
		finally{
			if(socketReceive != null){
				socketReceive.close();
			}
		}
		// Released only after the socket is closed, and only when it was acquired above.
		if(multicastLock != null) {
			multicastLock.release();
		}
		return terminals;
	}

	/**
	 * Formats each byte as two uppercase hex digits plus a colon, then deletes the final colon:
	 * {0x00,0x1A,0x2B,0x3C,0x4D,0x5E} gives "00:1A:2B:3C:4D:5E". An empty array makes
	 * deleteCharAt(-1) throw; the caller always passes six bytes.
	 */
	private String byteArrayToStringMacAddress(byte[]mac) {
		StringBuilder sb = new StringBuilder();
		for (byte b : mac) {
			sb.append(String.format("%02X:", b));
		}
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}


	private native boolean encodeBroadcastNetworkRequestC(byte[] b, byte[] s, int[] i);
    private boolean encodeBroadcastNetworkRequest(byte[] b, byte[] s, int[] i){
        return encodeBroadcastNetworkRequestC(b, s, i);
    }

	/**
	 * Native decoder that fills name and mac from the first packetLength bytes of packet. It
	 * returns false when the packet can't be decoded, and retrieveIpTerminals then skips that
	 * packet.
	 */
	private native boolean decodeBroadcastNetworkResponseC(byte[] packet, int packetLength, byte[] name, int nameLength, byte[] mac, int macLength);

    private boolean decodeBroadcastNetworkResponse(byte[] packet, int packetLength, byte[] name, int nameLength, byte[] mac, int macLength) {
        return decodeBroadcastNetworkResponseC(packet, packetLength, name, nameLength, mac, macLength);
    }

	final static String TAG = "PCLUTIL_2.20.00";
	
    private static final String UTF_8 = "UTF-8";

	/**
	 * Last stored string read by the Bluetooth and IP listings; each listing refreshes it before
	 * comparing.
	 */
	private String sbtAddressRead;

	/**
	 * Bluetooth address prefixes accepted by the paired-device filter, static and shared. Each
	 * constructor appends the built-in prefixes again, and the repeats make no difference to
	 * startsWith matching.
	 */
	private static List<String> btIdsTelium = new ArrayList<String>();
	/**
	 * Static vendor/product table given to every UsbSerialProber here, mapping each listed pair to
	 * the CDC ACM driver. Devices not in it get no driver and never appear in the USB listings.
	 */
	private static ProbeTable mProbeTable = new ProbeTable();


	/**
	 * Goes through the static PclLogManager, so it switches logging for every instance.
	 */
	public void setLog(boolean yes){
		PclLogManager.setLog(yes);
	}

	public boolean isLog(){
		return PclLogManager.isLog();
	}

	/**
	 * true routes logs to logcat; false installs a new file listener, replacing whichever listener
	 * was set.
	 */
	public void setLogCat(boolean yes){
		if(yes){
			PclLogManager.setLogListener(new LogcatPclLogListener());
		}
		else{
			PclLogManager.setLogListener(new ThreadFilePclLogListener());
		}
	}

	public boolean getLogCatSet(){
		return  PclLogManager.isLogcat();
	}

	/**
	 * Accepts only a three-byte prefix such as "00:11:22". Pattern.matches needs the whole string
	 * to match, so a full address like "00:11:22:33:44:55" is rejected with false. Accepted
	 * prefixes join the list shared by every instance.
	 */
	public boolean AddAuthorizedBTAddr(String pAddr){
		String regexBtAddress = "[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}";
		boolean isValid = Pattern.matches(regexBtAddress, pAddr);
		if(isValid){
			btIdsTelium.add(pAddr);
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Maps the pair to the CDC ACM driver in the shared table and always returns true.
	 */
	public boolean AddAuthorizedVidPid(int vid, int pid) {
		mProbeTable.addProduct(vid, pid, CdcAcmSerialDriver.class);
		return true;
	}

	/**
	 * Written to a candidate USB or serial device; a recognised device answers with its name
	 * followed by a blank line and "OK".
	 */
	private static final String ATI = "ATI\r";//For CDC Device Detection
	/**
	 * Supplies the serial device paths returned by getSerialPortDevices.
	 */
	private SerialPortFinder mSerialPortFinder = new SerialPortFinder();

	/**
	 * Loads the native libraries first, since discovery decoding calls native methods. It then
	 * sets the log path, the USB manager and the static ID tables. Logging is switched on, and a
	 * file log listener is installed only when none exists yet.
	 */
	public PclUtilities(Context appContext, String packageName, String fileName){
		mAppContext = new WeakReference<Context>(appContext);
		PclNativeLinker.load(appContext, "pclutilapi", "pcl_serial_port", "pcltools", "tlvtree");
		mPackageName = packageName;
		mFileName = fileName;
		mUsbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
		PclLogManager.setLogPath(appContext, null);
		if(PclLogManager.getLogListener() == null){
			PclLogManager.setLogListener(new ThreadFilePclLogListener());
		}
		PclLogManager.setLog(true);
		initBtAddress();
		initVidPid();
	}

	/**
	 * Same setup with caller-chosen logging. logcat=true always installs a logcat listener;
	 * otherwise a file listener is installed only if none is set. logEnabled then turns logging on
	 * or off.
	 */
	public PclUtilities(Context appContext, String packageName, String fileName, final boolean logEnabled, final boolean logcat, final String logpath){
		mAppContext = new WeakReference<Context>(appContext);
		PclNativeLinker.load(appContext, "pclutilapi", "pcl_serial_port", "pcltools", "tlvtree");
		mPackageName = packageName;
		mFileName = fileName;
		mUsbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
		PclLogManager.setLogPath(appContext, logpath);
		if(logcat){
			PclLogManager.setLogListener(new LogcatPclLogListener());
		}
		else{
			if(PclLogManager.getLogListener() == null){
				PclLogManager.setLogListener(new ThreadFilePclLogListener());
			}
		}
		PclLogManager.setLog(logEnabled);
		initBtAddress();
		initVidPid();
	}

	/**
	 * Registers the built-in vendor/product pairs in the shared probe table; each new instance
	 * registers them again.
	 */
	private void initVidPid(){
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_SAGEM, IngenicoUsbId.SAGEM_TELIUM);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_SAGEM, IngenicoUsbId.SAGEM_CAD30UPP);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_SAGEM, IngenicoUsbId.SAGEM_CAD30USR);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_SAGEM, IngenicoUsbId.SAGEM_CAD30VR);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_SAGEM, IngenicoUsbId.SAGEM_CAD30VT);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_SAGEM, IngenicoUsbId.SAGEM_ELC930);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_SAGEM, IngenicoUsbId.SAGEM_P30);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_SAGEM, IngenicoUsbId.SAGEM_PP30S);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_SAGEM, IngenicoUsbId.SAGEM_PPR30);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_SAGEM, IngenicoUsbId.SAGEM_TELIUM_PASS);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_DESK3xxx);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_DESK1200);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_DESK1500);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_DESK3200);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_DESK5000);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_IUNUCI);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_ICT);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_IPP2xx);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_IPP3xx);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_IPP);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_ISC);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_ISC2xx);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_ISC4xx);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_IST);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_IWL);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_IPH);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_IRS1);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_IRS2);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_IRS3);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_IUR250);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_IUR255);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_IUC150B);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_E532);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_MOVE2500);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_MOVE3500);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_MOVE5000);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_MOVE5000F);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_LANE3xxx);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_LANE5000);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_LANE7xxx);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_LANE8xxx);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_LINK2xxx);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_AXIUMD7);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_AXIUMM7A);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_OPEN1xxx);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_SELFXXXX);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_SELF7000);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_SELF8000);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_LANE3600);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_DESK2600);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_LINK2600);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_DESK1700);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_APOSA8_MTP);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_APOSA8_MTP_PROD);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_APOSA8_PTP);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_APOSA8_PTP_PROD);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_APOSA8_MASS_STORAGE);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_APOSA8_MASS_STORAGE_PROD);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_DX8000_PTP_QUALCOMM);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_DX8000_PTP_UNISOC);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_DX8000_PTP_QUALCOMM_PROD);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_DX8000_PTP_UNISOC_PROD);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_DX8000_QUALCOMM);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_DX8000_UNISOC);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_DX8000_QUALCOMM_PROD);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_DX8000_UNISOC_PROD);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_DX8000_FILE_TRANSFER_QUALCOMM);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_DX8000_FILE_TRANSFER_UNISOC);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_DX8000_FILE_TRANSFER_QUALCOMM_PROD);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_DX8000_FILE_TRANSFER_UNISOC_PROD);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_MTP);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_MTP_ADB);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_PTP);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_PTP_ADB);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_ACM0_ADB);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_ACM0_EPAY_DL);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_MASS_STORAGE);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_MASS_STORAGE_ADB);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_RNDIS0_EPAY_DL);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_MTP_HID);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_RNDIS0);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_RNDIS0_ADB);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_MTP_EPAY_DL);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_PTP_EPAY_DL);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_MASS_STORAGE_EPAY_DL);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_EPAY_DL);
		AddAuthorizedVidPid(IngenicoUsbId.VENDOR_LANDI, IngenicoUsbId.LANDI_RX7000_ADB);
	}

	/**
	 * Built-in three-byte prefixes appended to the shared list on every construction.
	 */
	private void initBtAddress(){
		btIdsTelium.add("00:03:81");
		btIdsTelium.add("54:7F:54");
		btIdsTelium.add("00:7F:54");
		btIdsTelium.add("54:E1:40");
		btIdsTelium.add("00:1D:FA");
		btIdsTelium.add("B4:00:16");
		btIdsTelium.add("38:EF:E3");
		btIdsTelium.add("E8:9A:FF");
		btIdsTelium.add("22:22:8F");
		btIdsTelium.add("10:1E:DA");
		btIdsTelium.add("F4:01:18");
	}

	public Set<BluetoothCompanion> GetPairedCompanions(){
		return GetPairedCompanions(true);
	}

	/**
	 * Returns null, not an empty set, when BLUETOOTH_CONNECT is denied on API 31+, when there is
	 * no adapter or when the adapter is disabled. Otherwise it returns the bonded devices,
	 * filtered by prefix when useFilter is true, with the device whose address equals the stored
	 * string flagged activated.
	 */
	public Set<BluetoothCompanion> GetPairedCompanions(boolean useFilter){
		PclLog.d(TAG, "GetPairedCompanions");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			Context context = mAppContext.get();
			if (context != null) {
				if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED ) {
					PclLog.e(TAG, "%s not granted", Manifest.permission.BLUETOOTH_CONNECT);
					return null;
				}
			}
		}
		Set<BluetoothCompanion> btCompanions = new HashSet<BluetoothCompanion>();

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBtAdapter == null){
			return null;//BLUETOOTH is OFF or ABSENT
		}

		if(!mBtAdapter.isEnabled()){
			return null;//BLUETOOTH is OFF or ABSENT
		}

		// Get the current activated telium if exists
		sbtAddressRead = getStoredCompanion();
		// Get a set of currently paired devices
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// If there are paired devices, add all of them
		if (pairedDevices != null && pairedDevices.size() > 0) {
			// For each bonded device, the prefixes are tried in order and the loop breaks at the
			// first hit, so a device is added at most once. With useFilter false the first prefix
			// already counts as a hit, but an empty prefix list still adds nothing.
			for (BluetoothDevice device : pairedDevices) {
				for(String id:btIdsTelium){
					if(!useFilter || device.getAddress().startsWith(id)){
						BluetoothCompanion btComp = new BluetoothCompanion(device);
						if((sbtAddressRead != null) && device.getAddress().equals(sbtAddressRead)){
							btComp.setActivated(true);
						}
						btCompanions.add(btComp);   
						break;
					}
				}
			}
		}
		return btCompanions;
	}

	/**
	 * Static check against the same shared prefixes: "00:11:22:33:44:55" matches the prefix
	 * "00:11:22".
	 */
	public static boolean isIngenicoBtDevice(String btAddr){
		PclLog.d(TAG, "isIngenicoBtDevice: " + btAddr);
		for(String id:btIdsTelium){
			if(btAddr.startsWith(id)){
				return true;
			}
		}
		return false;
	}

	public int ActivateCompanion(String sBtAddress){
		return ActivateCompanion(sBtAddress, true);
	}

	/**
	 * Returns 0 when the matching companion's address was written, and 1 when the write failed or
	 * no listed companion has that address. A null set, meaning Bluetooth is off, absent or not
	 * permitted, also returns 0.
	 */
	public int ActivateCompanion(String sBtAddress, boolean useFilter){
		int iRet = 1;//ACTIVATE_BT ERROR

		PclLog.d(TAG, "ActivateCompanion: " + sBtAddress);
		Set<BluetoothCompanion> btCompanions = GetPairedCompanions(useFilter);
		if(btCompanions != null){
			for(BluetoothCompanion comp: btCompanions){
				if(comp.mBtDevice.getAddress().equals(sBtAddress)){
					if(comp.activate()){
						iRet = 0;//ACTIVATE_BT SUCCESS
					}else{
						iRet = 1;//ACTIVATE_BT ERROR
					}
					break;
				}
			}		
		}else{
			iRet =  0;//ACTIVE_BT OFF
		}
		return iRet;
	}

	/**
	 * Overwrites file mFileName inside the context of package mPackageName with the given string,
	 * in MODE_PRIVATE, using the default charset. Any exception, such as a cleared context or an
	 * unknown package, is logged and gives false.
	 */
	private boolean storeCompanion(String strAddress){
		boolean ret = false;
		synchronized(mActivateFileLock){
			try {
				PclLog.d(TAG, "storeCompanion: " + mPackageName + " " + mFileName);
				FileOutputStream fOut = mAppContext.get().createPackageContext(mPackageName, 0).openFileOutput(mFileName, Context.MODE_PRIVATE);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);
				osw.write(strAddress);
				osw.flush();
				osw.close();
				fOut.close();
				ret = true;
			} catch (Exception e) {
				PclLog.w(TAG, e);
			}
		}
		return ret;
	}

	private BluetoothAdapter mBtAdapter;

	/**
	 * Reads at most 128 chars in a single read and returns them. It gives "" when the file is
	 * missing, empty or unreadable and never returns null, so "" stands for no activated
	 * companion.
	 */
	private String getStoredCompanion(){
		PclLog.d(TAG, "getStoreCompanion: " + mPackageName + " " + mFileName);
		String sBtAddress;
		char[] storedComp = new char[128];
		synchronized(mActivateFileLock){
			try {
				FileInputStream fIn = mAppContext.get().createPackageContext(mPackageName, 0).openFileInput(mFileName);
				InputStreamReader isr = new InputStreamReader(fIn);
				int read = isr.read(storedComp);
				if(read > 0){
					sBtAddress = new String(storedComp).substring(0, read);
				}else{
					sBtAddress = "";
				}
				fIn.close();
			}
			catch(Exception e){
				PclLog.i(TAG, e);
				sBtAddress = "";
			}	
		}
		PclLog.d(TAG, "getStoreCompanion: " + sBtAddress);
		return sBtAddress;
	}

	/**
	 * Null when there is no UsbManager. Otherwise it returns each accepted-vendor device for which
	 * the probe table gives a driver with at least one port; the device is added once per port,
	 * but the set keeps it once.
	 */
	public Set<UsbDevice> getUsbDevices() {
		PclLog.d(TAG, "getUsbDevices");
		//Get device
		if(mUsbManager != null){
			Set<UsbDevice> usbDevices = new HashSet<UsbDevice>();
			UsbSerialProber prober = new UsbSerialProber(mProbeTable);
			List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(mUsbManager);
			for(UsbSerialDriver driver: availableDrivers) { 
		        List<UsbSerialPort> ports = driver.getPorts(); 
		        for (UsbSerialPort port: ports) {
		            UsbDevice device = port.getDriver().getDevice();
		        	if(isIngenicoUsbDevice(device)){
			            usbDevices.add(device);
		        	}
		        }
			}
			return usbDevices;
		}
		else {
			return null;
		}
	}

	/**
	 * Never null: an empty set when the finder reports no paths. No device is opened here.
	 */
	public Set<String> getSerialPortDevices(){
		PclLog.d(TAG, "getSerialPortDevices: start search");
		//Get device
		Set<String> serialDevices = new HashSet<String>();
		String[] entryValues = mSerialPortFinder.getAllDevicesPath();
		if(entryValues != null && entryValues.length > 0){
			PclLog.d(TAG, "getAllDevicesPath "+entryValues.length + " devices found");
			for(String filePath : entryValues){
				serialDevices.add(filePath);
			}
		}
		else{
			PclLog.e(TAG, "No SerialDevice found : ");
		}
		return serialDevices;
	}

	/**
	 * Opens the device at 115200 baud and probes it with ATI. On success the returned companion
	 * keeps the port open for the caller; after a failed probe the port is closed and null
	 * returned. The companion is flagged activated when "path name" equals the stored string, and
	 * open errors are logged and give null.
	 */
	public SerialPortCompanion getSerialPortCompanion(String device){
		PclLog.d(TAG, "getSerialPortCompanion from " + device);
		SerialPortCompanion serialCompanion = null;

		String storedCompanion = getStoredCompanion();

		try {
			File deviceFile = new File(device); 
			SerialPort serialPort = new SerialPort(deviceFile, 115200, 0);

			serialCompanion = detectIngenicoDevice(serialPort, device);
			if(serialCompanion == null){
				serialPort.close();
			}
			if(serialCompanion != null && storedCompanion!=null && serialCompanion.toString().equals(storedCompanion)){
				PclLog.d(TAG, storedCompanion + " is Activate");
				serialCompanion.setActivated(true);
			}
		} catch (SecurityException | IOException | InvalidParameterException e) {
			PclLog.e(TAG, e);
		} 

		return serialCompanion;
	}


	/**
	 * No probing takes place. The port is opened only to see that it can be, then closed, and
	 * "device name" is stored with the given name as is. Returns 0 after a successful write, and 1
	 * if the port can't be opened or the write fails.
	 */
	public int activateSerialPortCompanion(String device, String name){
		PclLog.d(TAG, "activateSerialPortCompanion " +  device + ", " + name);
		int ret = 1;//ERROR
		SerialPortCompanion comp = null;
		//Get device

		try {
			File deviceFile = new File(device); 
			SerialPort serialPort = new SerialPort(deviceFile, 115200, 0);

			comp = new SerialPortCompanion(serialPort,device,name);
			comp.setActivated(true);

		} catch (SecurityException e) {
			PclLog.e(TAG, "Create SerialPort SecurityException error : " + e.getMessage());
		} catch (IOException e) {
			PclLog.e(TAG, "Create SerialPort IOException error : " + e.getMessage());
		} catch (InvalidParameterException e) {
			PclLog.e(TAG, "Create SerialPort InvalidParameterException error : " + e.getMessage());
		}

		if(comp != null){
			if( comp.getName().equals(name)  ){
				if(comp.activate()){
					PclLog.d(TAG, "activateSerialPortCompanion " +  name + " SUCCESS");
					comp.getSerialPortDevice().close();
					ret = 0;
				}
				else{
					PclLog.e(TAG, "activateSerialPortCompanion device " + name + " activate error ");
					ret = 1;
					comp.getSerialPortDevice().close();
				}

			}
			else{
				comp.getSerialPortDevice().close();
			}
		}else{
			PclLog.e(TAG, "activateSerialPortCompanion device " + name + " error ");
			ret = 1;
		}

		return ret;
	}

	/**
	 * Sends ATI, collects the answer and takes as name the text from the first letter or digit up
	 * to the next CR or LF. For "\r\nABC\r\n\r\nOK\r\n" (13 bytes), firstChar is 2, lastChar is 5
	 * and the name is "ABC". Without more than 10 bytes and the OK line the result is null, and
	 * the port is left open either way.
	 */
	private SerialPortCompanion detectIngenicoDevice(SerialPort pDevice,String fileDevice){
		PclLog.d(TAG, "detectIngenicoDevice " +  fileDevice);
		SerialPortCompanion retCompanion = null; 
		String strName = "";
		int totalRead = 0;
		int read = 0;	
		String szAnswer = new String();
		// One worker thread, so each read runs alone and can be abandoned through its Future.
		ExecutorService executor = Executors.newFixedThreadPool(1);
		InputStream fIStream = pDevice.getInputStream();
		OutputStream fOStream = pDevice.getOutputStream();
		byte[] tmpByte = new byte[64];

		final Callable<Integer> readTask = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return fIStream.read(tmpByte);
			}
		};

		try{
			PclLog.d(TAG, "Write... ");
			fOStream.write(ATI.getBytes());
			fOStream.flush();
			PclLog.d(TAG, "Read... ");
			// SerialPort reads block, so each read runs on the single-thread executor and is
			// abandoned after 1000 ms. The resulting TimeoutException ends the loop, and so does a
			// zero or negative count or a whole answer, so that no read is left waiting for data
			// that is the app's. The answer is whatever arrived before that.
			do {    
				final Future<Integer> future = executor.submit(readTask);
				read  = future.get(1000, TimeUnit.MILLISECONDS); 
				if(read > 0){
					szAnswer = szAnswer.concat(new String(tmpByte, 0, read));
					totalRead += read;
					PclLog.d(TAG, "Receive " + szAnswer.length() + " bytes : " + szAnswer);
				}
			} while (read > 0 && !szAnswer.contains("\r\n\r\nOK\r\n"));
		}
		catch (Exception e) {
			PclLog.d(TAG, "Read name error : " + e.getMessage());
		}
		// shutdownNow interrupts the worker, which may still be blocked in a read that timed out.
		executor.shutdownNow();
		if(totalRead > 10 && szAnswer.contains("\r\n\r\nOK\r\n")){
			PclLog.d(TAG, "extract name in " + szAnswer);
			int firstChar = 0;
			// Both scans bound a String index by totalRead, a byte count; the two agree while the
			// answer is single-byte text.
			while((firstChar < totalRead) && !Character.isLetterOrDigit(szAnswer.charAt(firstChar))){
				++firstChar;
			}

			int lastChar = firstChar;
			while((lastChar < totalRead) && (szAnswer.charAt(lastChar) != '\r') && (szAnswer.charAt(lastChar) != '\n')){
				++lastChar;
			}
			strName = szAnswer.substring(firstChar, lastChar);
			retCompanion = new SerialPortCompanion(pDevice,fileDevice,strName);

			PclLog.d(TAG, "Serial Name = [" + strName + "]");
		}
		return retCompanion;
	}


	public Set<IpTerminal> getIPTerminals(){
		return getIPTerminals(null);
	}

	/**
	 * Blocks for the whole discovery, about 2.5 s on a silent network. When handler is given, it
	 * receives each terminal as it is found, before this method returns.
	 */
	public Set<IpTerminal> getIPTerminals(Handler handler){
		PclLog.d(TAG, "getIPTerminals");
		Set<IpTerminal> ipTerminals = retrieveIpTerminals(handler);
		if(ipTerminals.size() > 0) {
			// Get the current activated telium if exists
			sbtAddressRead = getStoredCompanion();
			if(!sbtAddressRead.isEmpty() && sbtAddressRead != null){
				for(IpTerminal terminal : ipTerminals){
					// Discovered terminals always carry ssl 0, while a stored string may end in _0
					// or _1, so both suffixes are tried; either one flags the terminal.
					if(sbtAddressRead.equals(terminal.getName()+"_"+terminal.getIp()+"_"+terminal.getMac()+"_0")
							|| sbtAddressRead.equals(terminal.getName()+"_"+terminal.getIp()+"_"+terminal.getMac()+"_1")){
						terminal.setActivated(true);
					}
				}	
				// The activation flag is part of the hash, so the set is built anew.
				ipTerminals = new HashSet<IpTerminal>(ipTerminals);
			}
		}
		else{
			return new HashSet<IpTerminal>();
		}

		return ipTerminals;
	}

	/**
	 * Writes name_ip_mac_ssl for the given terminal; returns 0 on success and 1 if the write
	 * fails.
	 */
	public int activateIpTerminal(IpTerminal terminal){
		PclLog.d(TAG, "activateIpTerminal");
		int ret = 1;//ERROR

		if(terminal.activate()){
			ret = 0;//ACTIVATED
		}
		return ret;
	}

	/**
	 * For an accepted-vendor device, returns the opened companion if it belongs to this device,
	 * otherwise probes each port. A port whose name equals the stored string gives an activated
	 * companion. A port that gives no name, while the stored string is non-empty and classed as
	 * USB, gives an activated companion under that stored name. If no port ends the loop, the last
	 * port's result is returned, which may be null or an unactivated companion.
	 */
	public UsbCompanion getUsbCompanion(UsbDevice device){
		PclLog.d(TAG, "getUsbCompanion");
		UsbCompanion comp = null;

		if(isIngenicoUsbDevice(device)){
			String storedCompanion = getStoredCompanion();
			List<UsbSerialPort> ports = getUsbSerialPorts(device);
			synchronized(mUsbDeviceLock){
				// Checked before any probing, so a device already opened through openDevice is not
				// probed, which would open, write to and close its port.
				if((mUsbCompanionOpenned != null) && device.equals(mUsbCompanionOpenned.getUsbDevice())){
					return mUsbCompanionOpenned;
				}
			}
			if(ports == null){
				return null;
			}
			for(UsbSerialPort port : ports){
				comp = detectIngenicoDevice(device, port);
				if(comp != null){
					if(storedCompanion != null && comp.getName().equals(storedCompanion)){
						comp.setActivated(true);
					}
					else if(storedCompanion != null){
						continue;
					}
				}
				else{
					if(!storedCompanion.isEmpty() && detectTypeCompanion(storedCompanion) == CompanionType.COMP_USB){
						comp = new UsbCompanion(device, storedCompanion);
						comp.setActivated(true);
					}
					else{
						continue;
					}
				}
				break;
			}
		}
		return comp;
	}
	
	/**
	 * Checks the opened companion before reading the file or listing ports. Otherwise, a probed
	 * port whose name equals the stored string gives an activated companion and ends the search.
	 * Ports that don't match are passed over, and if none matches, the last probe result is
	 * returned, which may be null or an unactivated companion.
	 */
	public UsbCompanion getConnectedUsbCompanion(UsbDevice device){
		PclLog.d(TAG, "getConnectedUsbCompanion");
		UsbCompanion comp = null;
		
		if(isIngenicoUsbDevice(device)){
			synchronized(mUsbDeviceLock){
				if((mUsbCompanionOpenned != null) && device.equals(mUsbCompanionOpenned.getUsbDevice())){
					return mUsbCompanionOpenned;
				}
			}
			String storedCompanion = getStoredCompanion();
			List<UsbSerialPort> ports = getUsbSerialPorts(device);
			if(ports == null){
				return null;
			}
			for(UsbSerialPort port : ports){
				comp = detectIngenicoDevice(device, port);
				if(comp != null){
					if(storedCompanion != null && comp.getName().equals(storedCompanion)){
						comp.setActivated(true);
						break;
					}
					else if(storedCompanion == null){
						break;
					}
				}
			}
		}
		return comp;
	}

	/**
	 * Null below API 12 or without a UsbManager. Otherwise it probes every port of every accepted
	 * device, collecting companions and flagging the one whose name equals the stored string. The
	 * set keys on outer instance, flag and name, so two ports answering the same name collapse to
	 * one entry.
	 */
	public Set<UsbCompanion> getUsbCompanions(){
		PclLog.d(TAG, "getUsbCompanions");

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 || mUsbManager == null){
			return null;
		}

		Set<UsbCompanion> usbCompanions = new HashSet<UsbCompanion>();
		UsbCompanion comp = null;
		String storedCompanion = getStoredCompanion();
		//LLT
		UsbCompanion lltCompanion = null;
		//LLT
		UsbSerialProber prober = new UsbSerialProber(mProbeTable);
		List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(mUsbManager);
		for(UsbSerialDriver driver: availableDrivers) { 
			UsbDevice device = driver.getDevice();
			if(isIngenicoUsbDevice(device)){
				List<UsbSerialPort> ports = driver.getPorts(); 
				for (UsbSerialPort port: ports) {
					//LLT
					if (storedCompanion!=null && storedCompanion.equals("LLT")){
						// When the stored string is "LLT", one activated companion of that name is
						// added on the first accepted port seen. lltCompanion persists across
						// devices, so at most one such entry is made per call, and the port is
						// then still probed as usual.
						if (lltCompanion == null) {
							lltCompanion = new UsbCompanion(device, storedCompanion, port);
							lltCompanion.setActivated(true);
							usbCompanions.add(lltCompanion);
						}
					}
					//LLT
					synchronized(mUsbDeviceLock){
						// An opened device contributes its recorded companion, and the rest of its
						// ports are skipped, so nothing probes it while it is in use.
						if((mUsbCompanionOpenned != null) && device.equals(mUsbCompanionOpenned.getUsbDevice())){
							usbCompanions.add(mUsbCompanionOpenned);
							break;
						}
					}
					
					comp = detectIngenicoDevice(device, port);
					if(comp != null){
						if(storedCompanion != null && comp.getName().equals(storedCompanion)){
							comp.setActivated(true);
						}
						usbCompanions.add(comp);
					}
				}
			}
		}
		return usbCompanions;
	}

	/**
	 * Re-enumerates and probes every device, then writes the first companion whose name equals
	 * name. Returns 0 on success, and 1 when none matches, the write fails or USB listing is
	 * unavailable.
	 */
	public int activateUsbCompanion(String name){
		PclLog.d(TAG, "activateUsbCompanion name");
		int ret = 1;//ERROR
		Set<UsbCompanion> usbCompanions = getUsbCompanions();
		if(usbCompanions != null){
			for(UsbCompanion comp:usbCompanions){
				if(comp.getName().equals(name)){
					if(comp.activate()){
						ret = 0;//SUCCESS
					}
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the raw stored string, in the format of whichever transport was activated last, or
	 * "" when nothing is stored.
	 */
	public String getActivatedCompanion(){
		return getStoredCompanion();
	}

	/**
	 * The accepted vendor IDs are those of initVidPid. A vendor added there must be added here
	 * too, or its devices are filtered out.
	 */
	public static boolean isIngenicoUsbDevice(UsbDevice device) {
		PclLog.d(TAG, "isIngenicoUsbDevice");
		boolean retValue = true;
		if (device.getVendorId() != IngenicoUsbId.VENDOR_SAGEM && device.getVendorId() != IngenicoUsbId.VENDOR_INGENICO && device.getVendorId() != IngenicoUsbId.VENDOR_LANDI) {
			retValue = false;
		}
		return retValue;
	}

	/**
	 * First non-null port of the driver the probe table gives this device, or null when the device
	 * isn't listed.
	 */
	public UsbSerialPort getUsbSerialPort(UsbDevice device){
		PclLog.d(TAG, "getUsbSerialPort");
		UsbSerialProber prober = new UsbSerialProber(mProbeTable);
		UsbSerialDriver driver =  prober.probeDevice(device);
		if(driver != null){
			List<UsbSerialPort> ports = driver.getPorts();
			for(UsbSerialPort port: ports){
				if(port != null){
					return port;
				}
			}
		}
		return null;
	}

	/**
	 * The driver's port list, or null rather than an empty list when the probe table has no entry
	 * for the device.
	 */
	public List<UsbSerialPort> getUsbSerialPorts(UsbDevice device){
		PclLog.d(TAG, "getUsbSerialPort");
		UsbSerialProber prober = new UsbSerialProber(mProbeTable);
		UsbSerialDriver driver =  prober.probeDevice(device);
		if(driver != null){
			return driver.getPorts();
		}
		return null;
	}

	/**
	 * Without USB permission, raises USB_HAS_NOT_PERMISSION and returns null. Otherwise it opens
	 * the device, drains stale input, sends ATI and reads until the answer ends with a blank line
	 * and OK or reaches 256 bytes, then closes port and connection. Read problems raise UsbError
	 * events, while IO errors are only logged.
	 */
	private UsbCompanion detectIngenicoDevice(UsbDevice device, UsbSerialPort port){
		PclLog.d(TAG, "detectIngenicoDevice");
		UsbCompanion companion = null;

		if(device != null){
			if(!mUsbManager.hasPermission(device)) {
				notifyUsbErrorEvent(UsbError.Type.USB_HAS_NOT_PERMISSION, device, null);
			} else {
				UsbDeviceConnection connection = mUsbManager.openDevice(device);
				byte[] buffer = new byte[64];
				int totalRead = 0;
				int read = 0;
				int written = 0;
				String szAnswer = new String();
				if(connection != null){
					if(port != null) {
						try{
							port.open(connection);
							PclLog.i(TAG, "detectIngenicoDevice: Purge buffers");
							// A 10 ms read checks for waiting data. If any came, 1100 ms reads
							// continue until one returns nothing or 256 bytes are in, so leftover
							// output doesn't mix into the ATI answer. The hardware buffers are
							// then purged in both directions.
							int purge = 10;
							read = port.read(buffer, purge);
							totalRead += read;
							if(read > 0) {
								do {
									read = port.read(buffer, 1100);
									totalRead += read;
								} while(read > 0 && totalRead < 256);
							}
							port.purgeHwBuffers(true , true);
							written = port.write(ATI.getBytes(), 1000);
							// Reset so the count below covers only the answer to ATI.
							totalRead = 0;
							long time;
							do {
								time = System.currentTimeMillis();
								read = port.read(buffer, 1000);
								if(read != 0) {
									szAnswer = szAnswer.concat(new String(buffer, 0, read));
									totalRead += read;
								} else {
									// A zero-length read that returned within 10 ms did not wait
									// out its 1000 ms timeout, so it is reported as unable to
									// read; one that waited is reported as no response.
									if(System.currentTimeMillis() - time < 10) {
										notifyUsbErrorEvent(UsbError.Type.USB_CAN_NOT_READ, device, null);
									} else {
										notifyUsbErrorEvent(UsbError.Type.USB_NO_RESPONSE, device, null);
									}
									break;
								}
							} while(!szAnswer.endsWith("\r\n\r\nOK\r\n") && totalRead < 256);
							// The loop stops at 256 or more bytes, but this event fires only when
							// strictly more than 256 arrived.
							if(totalRead > 256) {
								notifyUsbErrorEvent(UsbError.Type.USB_RESPONSE_TOO_LONG, device, "total read: "+totalRead);
							}
						} catch(StringIndexOutOfBoundsException | IOException e) {
							PclLog.e(TAG, e);
						} finally {
							try {
								port.close();
							} catch (IOException e) {
								PclLog.e(TAG, e);
							}
						}
					}
					connection.close();
				}

				// very simple detection parsing the answer
				if(totalRead > 10 && szAnswer.startsWith("\r\n") && szAnswer.endsWith("\r\n\r\nOK\r\n") ){
					String szName = szAnswer.substring(2, totalRead - 8 );
					companion = new UsbCompanion(device,szName,port);
				}
			}
		}
		return companion;
	}

	/**
	 * Transport that a stored string belongs to, as detectTypeCompanion judges it; callers in this
	 * class compare only against COMP_USB.
	 */
	private enum CompanionType{
		COMP_BT,
		COMP_USB,
		COMP_IP,
		COMP_RS232
	}

	private CompanionType detectTypeCompanion(String comp) {
		PclLog.d(TAG, "detectTypeCompanion");
		CompanionType ret = CompanionType.COMP_USB;

		if(comp.matches("^([0-9A-Fa-f]{2}:){5}([0-9A-Fa-f]{2})$")){
			ret = CompanionType.COMP_BT;
		} 
		else if(comp.matches("(.*)_(.*)_(.*)_(.*)")){
			ret = CompanionType.COMP_IP;
		}
		else if(comp.startsWith("/dev/")){
			ret = CompanionType.COMP_RS232;
		}
		return ret;
	}
}

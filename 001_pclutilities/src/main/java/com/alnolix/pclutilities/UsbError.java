/*
 * Holds the latest USB error as an Event of type, device and message, and tells registered
 * EventListeners when it is replaced. setInfo stores the new Event and fires an "error" property
 * change with the old and new values. Each EventListener reposts that to the main thread and
 * unpacks it into the three-argument callback.
 */
package com.alnolix.pclutilities;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class UsbError {

	private final static String TAG = "PCLUTIL_2.20.00-" + UsbError.class.getSimpleName();

	public enum Type {
		USB_NO_ERROR,
		USB_HAS_NOT_PERMISSION,
		USB_CAN_NOT_READ,
		USB_NO_RESPONSE,
		USB_RESPONSE_TOO_LONG
	}

	private PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);

	// Current information
	private Event mEvent = new Event(Type.USB_NO_ERROR, null, null);

	/**
	 * Event objet proxy
	 */
	public static class Event extends Pair<Type, Pair<UsbDevice, String>> {

		public Event(@Nullable Type type, @Nullable UsbDevice device, @Nullable String message) {
			super(type, new Pair<>(device, message));
		}

		public Type getType() {
			return super.first;
		}

		public UsbDevice getDevice() {
			return super.second.first;
		}

		public String getMessage() {
			return super.second.second;
		}

	}

	/**
	 * Listener notified on the main thread when the usb error changes
	 */
	public static abstract class EventListener implements PropertyChangeListener {
		/**
		 * Callbacks always run asynchronously on the main looper, never on the thread that called
		 * setInfo.
		 */
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		@Override
		public final void propertyChange(PropertyChangeEvent evt) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onUsbErrorEvent((Event) evt.getNewValue());
				}
			});
		}

		protected void onUsbErrorEvent(Event event) {
			onUsbErrorEvent(event.getType(), event.getDevice(), event.getMessage());
		}

		/**
		 * Empty by default; subclasses override this or the Event overload.
		 */
		protected void onUsbErrorEvent(Type type, UsbDevice device, String message) {
		}
	}

	/**
	 * Register a listener to be notify when the usb error changes
	 *
	 * @param listener a listener
	 */
	void addEventListener(EventListener listener) {
		mPropertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Unregister a listener to be notify when the usb error changes
	 *
	 * @param listener a listener
	 */
	void removeEventListener(EventListener listener) {
		mPropertyChangeSupport.removePropertyChangeListener(listener);
	}


	void setInfo(Type error, UsbDevice device, String message) {
		Event event = new Event(error, device, message);
		Log.w(TAG, event.toString());
		setInfo(event);
	}

	void setInfo(Event event) {
		Event oldValue = mEvent;
		mEvent = event;
		// PropertyChangeSupport skips the event when old and new are equal and non-null, and Pair
		// compares by content. Repeating the same type, device and message therefore notifies
		// nobody, for example USB_NO_ERROR with nulls at start.
		mPropertyChangeSupport.firePropertyChange("error", oldValue, event);
	}

	public Event getInfo() {
		return mEvent;
	}
}

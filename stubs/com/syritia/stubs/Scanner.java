package com.syritia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the GPR scanner, a device: it writes into the RFCOMM socket's input what the
 * scanner sends. First a greeting of 20 CR-terminated lines and the start marker 67 three times,
 * then one "value\r\n" per reading, each when it is asked for. Every write waits until the app
 * has read it, so that a reading never shares a read with the marker.
 */
public class Scanner {
	protected BluetoothSocket socket;
	protected OutputStream toPhone;

	public Scanner(BluetoothSocket socket) {
		this.socket = socket;
		this.toPhone = shadowOf(socket).getInputStreamFeeder();
	}

	public void greet() throws IOException, InterruptedException {
		StringBuilder greeting = new StringBuilder("AT+NAME=GPR\r\nAT+MODE=1\r\nAT+RATE=9600\r\nATZ\r\nOK\r\n");
		for (int line = 0; line < 15; line++)
			greeting.append(100 + line * 10).append("\r\n");
		send(greeting.append("67\r\n67\r\n67\r\n").toString());
	}

	public void reading(int value) throws IOException, InterruptedException {
		send(value + "\r\n");
	}

	protected void send(String text) throws IOException, InterruptedException {
		toPhone.write(text.getBytes("US-ASCII"));
		toPhone.flush();
		for (int wait = 0; wait < 500 && socket.getInputStream().available() > 0; wait++)
			Thread.sleep(10);
	}
}

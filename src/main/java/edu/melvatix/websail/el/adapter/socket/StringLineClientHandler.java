/*
 * Serves one client socket line by line: each line read is passed to the delegate's reply, and the
 * answer is written back as one line. A null read, meaning the peer closed its side, or a line
 * that trims to "_GOODBYE_" ends the loop, as does any exception; each of these paths calls
 * delegate.terminate(), and the socket is always closed in finally.
 */
package edu.melvatix.websail.el.adapter.socket;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;

public class StringLineClientHandler implements Runnable {
	Socket client;
	MessageDelegate delegate;
	public interface MessageDelegate {
		public String reply(String msg);
		public void terminate();
	}
	public StringLineClientHandler(Socket s, MessageDelegate delegate) {
		client = s;
		this.delegate = delegate;
	}
	@Override
	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			PrintWriter out = new PrintWriter(new BufferedOutputStream(client.getOutputStream()));
			String msg = "";
			while ( true ) {
				msg = in.readLine();
				if ( msg == null ) {
					delegate.terminate();
					break;
				}
				if ( msg.trim().equals("_GOODBYE_") ) {
					System.out.println("Bye");
					delegate.terminate();
					break;
				}
				out.println(delegate.reply(msg));
				// The output is buffered, so without this flush the client would keep waiting for
				// its reply.
				out.flush();
			}			
			in.close();
			out.close();
		} catch ( SocketException se) {
			System.out.println("client runaway...");
			delegate.terminate();
		} catch ( Exception ex ) {
			ex.printStackTrace();
			delegate.terminate();
		} finally {
			try {
				client.close();
			} catch ( Exception ce ) {
				ce.printStackTrace();
			}
		}
	}
	
}

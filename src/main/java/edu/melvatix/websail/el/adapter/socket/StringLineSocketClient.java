/*
 * Client side of a line-based exchange: the constructor connects, talk sends one line and blocks
 * until one reply line arrives, and close sends the "_GOODBYE_" line that makes the peer handler
 * stop, then closes the streams and socket.
 */
package edu.melvatix.websail.el.adapter.socket;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class StringLineSocketClient implements Closeable {
	Socket server;
	BufferedReader in;
	PrintWriter out;
	
	public StringLineSocketClient(String hostName, int portNumber) throws UnknownHostException, IOException {
		server = new Socket(hostName, portNumber);
		in = new BufferedReader(new InputStreamReader(server.getInputStream()));
		out = new PrintWriter(new BufferedOutputStream(server.getOutputStream()));
	}
	
	public String talk(String msg) throws IOException{
		out.println(msg);
		// The writer is buffered, so the line must be flushed before reading or both sides would
		// wait on each other.
		out.flush();
		String resp = in.readLine();
		return resp;
	}

	@Override
	public void close() throws IOException {
		out.println("_GOODBYE_");
		out.flush();
		in.close();
		out.close();
		server.close();
	}
}

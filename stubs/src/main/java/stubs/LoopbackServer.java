/*
 * Part of the stand-in servers of this folder (RAServer, SKServer): listens on 127.0.0.1 only and
 * hands each connection to serve() in a daemon thread of its own, closing it when serve() ends.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public abstract class LoopbackServer implements Runnable {

	private final ServerSocket server;
	private Thread acceptor;
	private final List<Socket> clients = new ArrayList<Socket>();

	protected LoopbackServer(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	/** Starts accepting in a daemon thread of the given name. */
	protected void startAccepting(String name) {
		acceptor = new Thread(this, name);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Answers one connection until the client closes it (an IOException at its end included). */
	protected abstract void serve(Socket s) throws IOException;

	/**
	 * Closes the listening socket and every open connection. The port is free again on return
	 * (the socket is really closed once the accepting thread has left accept).
	 */
	public void stop() throws IOException, InterruptedException {
		server.close();
		acceptor.join(10000);
		synchronized (this) {
			for (Socket s : clients) {
				s.close();
			}
		}
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				synchronized (this) {
					clients.add(s);
				}
				Thread t = new Thread() {
					public void run() {
						try {
							serve(s);
						} catch (IOException e) {
							// client done, or connection dropped
						} finally {
							try {
								s.close();
							} catch (IOException e) {
							}
						}
					}
				};
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}
}

/*
 * Finds free local ports by binding server sockets to an ephemeral port, noting each port, then
 * closing every socket before returning. findFreePort and findFreePortOrFail both take one port
 * from findFreePorts and differ only on failure, giving -1 or throwing.
 */
package com.appdynamics.voltron.test.utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpUtils {
	private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

	// Returns a free port number or -1 on error.
	public static int findFreePort() {
		int[] ports = findFreePorts(1);
		if(null == ports) {
			return -1;
		}

		return ports[0];
	}

	public static int findFreePortOrFail() {
		int[] ports = findFreePorts(1);
		if(null == ports) {
			throw new RuntimeException("Could not find a free port");
		}
		return ports[0];
	}

	// Returns an array of length <i>num</i> containing requested free ports
	// or null if something goes wrong.
	public static int[] findFreePorts(int num) {
		log.debug("Getting free port numbers...");
		int ports[] = new int[num];
		Set<Integer> portSet = new HashSet<Integer>(num);
		ServerSocket[] sockets = new ServerSocket[num];
		try {
			for(int i = 0; i < num; i++) {
				// Repeats until this slot gets a port not already taken by an earlier slot in the
				// same call; each earlier socket stays bound meanwhile.
				while(true) {
					try {
						if(sockets[i] != null) {
							sockets[i].close();
						}

						ServerSocket socket = new ServerSocket();
						socket.setReuseAddress(true);
						// Binding to null lets the system choose an ephemeral port on any local
						// address.
						socket.bind(null);
						ports[i] = socket.getLocalPort();
						sockets[i] = socket;
					} catch(IOException e) {
						log.warn("Could not get free port", e);
						// Any bind failure abandons all ports, but the finally block still closes
						// the sockets opened so far.
						return null;
					}

					if(!portSet.contains(ports[i])) {
						portSet.add(ports[i]);
						break;
					}
				}
			}
		} finally {
			for(ServerSocket socket : sockets) {
				if(null == socket) {
					continue;
				}

				try {
					socket.close();
				} catch(IOException e) {
					log.warn("Could not close socket on port " + socket.getLocalPort(), e);
				}
			}
		}

		log.debug("Returning ports {}", Arrays.toString(ports));
		return ports;
	}

	private HttpUtils() {}
}

package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * This is base-layer class make socket connection. 
 *
 */
public class SocketBean extends Thread {
	/** idle connection timeout, 30 seconds **/
	public static int timeoutMillis = 30 * 1000; 
	
	protected Socket socket;
	protected DataInputStream in;
	protected DataOutputStream out;
	protected long lastConnectTime;
	
	protected volatile boolean hasRequest = false;  // indicate still has a request command
	protected volatile boolean running = true; // if not, the socket thread will stop 
	protected volatile boolean finished = false;  // true once the socket thread has left its loop
	protected boolean reconnectEnabled = false;		// notify the controller on network errors
	
	protected String host;
	protected int port;
	
	protected int responseTimeout;

	protected volatile byte[] request;
	protected byte[] readBuffer; // single-byte buffer used to read the packet header

	/** working data for network record **/
	protected byte[] response; // response data from server
	protected int status;		// working status
	protected int progress;	// working progress.. 

	public static int totalBytes = 0; // record download total data bytes
	public static long totalTime = 0; // record download total network time
	
	public long lastActivityTime; // record request start time
	
	public SocketBean (String host, int port, int timeout, byte[] xml) {
		this.host = host;
		this.port = port;
		this.responseTimeout = timeout;
		this.request = xml;
		readBuffer = null;
		readBuffer = new byte[1];
		this.response = null;
		this.status = 1;
		this.progress = 0;
		hasRequest = true;
		lastActivityTime = System.currentTimeMillis();
		
		setName("SocketBean-" + Thread.activeCount());
	}
	
	/**
	 * The socket thread may be reading an answer: its header buffer and response stay its own,
	 * and the request waits until that read is done.
	 */
	public void setRequest(byte[] xml) {
		this.request = xml;
		hasRequest = true;
		this.status = 1;
		this.progress = 0;
		lastActivityTime = System.currentTimeMillis();
	}
	
	public void setReconnectEnabled(boolean b) {
		reconnectEnabled = b;
	}
	
	public boolean isConnected() {
		// Calling this has a side effect: it closes a timed-out connection.
		return socket != null && out != null && in != null && !closeIfTimedOut();
	}
	
	private boolean closeIfTimedOut() {
		boolean closed = false;
		// The timeout counts from the last reconnect, not from the last request. A busy connection
		// is still dropped 30 s after it was opened.
		if(lastConnectTime + timeoutMillis < System.currentTimeMillis()) {
			try {
				TelveLiaLog.info(getName(), "Socket connection timeout, stop socket connection.................");
				if(socket != null) { 
					socket.close(); 
					socket = null; 
				}
				if(out != null) { 
					out.close(); 
					out = null; 
				}
				if(in != null) { 
					in.close(); 
					in = null; 
				}	
			} catch (Exception e) {
				TelveLiaLog.error(getName(), "Error close socket when over time.");
			}
			// This reports closed even when closing threw, so callers always treat the connection
			// as gone.
			closed = true;
		}
		return closed;
	}
	
	
	public boolean isIdle() {
		return running && !hasRequest;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public boolean hasPendingRequest() {
		return hasRequest;
	}
	
	public void reconnect() throws IOException {
		if(!TelveLiaController.isNetworkConnected()) {
			TelveLiaLog.error(getName(), "No network connection, not do reconnect!!!");
			return;
		}
		TelveLiaLog.info(getName(), "Reconnect socket connection...");
		// This is reached only when the network is reported up. Otherwise out stays null and the
		// following write fails, so the request ends with status 3.
		socket = new Socket(host, port);
		// A read that gets nothing for responseTimeout throws, so a silent server ends the request.
		socket.setSoTimeout(responseTimeout);
		out = new DataOutputStream(socket.getOutputStream());
		in = new DataInputStream(socket.getInputStream());
		lastConnectTime = System.currentTimeMillis();
		TelveLiaLog.debug(getName(), "Reconnect socket connection done!");
	}
		
	@Override
	public void run() {
		TelveLiaLog.info(getName(), "Socket is running...");
		while (running) {
			if (!hasRequest) {
				// if timeout, also stop socket connection.
				if(closeIfTimedOut()) {
					running = false;
				}
				AppHelper.sleepQuietly(50L);
				continue;
			}
			
			// if running flag stop.. exit socket loop
			if(!running) {
				TelveLiaLog.debug(getName(), "Socket is requested closed while running..");
				break;
			}

			byte[] current = request;
			try {
				lastActivityTime = System.currentTimeMillis();
				// Status codes: 0 closed, 1 working, 2 done, 3 network or other error, 4 security
				// error.
				status = 1;
				if (!isConnected()) {
					reconnect();
				}
								
				progress += 10;
				TelveLiaLog.debug(getName(), new StringBuffer("Start write message: \n").append(new String(request, "UTF-8")));
				try {
					// Only one retry is made. A second write failure goes to the IOException
					// handler with status 3.
					sendPacket(request); 
				} catch (IOException e) {
					// reconnect and retry once when the write fails
					TelveLiaLog.debug(getName(), "Error write requestXML. Reconnect and retry..");
					closeStreams();
					reconnect();
					sendPacket(request);
				}
				progress += 10;
				// The request is used once. A further request needs setRequest.

				TelveLiaLog.debug(getName(), "Write message done. Start read response...");
				readResponse(true);
				if(response != null) {
					TelveLiaLog.debug(getName(), new StringBuffer("Get data response. Size = ").append(response.length));
					TelveLiaController.handleServerResponse(response); 
				}
				status = 2;
			} catch (SecurityException e) {
				TelveLiaLog.errorWithStack(getName(), "SocketBean: Security exception. ERROR: " + e.getMessage(), e);
				status = 4;
			} catch (IOException e) {
				TelveLiaLog.errorWithStack(getName(), "SocketBean: IOException. ERROR: " + e.getMessage(), e);
				status = 3;
			} catch (Exception e) {
				status = 3;
				TelveLiaLog.errorWithStack(getName(), "Got network ERROR: " + e.getMessage(), e);
			} finally {
				// This is cleared even on error, so the loop goes back to idle instead of
				// repeating the failed request. A request handed in meanwhile stays pending.
				hasRequest = request != null && request != current;
				// A failed or abandoned read can leave the stream inside a packet, so the next
				// request starts on a new connection.
				if (status > 2) {
					closeStreams();
				}
				// notify server error to network controller (status above 2 is an error)
				if(reconnectEnabled && status > 2) {
					TelveLiaController.notifyNetworkError();
				}
			}
		}
		
		// at exist.. release connection status. 
		closeStreams();
		response = null;
		status = 0;
		progress = 0;
		
		TelveLiaLog.info(getName(), "Socket is out of loop!");
		finished = true;
	}
	
	
	public int getStatus() {
		return status;
	}
	
	public void sendPacket(byte[] requestData) throws IOException, Exception {
		out.write(encodePacket(requestData));
		out.flush();		
	}

	protected void readResponse(boolean savePrevious) throws IOException, Exception {
		
		lastActivityTime = System.currentTimeMillis();
		long endTime = lastActivityTime + this.responseTimeout; // timeout till.. 

		int iPacketLength = readPacketLength();

		// 0x82(1) + [0xXX,0xXX](2) + [0xXX..](N)
		if (iPacketLength <= 11) {		// response packet must be longer than 11 bytes.
			closeStreams();
			response = null;
			throw new Exception("ERROR: Can't read packet length.");
		}
		else if (iPacketLength > 2100000) {	// packet can't > 2MB
			closeStreams();
			response = null;
			throw new Exception("ERROR: Packet length TOO LARGE:" + iPacketLength);
		}
		else {
			TelveLiaLog.debug(getName(), "Data packet length: " + iPacketLength);
			response = new byte[iPacketLength];
			
			progress += 20;
			
			// The body is read in chunks of at most 10240 bytes. The timeout is checked between
			// chunks; a read that waits longer than the socket's read timeout throws.
			int packageRead = 10240;
			int currentRead = 0;
			int readBytes = currentRead;
			while(true) {
				if( (iPacketLength - readBytes) < packageRead) {
					packageRead = iPacketLength - readBytes;
				}
				
				// must close socket, or read block always. in case user cancel 
				if(!running) { // if not running, the thread close by app.. do not read more
					TelveLiaLog.debug(getName(), "Socket thread close, no need read any more");
					reconnectEnabled = false;
					response = null;
					throw new Exception("Cancel network reading!");
				}
				
				currentRead = in.read(response, readBytes, packageRead);
	            // The connection closed before the whole packet came: the part read is no answer.
	            if (currentRead <= -1) {
	            	response = null;
	            	throw new IOException("Connection closed after " + readBytes + " of " + iPacketLength + " bytes");
	            }
				readBytes += currentRead;
				
	            if (readBytes >= iPacketLength) {
	            	break;
	            }
	            
	            // update progress and control timeout 
				progress = 50 * readBytes / iPacketLength + 50;
				if(System.currentTimeMillis() > endTime) {
					throw new Exception("Socket timeout exception");
				}
			}
			

			// image responses start with 'i': the image data is consumed, the rest is kept
			if(response != null && response[0] == 'i') {
				// count is taken as the number of leading bytes consumed. Only a remainder with 0
				// < count < length is kept as the response.
				int count = ImageCache.feedImages(response, savePrevious);
				
				if(count < response.length && count > 0) {
					byte[] newImages = new byte[response.length - count];
					System.arraycopy(response, count, newImages, 0, response.length - count);
					response = newImages;
				}
				else {
					response = null;
				}
			}
		}
		// update progress and stats
		progress = 100;
		addStats(iPacketLength, System.currentTimeMillis() - lastActivityTime);
	}
	
	protected int readPacketLength() throws IOException, Exception {
		
		int packageLength = 0;
		int state = 0;
		int readBytes = 0;
		int headerSize = 0;
		byte headerType = 0;
		byte[] header = new byte[4];
		int pos = 0;
		
		long endTime = System.currentTimeMillis() + this.responseTimeout;
		
		// Header state machine: 0 waits for a type byte and skips any other byte, 1 collects the
		// big-endian length bytes, and 2 means the length is complete.
		while(state != 2) {
			// must close socket, or read block always. in case user cancel 
			if(!running) { // if not running, the thread close by app.. do not read more
				TelveLiaLog.debug(getName(), "Socket thread close, no need to get packet length");
				reconnectEnabled = false;
				// Returning 0 here makes readResponse reject the packet as too short.
				packageLength = 0;
				break;
			}

			// A result other than 1 (end of stream or nothing read) sleeps 20 ms and retries until
			// responseTimeout expires.
			int currentRead = in.read(readBuffer);
			readBytes += currentRead;
			
			if(currentRead == 1) {
				switch(state) {
				case 0:
					headerType = readBuffer[0];
					// -126 and -124 are the signed values of 0x82 and 0x84, the type bytes that
					// encodePacket writes.
					if(headerType == -126) {
						state = 1;
						headerSize = 2;
					}
					else if(headerType == -124) {
						state = 1;
						headerSize = 4;
					}
					break;
				case 1:
					byte b = readBuffer[0];
					header[pos++] = b;
					if(pos == headerSize) {
						if(headerType == -126) {
							// Example: the bytes 0x82 0x01 0x2C give 0x012C = 300 payload bytes.
							packageLength += ((header[0] & 0xff) << 8) +
								((header[1] & 0xff) << 0);
							header = null;
							state = 2;
						}
						else if(headerType == -124 && readBytes >= 5) {
							packageLength = ((header[0] & 0xff) << 24) +
								((header[1] & 0xff) << 16) + ((header[2] & 0xff) << 8) +
								((header[3] & 0xff) << 0);
							header = null;
							state = 2;
						}
					}
					break;
				default:
					break;
				}
			}
			else {
				try {
					Thread.sleep(20L);
				} catch (Exception e) {
					TelveLiaLog.debug(getName(), "Get packet length ERROR: \n" + e.getMessage());
				}
			}
			if(System.currentTimeMillis() > endTime) {
				throw new Exception("Socket timeout exception");
			}
		}
		
		return packageLength;
	}
	
	protected byte[] encodePacket(byte[] data) {
		int iLen = data.length;
		byte tmpStorage[] = null;
		// Payloads up to 65535 bytes get a 3-byte header, and larger ones a 5-byte header. For
		// example, 300 bytes become 0x82 0x01 0x2C followed by the data, 303 bytes in all.
		if( iLen <= 65535 ) {
			tmpStorage = new byte[iLen+3];
			tmpStorage[0] = (byte)0x82;
			tmpStorage[1] = (byte)( ((iLen >>> 8) & 0xff));
			tmpStorage[2] = (byte)( ((iLen >>> 0) & 0xff));

			System.arraycopy(data, 0, tmpStorage, 3, iLen);
		} 
		else {
			tmpStorage = new byte[iLen+5];
			tmpStorage[0] = (byte)0x84;
			tmpStorage[1] = (byte)( ((iLen >>> 24) & 0xff));
			tmpStorage[2] = (byte)( ((iLen >>> 16) & 0xff));
			tmpStorage[3] = (byte)( ((iLen >>> 8) & 0xff));
			tmpStorage[4] = (byte)( ((iLen >>> 0) & 0xff));

			System.arraycopy(data, 0, tmpStorage, 5, iLen);
		}
		return tmpStorage;
	}
        

	protected void closeStreams() {
		try {
			if (socket != null)
				socket.close();
			if (out != null)
				out.close();
			if (in != null)
				in.close();			
			socket = null; in = null; out = null;
		} catch (Exception e) {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e1) {
					try {
						socket.close();
					} catch (Exception e2) {
						
					}
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e3) {}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e3) {}
			}
			TelveLiaLog.debug(getName(), "Can't close socket connection. ERROR: \n" + e.getMessage());
		}
	}
	
	/** request stop socket, will stop in the thread loop. but can't interrupt operation */
	public void requestClose() {
		// This only sets flags. A read already blocked in in.read keeps waiting until data or the
		// response timeout arrives.
		running = false;
		reconnectEnabled = false;
		TelveLiaLog.info(getName(), "Request close socket...");
	}
	
	/** from called thread, directly close sockect */
	public void closeSocket() {
		
		try {
			TelveLiaLog.info(getName(), "Start close socket...");
			running = false;
			reconnectEnabled = false;
			response = null;
			status = 0;
			progress = 0;
			
			// Closing the socket from another thread makes a blocked read on it throw, which ends
			// the request loop.
			if (socket != null)
				socket.close();
			if (out != null)
				out.close();
			if (in != null)
				in.close();
			
			socket = null;
			in = null;
			out = null;
			TelveLiaLog.info(getName(), "Waiting close socket.. ");
		} catch (Exception e) {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e1) {
					try {
						socket.close();
					} catch (Exception e2) {
						
					}
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e1) {}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e1) {}
			}
			TelveLiaLog.error(getName(), "Can't close socket connection. ERROR: \n" + e.getMessage());
		}
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	/**
	 * This is synchronized because the totals are static and shared by every SocketBean thread.
	 */
	public static synchronized void addStats(int bytes, long time) {
		totalBytes += bytes;
		totalTime += time;
	}
}

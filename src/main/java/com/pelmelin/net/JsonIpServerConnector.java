package com.pelmelin.net;

import com.badlogic.gdx.Gdx;
import com.pelmelin.MainGame;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.net.MessageHandler;
import app.ui.JsonParser;
import lombok.SneakyThrows;
import org.json.JSONException;
import org.json.JSONObject;

// network dispatcher and data stream manipulation methods
public class JsonIpServerConnector {
	public static enum CONNECTION_STATUS {
		DISCONNECTED, CONNECTED, SLOW_CONNECTION
	};
	public static enum USER_STATUS {
		NOT_CONFIRMED, CONFIRMED, AUTORIZED
	};

	public USER_STATUS userStatus;
	public CONNECTION_STATUS connectionStatus;
	public boolean onGdxThread;

	public String host = "default.gamehost.example";
	public int port = 10771;
	private Map<String, MessageHandler> queueHandlers = new HashMap<String, MessageHandler>(); // dispatch messages through the inbox queue
	protected Map<String, MessageHandler> gdxHandlers = new HashMap<String, MessageHandler>(); // dispatch messages in UI  thread
	protected Selector selector = null;
	protected SocketChannel channel = null;
	protected SelectionKey selectionKey = null;
	protected Queue<ByteBuffer> writeQueue = new ConcurrentLinkedQueue<ByteBuffer>();
	// message arrived 
	public Queue<JSONObject> inbox = new LinkedBlockingQueue<JSONObject>();
	public int maxBufferSize  = 2000000;  // 2mb
	public int selectTimeout = 200;
	public JsonIpServerConnector() {
		super();
	}

	// binary buffer to charset
	protected Charset charset = Charset.forName("UTF-8");

	private String reservedText = "#g,nid#xjuuxfkrs";

	protected int errorCode = 0;
	
	public void closeSelector() {
		  try {
			if(this.selector != null) this.selector.close();
			this.selector = null;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	} 

	public boolean connect() {
		if(isOpen()) return false;
		else {

			try {
				new Thread(new Runnable() {
					@Override
					public void run() {
						runNetworkLoop();
					}
				}).start();				
				return true;
			} catch(Exception ON) {
				ON.printStackTrace();
				closeSelector();
				return false;
			}

		}
	} 

	// new socket selector objects created here
	protected void runNetworkLoop() {
		// The read buffer starts at 20000 bytes and doubles when a partial line fills it, capped
		// at maxBufferSize; e.g. 20000, 40000, 80000 up to 2000000.
		ByteBuffer buff = ByteBuffer.allocate(20000);
		SocketChannel sc = null;

		synchronized (writeQueue) {
			writeQueue.clear();
		}

		synchronized (inbox) {
			inbox.clear();
		}

		try {
			this.channel = sc = SocketChannel.open();
			sc.configureBlocking(false);

			sc.connect(new InetSocketAddress(host, port));
			this.selector = Selector.open();
			// Registering for OP_CONNECT lets the connect-complete event arrive; interest
			// switches to OP_READ once the connection finishes.
			this.selectionKey = sc.register(this.selector, SelectionKey.OP_CONNECT);
			
			// The loop runs until the selector is closed or nulled elsewhere; select returns 0 on
			// timeout, so the loop also wakes every selectTimeout ms to re-check write interest.
			while( (this.selector.select(this.selectTimeout) >= 0) && (this.selector != null) && this.selector.isOpen()) {
				Iterator<SelectionKey> iter = this.selector.selectedKeys().iterator();

				while (iter.hasNext()) {
					SelectionKey ckey = iter.next();
					iter.remove();
					SocketChannel channel = (SocketChannel) ckey.channel();

					// Tests whether this key's channel is ready to finish its connection
					if (ckey.isConnectable()) {  
						try {
							sc.socket().setKeepAlive(true); 
						}  catch (SocketException e) {} // skip error

						if (channel.isConnectionPending()) {
							channel.finishConnect();
						}

						// clear old send queue -
						synchronized (writeQueue) {
							writeQueue.clear();
						}

						// clear received messages
						synchronized (inbox) {
							inbox.clear();
						}

						// Register an interest in reading on this channel
						ckey.interestOps(SelectionKey.OP_READ);
						// onConnected runs on the network thread only when onGdxThread is set;
						// otherwise it is posted to the UI thread.
						if(this.onGdxThread) this.onConnected();
						else
							Gdx.app.postRunnable(new Runnable() {
								public void run() {
									onConnected();
								}
							});	
					}

					if (ckey.isReadable()) {
						while ( true  ) {			
							// Reads until the channel has no more data; a read of -1 at end of
							// stream ends the network loop and closes the connection.
							int count = channel.read(buff);
							if (count < 0) throw new IOException("Connection closed");
							if (count == 0) {
								break;	
							} else {
								// try to process temp buffer
								processBuffer(buff);
								
								// buffer is full
								if(buff.position() == buff.capacity()) { 
									// resize read buffer
									if(buff.capacity() < this.maxBufferSize) {
										// Rewinding to 0 before put copies only the bytes before
										// the old position, which equals capacity here, so the
										// whole full buffer is carried over.
										buff.position(0);
										ByteBuffer buffN = ByteBuffer.allocate(buff.capacity() * 2 > this.maxBufferSize ? this.maxBufferSize :  buff.capacity() * 2 );
										buffN.put(buff);
										buff = buffN;
									}
									else if(buff.capacity() ==  this.maxBufferSize) {
										// A line longer than maxBufferSize cannot be held, and the
										// exception ends the network loop through the outer catch.
										throw new BufferOverflowException();
									}
								
								} 
							}
						}
					}

					if (ckey.isWritable()) {
						if (!writeQueue.isEmpty()) {
							ByteBuffer bb = null ;
							// Only fully written buffers are removed; a partly written head stays
							// in the queue and resumes from its own position next time.
							while( (bb = writeQueue.peek()) !=null ) {
								// Write a chunk of bytes to the server as a non-blocking operation
								int n = channel.write(bb);

								// If no data can be written, let's try again later
								if (n == 0) {
									break; // while writable
								}

								if (bb.remaining() == 0) {
									synchronized (writeQueue) {
										writeQueue.poll(); // remove the head after sent
									}                                
								}                        
							};                  
						}
						// If the entire message has been sent
						if (writeQueue.isEmpty()) {
							// Clear write option
							ckey.interestOps(SelectionKey.OP_READ);  
						}
					}
				}

				// Re-enable write interest while messages are queued
				if (!writeQueue.isEmpty() && sc.isConnected()) {
					// Writes queued by send from other threads only go out once write interest is
					// set again here, so delivery can lag by up to selectTimeout ms.
					selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);					
				}

			}
		} catch(Exception en) {
			this.errorCode = 5;
			this.userStatus = USER_STATUS.NOT_CONFIRMED;
			this.connectionStatus = CONNECTION_STATUS.DISCONNECTED;
			this.onError(en);
		}
		finally {
			// The finally block always resets status and clears both queues, whether the loop
			// ended by exception or by closing the selector.
			this.userStatus = USER_STATUS.NOT_CONFIRMED;
			this.connectionStatus = CONNECTION_STATUS.DISCONNECTED;
			selectionKey = null;
			// Clean up 
			synchronized (this.writeQueue) {
				writeQueue.clear();	
			}

			synchronized (this.inbox) {
				inbox.clear();
			}

			try {

				if(this.channel != null) this.channel.close();
				if(this.selector != null) this.selector.close();
				this.channel = null;
				this.selector = null;

			} catch (Exception e) { 
				e.printStackTrace();
			}

		}
	}


	// process newline delimited strings
	protected void processBuffer(ByteBuffer buff) {
		// The buffer holds only bytes not yet parsed, starting at index 0, so position is the
		// count of pending bytes.
		String text = new String(buff.array(), 0, buff.position(), this.charset);  // buffer to convert			

		// A buffer holding just one newline is a heartbeat, not an empty command.
		if(text.length() == 1 && text.endsWith("\n")) { // play simple heartbeat
			buff.position(0);
			this.onHeartbeat();
			return;
		}

		String[] parts = text.split("\n");

		if(parts.length ==1 && !text.endsWith("\n")) return; // next buffer will come			

		if(parts.length ==0 && text.endsWith("\n")) {
			buff.position(0);
			this.onHeartbeat();
			return;
		}
		
		int end = buff.position();
		buff.position(0);
		// When the text does not end in a newline, the last part is an unfinished line and is held
		// back; e.g. "a{}\nb{" parses "a{}" and keeps "b{".
		int limit = text.endsWith("\n") ? parts.length : parts.length -1 ;

		for (int i = 0; i < limit; i++) {  					
			if(parts[i].length()  > 0) this.parseLine(parts[i]);
		}

		// keep the incomplete last line for the next read
		if(parts[parts.length -1].length()  > 0 && !text.endsWith("\n")) {
			// The unfinished tail is written back at position 0, so the next read appends after
			// it.
			int start = end;
			while (start > 0 && buff.array()[start - 1] != '\n') start--;
			buff.put(buff.array(), start, end - start);	
		}		
	}

	
	// non-blocking check, callable from any thread
	public boolean isOpen() {
		if(selector != null) return selector.isOpen();
		else return false;
	}

	// dispatch messages to the UI thread handlers or the inbox queue
	protected synchronized void dispatchCommand(final String cmd, final JSONObject params) {
		// Commands with no handler of either kind are reported as UNKNOWN_CMD and dropped.
		if(gdxHandlers.get(cmd) ==null && queueHandlers.get(cmd) ==null) {
			LinkedHashMap<String, String> opParams = new LinkedHashMap<String, String>();
			opParams.put("cmd", cmd);
			opParams.put("parms", params.toString());
			
			((MainGame) Gdx.app.getApplicationListener()).getDialogs().logEvent("UNKNOWN_CMD", opParams);
			return;
		}	
		if(gdxHandlers.get(cmd) != null) Gdx.app.postRunnable(new Runnable() {						
			public void run() {
				// The handler is looked up again when the runnable runs, because it may have been
				// removed after posting.
				if(JsonIpServerConnector.this.gdxHandlers.get(cmd) != null) JsonIpServerConnector.this.gdxHandlers.get(cmd).handle(cmd, params);
			}
		});


		// A command with handlers of both kinds is delivered to both.
		if(getQueueHandlers().get(cmd) != null) {
			JSONObject op = new JSONObject();

			try {
				op.put("cmd", cmd);
				op.put("params", params);
				inbox.offer(op);
			} catch (JSONException e1) { 
				// If the inbox message cannot be built, the queue handler runs directly on the
				// calling thread instead.
				getQueueHandlers().get(cmd).handle(cmd, params);
				e1.printStackTrace();
			}
		}		
	}

	protected void onHeartbeat() {
		
	}

	// parse a command line of the form name{json}
	@SneakyThrows
	protected void parseLine(String ln) {
		JsonParser.JsonObjectParser params = null;

		// search first {

		int pos =  ln.indexOf("{");
		// Text from the first "{" on is parsed as parameters; the part before it is the command
		// name, which may be empty.
		if(pos != -1) {
			// create parameters
			String pms = ln.substring(pos);
			params = new JsonParser.JsonObjectParser(new JsonParser(pms));
			ln = ln.substring(0, pos);
		}

		if(ln == null) {
			return;
		}

		if( params != null)	{
			dispatchCommand(ln, params);
		} else dispatchCommand(ln, new JSONObject());	
	}

	public synchronized void removeQueueHandler(String cmdOp) {
		getQueueHandlers().remove(cmdOp);
	}

	public synchronized void removeGdxHandler(String cmdOp) {
		gdxHandlers.remove(cmdOp);
	}

	// non-blocking send, callable from any thread
	public void send(String cmd, final JSONObject params) {
		// Sends while disconnected or before the loop registers its key are silently dropped.
		if(this.isOpen() && this.selectionKey != null) {

			synchronized (writeQueue) {
				try {
					// Each message is one line: the command name, then the JSON parameters if
					// given, then a newline.
					String text = params == null ? cmd + '\n' : cmd + params.toString() + '\n';
					// add to write queue
					writeQueue.add(ByteBuffer.wrap(text.getBytes(charset))); 

				} catch(Exception ON) {
					ON.printStackTrace();
				}
			}           
		}
	}

	public void sendCommand(String cmd) {
		send(cmd, null);
	}
	// register a handler fed through the inbox queue, or remove it when null
	public synchronized void setQueueHandler(String cmdOp, MessageHandler h) {
		if(h != null) getQueueHandlers().put(cmdOp, h);
		else removeQueueHandler(cmdOp);
	}

	// register a handler run on the UI thread, or remove it when null
	public synchronized void setGdxHandler(String cmdOp, MessageHandler h) {
		if(h != null) gdxHandlers.put(cmdOp, h);
		else removeGdxHandler(cmdOp);
	}

	protected void onError(Exception exception) {
		
	}

	protected void onConnected() {
		
	}

	public Map<String, MessageHandler> getQueueHandlers() {
		return queueHandlers;
	}

	public Map<String, MessageHandler> getGdxHandlers() {
		return gdxHandlers;
	}
}

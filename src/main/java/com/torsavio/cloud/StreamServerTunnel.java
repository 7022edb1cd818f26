/*
 * Receives a client's framed stream over one TCP server and up to two UDP servers, which all feed
 * the same listener. Bytes from each remote host are appended to that host's pending buffer. Whole
 * packets are cut from the front and passed to the video callback, and the incomplete tail is kept
 * for the next read. A host's buffer is dropped when it disconnects. Packets parsed while no video
 * callback is bound are discarded.
 */
package com.torsavio.cloud;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server side of a stream: a client sends its stream to the TCP port, or as UDP datagrams to the UDP or broadcast
 * port. The stream comes in packets of channel (1 byte), format (1 byte, bit 0x80 marks audio), payload length
 * (4 bytes), timestamp (8 bytes, big-endian) and the payload; each packet goes to the bound video callback's OnRawData.
 */
public class StreamServerTunnel extends AbstractObject.ITunnel{
	/**
	 * Start skips any UDP port of 0 or less, so a zero bc_port runs only the TCP server and the
	 * first UDP server.
	 */
	public StreamServerTunnel(int tcp_port, int udp_port, int bc_port){
		this.tcpPort = tcp_port;
		this.udpPorts = new int[]{udp_port, bc_port};
	}
	public StreamServerTunnel(int tcp_port, boolean use_cloud_server, int udp_port){
		// No cloud server exists to relay the stream, so only the local servers run.
		this(tcp_port, udp_port, 0);
	}
	private int tcpPort = 0;
	private int[] udpPorts = null;
	private NetServer.TCPServer tcpServer = null;
	/**
	 * Slot i serves udpPorts[i], with the broadcast server in slot 1; a slot stays null when its
	 * port is skipped, which Stop checks for.
	 */
	private NetServer.UDPServer[] udpServers = new NetServer.UDPServer[2];
	private AbstractObject.IVideoDataCallback videoCallback = null;
	// bytes of each client's packet that is not complete yet
	private Map<NetServer.RemoteHost, ByteArrayOutputStream> pending = new ConcurrentHashMap<NetServer.RemoteHost, ByteArrayOutputStream>();
	/**
	 * One listener serves every server, so TCP and UDP data are reassembled the same way, keyed by
	 * the RemoteHost the server reports.
	 */
	private NetServer.SocketListener listener = new NetServer.SocketListener(){
		@Override
		public void OnSocketData(NetServer.RemoteHost host, byte[] data, int dataSize){
			receive(host, data, dataSize);
		}
		@Override
		public void OnSocketDisconnect(NetServer.RemoteHost host){
			// Removing the buffer here means a half packet from a closed connection is discarded
			// rather than kept in the map.
			pending.remove(host);
		}
	};
	@Override
	public boolean BindAudioCallback(AbstractObject.IAudioDataCallback callback){
		return true;
	}
	@Override
	public boolean BindVideoCallback(AbstractObject.IVideoDataCallback callback){
		this.videoCallback = callback;
		return true;
	}
	/**
	 * Appends the new bytes to the host's buffer, parses as many complete packets as it holds,
	 * then keeps only the unparsed tail; e.g. 10 pending bytes plus 30 new ones holding a packet
	 * with payload length 20 (14 + 20 = 34 bytes) deliver that packet and leave 6 bytes pending.
	 */
	private void receive(NetServer.RemoteHost host, byte[] data, int size){
		try{
			ByteArrayOutputStream bytes = pending.get(host);
			if(bytes == null) pending.put(host, bytes = new ByteArrayOutputStream());
			bytes.write(data, 0, size);
			ByteBuffer packets = ByteBuffer.wrap(bytes.toByteArray());
			// The length field sits at offset 2, after channel and format, and is read with an
			// absolute get, so the position stays at the packet start until the 14-byte header
			// plus the whole payload is present.
			while(packets.remaining() >= 14 && packets.remaining() >= 14 + packets.getInt(packets.position() + 2)){
				int channel = packets.get();
				// Format is masked to 0..255 so the audio bit 0x80 reads as a positive 128, while
				// channel keeps the byte's sign.
				int fmt = packets.get() & 0xFF;
				byte[] frame = new byte[packets.getInt()];
				long ts = packets.getLong();
				packets.get(frame);
				// the raw data callback sends audio (bit 0x80) and video each its own way
				if(videoCallback != null) videoCallback.OnRawData(channel, fmt, frame, frame.length, ts);
			}
			// The buffer is rewritten with only the bytes after the last complete packet; when
			// every byte was used it ends up empty.
			bytes.reset();
			bytes.write(packets.array(), packets.position(), packets.remaining());
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}
	@Override
	public boolean Start(){
		try{
			// The result reflects only whether the TCP server has a socket; any exception from
			// creating or starting a server makes it false.
			this.tcpServer = NetServer.CreateTCPServer(this.tcpPort, 0, this.listener);
			this.tcpServer.start();
			for(int i = 0; i < this.udpPorts.length; i++){
				if(this.udpPorts[i] <= 0) continue;
				this.udpServers[i] = NetServer.CreateUDPServer(this.udpPorts[i], this.listener, false);
				this.udpServers[i].start();
			}
			return this.tcpServer.GetServerSocket() != null;
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return false;
	}
	@Override
	public boolean Stop(){
		try{
			// The fields keep the shut-down servers, and a later Start replaces them with new
			// ones.
			if(this.tcpServer != null) this.tcpServer.ShutDown();
			for(NetServer.UDPServer server : this.udpServers){
				if(server != null) server.ShutDown();
			}
			return true;
		}
		catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return false;
	}
}

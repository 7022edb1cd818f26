package com.torsavio.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * NetServer class, manage TCP server and UDP server
 */
public class NetServer {
    private static final NetServer instance = new NetServer();
    private static final int multicastPort = 15;
    
    private NetServer(){
    }

    /**
     * Create TCP server object
     * 
     * @param port Server listen port
     * @param timeout Client socket timeout
     * @param listener Client event listener
     * @return TCPServer object
     */
    public static TCPServer CreateTCPServer(int port, int timeout, SocketListener listener) {
        return instance.new TCPServer(port, timeout, listener);
    }

    /**
     * Create Thread for TCP Client Socket
     * 
     * @param listener Client Data / Event listener
     * @param dataTimeOut Client socket receiving data timeout, 0:never timeout
     * @return SocketThread object
     */
    public static SocketThread CreateTCPThread(SocketListener listener, int dataTimeOut) {
        return instance.new SocketThread(listener, dataTimeOut);
    }

    /**
     * UDP server object
     * 
     * @param port UDP port to listen
     * @param listener Client listener, can be null to prevent server from working
     * @param holdRemoteHostList If true, keep-alive remote hosts are held in the server's host table
     * 
     * @return Server
     */
    public static UDPServer CreateUDPServer(int port, SocketListener listener, boolean holdRemoteHostList) {
        return instance.new UDPServer(port, listener, holdRemoteHostList);
    }

    /**
     * UDP server class
     * 
     */
    public class UDPServer extends Thread {
        public String _Name = "";
        private int port = 0;
        private MulticastSocket socket = null;
        private ArrayList<String> groups = new ArrayList<String>();
        private ArrayList<ArrayList<RemoteHost>> hostTable = new ArrayList<ArrayList<RemoteHost>>();
        private final int bufferSize = 512 * 8;
        private boolean running = false;
        private SocketListener listener = null;
        private PostCallback postCallback = null;
        private boolean removing = false;

        public UDPServer(int port, SocketListener listener, boolean holdRemoteHostList) {
            super();

            try {
                this.port = port;
                this.listener = listener;
                if (this.listener != null) {
                    Properties p = System.getProperties();
                    p.setProperty("java.net.preferIPv4Stack", "true");
                    System.setProperties(p);
                    socket = new MulticastSocket(this.port);
                    socket.setSoTimeout(10000);
                    socket.setTimeToLive(1);

                    if (holdRemoteHostList) {
                        postCallback = new PostCallback(this);
                        for (int i = 0; i < 256 * 256; i++) {
                            hostTable.add(null);
                        }
                        this.listener.func_PostProcess = postCallback;
                    }
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        private class PostCallback implements SocketListenerCallbackFunction {
            private UDPServer server = null;

            public PostCallback(UDPServer server) {
                this.server = server;
            }

            @Override
            public void OnCalled(RemoteHost host) {
                try {
                    if (this.server == null || host == null || host._UDPSocket == null || host._UDPSocket._Address == null) {
                        return;
                    }

                    ArrayList<RemoteHost> hostList = this.server.getHostList(host._UDPSocket._Address);
                    if (hostList != null) {
                        RemoteHost host_found = this.server.findHostByAddress(hostList, host._UDPSocket._Address);
                        if (host_found == null) {
                            if (host._IsKeepAlive) {
                                hostList.add(host);
                            }
                        } else {
                            host_found._UDPSocket.SetActiveTime(System.currentTimeMillis());
                        }
                    }
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                }
            }
        }

        private RemoteHost findHost(DatagramPacket packet) {
            try {
                InetAddress address = packet.getAddress();
                ArrayList<RemoteHost> hostList = getHostList(address);
                if (hostList != null) {
                    for (RemoteHost host : hostList) {
                        if (host._UDPSocket != null && host._UDPSocket._Address.equals(address) && host._UDPSocket._Port == packet.getPort()) {
                            return host;
                        }
                    }
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            return null;
        }
        
        private RemoteHost findHostByAddress(ArrayList<RemoteHost> hostList, InetAddress address){
            if(hostList == null || address == null) return null;
            
            try{
                for(RemoteHost host : hostList){
                    if(host._UDPSocket != null && host._UDPSocket._Address.equals(address)) return host;
                }
            }
            catch(Exception ex){
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            
            return null;
        }

        private ArrayList<RemoteHost> getHostList(InetAddress address) {
            try {
                if (address != null && hostTable.size() > 0) {
                    String addressString = address.getHostAddress();
                    String[] lans = addressString.split("\\.");
                    int low = Integer.parseInt(lans[0]);
                    int high = Integer.parseInt(lans[1]);
                    int index = (low << 8) + high;
                    ArrayList<RemoteHost> result = hostTable.get(index);
                    if (result == null) {
                        result = new ArrayList<RemoteHost>();
                        hostTable.set(index, result);
                    }
                    return result;
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            return null;
        }

        public int GetKeepAliveCount() {
            try {
                int result = 0;
                for (ArrayList<RemoteHost> hosts : hostTable) {
                    if (hosts != null) {
                        for (RemoteHost remoteHost : hosts) {
                            if (remoteHost != null && remoteHost._IsKeepAlive) {
                                result++;
                            }
                        }
                    }
                }
                return result;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            return 0;
        }

        public DatagramSocket GetServerSocket() {
            try {
                return socket;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            return null;
        }

        public SocketListener GetSocketListener() {
            try {
                return listener;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            Tools.Log_2.Print(0, "UDPServer has no listener");
            return null;
        }

        public boolean IsRunning() {
            try {
                Tools.Log_2.Print(0, "UDPServer is running : " + running);
                return running;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            return false;
        }

        /**
         * Join this UDP multi-cast group
         * 
         * @param group Group Ip address
         */
        public void Join(String group) {
            try {
                if (socket != null) {
                    groups.add(group);
                    socket.joinGroup(InetAddress.getByName(group));
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        public void Remove(RemoteHost host) {
            try {
                if (host == null || host._UDPSocket == null) {
                    return;
                }

                while (removing) {
                    sleep(100);
                }
                removing = true;
                ArrayList<RemoteHost> hostList = this.getHostList(host._UDPSocket._Address);
                if (hostList != null) {
                    for (RemoteHost listedHost : hostList) {
                        if (listedHost._UDPSocket == null || !listedHost._UDPSocket._Address.equals(host._UDPSocket._Address)) {
                            continue;
                        }

                        hostList.remove(listedHost);
                        break;
                    }
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            removing = false;
        }

        public void Remove(SocketThread thread) {
            try {
                if (thread != null && thread._Host != null) {
                    // removed before Close, which clears the UDP socket the table is searched by
                    if (thread._Host._IsKeepAlive) {
                        Remove(thread._Host);
                    }
                    thread._Host.Close();
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        public boolean SendData(byte[] data, InetAddress address, int port) {
            try {
                if (socket != null) {
                    DatagramPacket packet = new DatagramPacket(data, data.length, address, port);

                    socket.send(packet);
                    return true;
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            return false;
        }

        public void SendMulticastData(byte[] data) {
            try {
                if (data.length <= 0 || data.length > bufferSize || groups.size() <= 0) {
                    return;
                }

                for (String group : groups) {
                    DatagramPacket dp = new DatagramPacket(data, data.length, InetAddress.getByName(group), port);
                    socket.send(dp);
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        public void ShutDown() {
            try {
                if (socket != null && !socket.isClosed()) {
                    for (String group : groups) {
                        socket.leaveGroup(InetAddress.getByName(group));
                    }
                    socket.close();

                    while (running) {
                        Thread.sleep(1);
                    }

                    Tools.Log_2.Print(2, "UDPServer is shuting down");
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        class ACKProcessor extends Thread {
            private UDPServer server = null;
            private boolean alive = false;

            public ACKProcessor(UDPServer server) {
                this.server = server;
            }

            public void Release() {
                try {
                    this.alive = false;
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                }
            }

            @Override
            public void run() {
                try {
                    long lastReportTime = System.currentTimeMillis();

                    this.alive = true;
                    while (this.alive) {
                        sleep(1);
                        long ct = System.currentTimeMillis();
                        if (ct - lastReportTime >= 15000) {
                            lastReportTime = ct;
                            for (ArrayList<RemoteHost> hosts : this.server.hostTable) {
                                if (hosts != null) {
                                    sleep(1);
                                    for (RemoteHost host : hosts) {
                                        host.SendData("\u0000");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                }
            }
        }

        @Override
        public void run() {
            try {
                if (socket == null) {
                    return;
                }
                Tools.Log_2.Print(1, "UDPServer actived at port : " + port);

                running = true;
                byte[] data = new byte[bufferSize];
                DatagramPacket p = new DatagramPacket(data, data.length);
                while (running && !socket.isClosed()) {
                    if (socket.getReceiveBufferSize() <= 0) {
                        continue;
                    }

                    try {
                        socket.receive(p);
                        byte[] result = Arrays.copyOf(p.getData(), p.getLength());
                        if (listener == null) {
                            continue;
                        }
                        // a client's data goes to the listener on a thread of its own, as a TCP client's does
                        if (result.length != 1) {
                            SocketThread thread = new SocketThread(listener, 0);
                            thread._Host._UDPServer = this;
                            thread._Host._UDPSocket = new UDPSocket(p.getAddress(), p.getPort(), result);
                            thread.start();
                            continue;
                        }

                        RemoteHost host = findHost(p);
                        if (host != null && host._UDPSocket != null) {
                            host._UDPSocket.SetActiveTime(System.currentTimeMillis());
                            host.SendData("\u0000");
                        }
                    } catch (Exception ex) {
                    }
                }

                Tools.Log_2.Print(1, "UDPServer de-actived at port : " + port);
            } catch (Exception ex) {
                if (!ex.getMessage().contains("closed")) {
                    Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                }
            } finally {
                running = false;
                Tools.Log_2.Print(1, "UDPServer stop listening");
            }
        }
    }

    /**
     * TCP Server
     * 
     */
    public class TCPServer extends Thread {
        public String _Name = "";
        private TCPServer self = null;
        private ServerSocket serverSocket = null;
        private int port = 0;
        private int timeout = 1000 * 15;
        private boolean running = false;
        // clients are added, removed and iterated by the accept thread, their own threads and callers
        private List<SocketThread> threads = new CopyOnWriteArrayList<SocketThread>();
        private SocketListener listener = null;
        private PostCallback postCallback = new PostCallback(this);

        public TCPServer(int port, int timeout, SocketListener listener) {
            try {
                this.self = this;

                this.port = port;
                this.timeout = timeout;
                this.listener = listener;

                if (this.listener != null) {
                    this.listener.func_PostProcess = this.postCallback;
                    serverSocket = new ServerSocket(this.port);
                }
            }catch(IOException ex){
                this.serverSocket = null;
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        public SocketThread Get(int index) {
            try {
                if (index >= 0 && index < threads.size()) {
                    return threads.get(index);
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            return null;
        }
        
        /**
         * Get connection count
         * @return Connection count
         */
        public int GetConnectionCount(){
            try {
                return threads.size();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            return 0;
        }

        public int GetKeepAliveCount() {
            try {
                int result = 0;
                for (SocketThread thread : threads) {
                    if (thread == null || !thread._Host._IsKeepAlive) {
                        continue;
                    }

                    result++;
                }

                return result;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            return 0;
        }

        public ServerSocket GetServerSocket() {
            try {
                return serverSocket;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            return null;
        }

        public SocketListener GetSocketListener() {
            try {
                return listener;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            Tools.Log_2.Print(0, "TcpServer has no listener");
            return null;
        }

        public boolean IsRunning() {
            try {
                return running;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            Tools.Log_2.Print(0, "TcpServer is running : " + running);
            return false;
        }

        private class PostCallback implements SocketListenerCallbackFunction {
            private TCPServer server = null;

            public PostCallback(TCPServer server) {
                this.server = server;
            }

            @Override
            public void OnCalled(RemoteHost host) {
                if (host == null) {
                    return;
                }

                try {
                    if(!host._IsKeepAlive){
                        host.Close();
                    }
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                }
            }
        }

        /**
         * Disconnect client from server by client ip or part of ip
         * 
         * @param ipOrPartOfIP Ip address or the first part of address
         */
        public void Kick(String ipOrPartOfIP) {
            try {
                if (ipOrPartOfIP.length() <= 0) {
                    return;
                }

                ArrayList<SocketThread> toBeRemoved = new ArrayList<SocketThread>();
                for (NetServer.SocketThread t : this.threads) {
                    if (t != null && t._Host._TCPSocket != null && t._Host._TCPSocket.getInetAddress().toString().contains(ipOrPartOfIP)) {
                        toBeRemoved.add(t);
                    }
                }

                for (NetServer.SocketThread t : toBeRemoved) {
                    t.ShutDown(true);
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
        
        public void Remove(SocketThread thread){
            if(thread == null) return;
            try {
                if(thread._Host._TCPSocket != null){
                    thread._Host._TCPSocket.close();
                    Tools.Log_2.Print(0, "TcpServer remove connection from : " + thread._Host._TCPSocket.getInetAddress());
                }

                threads.remove(thread);
                Tools.Log_2.Print(2, "TcpServer remove connection, connecting count : " + GetKeepAliveCount());
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            
        }
        
        public void RemoveAll(){
            try {
                if(this.threads != null){
                    for(SocketThread thread : this.threads){
                        if(thread == null) continue;
                        thread.ShutDown(false);
                    }
                    this.threads.clear();
                }
                
                Tools.Log_2.Print(2, "Remove All Clinet");
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        public void ShutDown() {
            try {
                if (serverSocket != null && !serverSocket.isClosed()) {
                    serverSocket.close();

                    while (running) {
                        Thread.sleep(1);
                    }

                    Tools.Log_2.Print(2, "TcpServer is shuting down");
                }
                
                this.RemoveAll();

                Tools.Log_2.Print(2, "TcpServer ShutDown");
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        @Override
        public void run() {
            try {
                if (serverSocket == null) {
                    return;
                }

                Tools.Log_2.Print(1, "TcpServer actived at port : " + port);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            running = true;

                            while (running && !serverSocket.isClosed()) {
                                Thread.sleep(1);
                                Socket socket = serverSocket.accept();

                                if (socket == null) {
                                    continue;
                                }
                                socket.setKeepAlive(true);
                                socket.setTcpNoDelay(true);
                                socket.setSoTimeout(timeout <= 0 ? 30000 : timeout);
                                // track IP addresses that connect to server
                                Tools.Log_2.Print(0, "TcpServer get connection from : " + socket.getInetAddress().getHostAddress());

                                SocketThread thread = new SocketThread(listener, timeout);
                                thread._Host._ID = 0;
                                thread._Host._TCPServer = self;
                                thread._Host._TCPSocket = socket;

                                // listed before it runs, so a client that ends at once is removed again
                                threads.add(thread);

                                thread.start();
                            }

                            Tools.Log_2.Print(1, "TcpServer de-actived at port : " + port);
                        } catch (Exception ex) {
                            if (!ex.getMessage().contains("closed")) {
                                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                            }
                        } finally {
                            running = false;
                            Tools.Log_2.Print(1, "TcpServer stop listening");
                        }
                    }
                }).start();
            } catch (Exception ex) {}
        }
    }
    
    
    /**
     * TCP client, async process
     */
    public class SocketThread extends Thread {
        public RemoteHost _Host = null;
        public SocketListener _Listener = null;
        public int _DataTimeOut = 0;
        
        public SocketThread(SocketListener listener, int dataTimeOut){
            try {
                _Listener = listener;
                _DataTimeOut = dataTimeOut;
                _Host = new RemoteHost();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
        
        public void ShutDown(boolean removeFromServer){
            try {
                if(_Listener != null){
                    _Listener.OnSocketDisconnect(_Host);
                    _Listener = null;
                }
                
                if(_Host != null){
                    if(!_Host.IsClosed()) _Host.Close();
                    
                    if(_Host._UDPServer != null && removeFromServer) _Host._UDPServer.Remove(this);
                    if(_Host._TCPServer != null && removeFromServer) _Host._TCPServer.Remove(this);
                }
                
            } catch (Exception ex) {
                if(!ex.getMessage().contains("Socket closed")){
                    Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                }
            }
        }
        
        /**
         * Call this method right after client socket set to a remote host
         * 
         * @param timeout Not used; waits up to about one second
         * @return true if connected, otherwise false
         */
        public boolean WaitForConnected(int timeout){
            try {
                if(_Host._TCPSocket != null){
                    for(int i = 0; i < 10; i ++){
                        if(_Host._TCPSocket.isConnected()) break;
                        Thread.sleep(100);
                    }
                }
                
                return _Host._TCPSocket.isConnected();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            
            return false;
        }

        @Override
        public void run() {
            try {
                if (_Host == null || _Listener == null) {
                    return;
                }

                sleep(1);
                _Host._IsKeepAlive = false;
                _Listener.OnSocketConnected(_Host);
                //If remote host is UDP client
                if (_Host._UDPServer != null && _Host._UDPSocket != null) {
                    _Listener.OnSocketData(_Host, _Host._UDPSocket._Data, _Host._UDPSocket._Data.length);
                }
                //if remote host is a TCP client
                else if (_Host._TCPSocket != null && _Host._TCPSocket.isConnected()) {
                    long lastReportTime = System.currentTimeMillis();

                    int bufferSize = 1024 * 16;
                    byte[] buffer = new byte[bufferSize];
                    InputStream is = _Host._TCPSocket.getInputStream();

                    Tools.Log_2.Print(1, "TCP client connected : " + _Host._TCPSocket.getInetAddress());
                    Tools.Log_2.Print(1, "TCP client data time out : " + _DataTimeOut);
                    
                    try {
                        _Host._TCPSocket.setTcpNoDelay(true);
                        _Host._TCPSocket.setReceiveBufferSize(bufferSize);
                        _Host._TCPSocket.setTrafficClass(0x10);
                    } catch (Exception ex) {
                    }

                    while (_Host._TCPSocket.isConnected() && !_Host._TCPSocket.isClosed()) {
                        try {
                            long ct = System.currentTimeMillis();
                            int len = 0;

                            int available_count = is.available();
                            // with no data time out, the read waits for data or the end of the stream (-1)
                            if (available_count > 0 || _DataTimeOut <= 0) {
                                if (available_count <= 0 || available_count >= buffer.length) {
                                    available_count = buffer.length;
                                }

                                len = is.read(buffer, 0, available_count);
                            }

                            if (len > 0) {
                                _Listener.OnSocketData(_Host, buffer, len);
                                lastReportTime = ct;
                            }

                            if(len == 0) sleep(1);
                            if(len < 0) break;
                            if(len >= 0 && _DataTimeOut > 0){
                                if (ct - lastReportTime >= _DataTimeOut) {
                                    break;
                                }
                            }
                        } catch (Exception ex) {                            
                            if(ex.getMessage().toLowerCase().contains("connection reset")){
                                _Host._TCPSocket.close();
                            }
                        }
                    }

                    Tools.Log_2.Print(1, "TCP client close : " + _Host._TCPSocket.getInetAddress());
                    _Host._IsKeepAlive = false;
                }
            } catch (Exception ex) {
            } finally {
                this.ShutDown(true);
            }
        }
    };

    /**
     * Interface for socket listener callback function
     *  
     */
    public interface SocketListenerCallbackFunction {
        public void OnCalled(RemoteHost host);
    }

    /**
     * Abstract class for socket listener
     * 
     */
    public static abstract class SocketListener {
        public SocketListenerCallbackFunction func_PreProcess = null;
        public SocketListenerCallbackFunction func_PostProcess = null;

        public void OnSocketConnected(RemoteHost host) {
        }

        public abstract void OnSocketData(RemoteHost host, byte[] data, int dataSize);

        public void OnSocketDisconnect(RemoteHost host) {
        }
    }

    public static class UDPSocket {
        public InetAddress _Address = null;
        public byte[] _Data = null;
        public int _Port = -1;
        private long activeTime = System.currentTimeMillis();

        UDPSocket(InetAddress address, int port, byte[] data) {
            this._Address = address;
            this._Data = data;
            this._Port = port;

            Tools.Log_2.Print(1, "UDP Socket created : " + port);
        }

        public boolean IsActive(int liveTime) {
            try {
                if (System.currentTimeMillis() - this.activeTime > liveTime * 1000) {
                    return false;
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            return true;
        }

        public void SetActiveTime(long time) {
            try {
                this.activeTime = time;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
    }

    /**
     * This class provide necessary information for a remote host that connect to this server
     * 
     */
    public static class RemoteHost {
        /**
         * If this attribute is false, the TCP server's post-process callback closes the host
         */
        public boolean _IsKeepAlive = false;
        public boolean _IsWebClient = false;
        public int _ID = -1;
        public int _ContentLength = -1;
        public JSONObject _Auth = null;
        public String _EncodeMethod = "";
        public String _Text = "";
        public UDPServer _UDPServer = null;
        public UDPSocket _UDPSocket = null;
        public TCPServer _TCPServer = null;
        public Socket _TCPSocket = null;

        public void ClearData() {
            try {
                _ContentLength = -1;
                _Text = "";
                if (_UDPSocket != null) {
                    _UDPSocket._Data = null;
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        /**
         * Close client socket information
         */
        public void Close() {
            try {
                Reset();
                if (_TCPSocket != null && _TCPSocket.isConnected()) {
                    _TCPSocket.close();
                    _TCPSocket = null;
                }
                if (_UDPServer != null && _UDPSocket != null) {
                    _UDPServer = null;
                    _UDPSocket = null;
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        public InetAddress GetLocalAddress() {
            try {
                if (_UDPServer != null) {
                    return _UDPServer.socket.getLocalAddress();
                } else if (_TCPSocket != null && _TCPSocket.isConnected()) {
                    return _TCPSocket.getLocalAddress();
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            return null;
        }

        /**
         * Check if the socket is closed or not
         * 
         * @return true if close, false for open
         */
        public boolean IsClosed() {
            try {
                if ((_TCPSocket == null) && (_UDPSocket == null)) {
                    return true;
                }

                if (_TCPSocket != null && _TCPSocket.isClosed()) {
                    return true;
                }

                if (_UDPSocket != null && !_UDPSocket.IsActive(15000)) {
                    return true;   //expiry time for a UDP socket
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            return false;
        }

        public void Release() {
            try {
                if (_UDPServer != null && _UDPSocket != null) {
                    _UDPServer.Remove(this);
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        public void Reset() {
            try {
                _Auth = null;
                _EncodeMethod = "";
                ClearData();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        /**
         * Send to client socket, retrying once on failure
         * 
         * @param text Data that going to send to remote host
         * @return true if success, false for failed
         */
        public boolean SendData(String text) {
            try {
                if (SendData(text.getBytes("UTF-8"))
                        || SendData(text.getBytes("UTF-8"))) {
                    return true;
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }

            return false;
        }

        /**
         * Send data to client socket from 0 position
         * 
         * @param data Data that going to send to remote host
         * @return true if success, false for failed
         */
        public boolean SendData(byte[] data) {
            try {
                if (data != null) {
                    return this.SendData(data, 0, data.length);
                }
            } catch (Exception ex) {
            }
            return false;
        }

        /**
         * Send data to client socket, from 0 to a specific position
         * 
         * @param data Data that going to send
         * @param dataPositionTo data position that going to stop sending data
         * @return true if success, false for failed
         */
        public boolean SendData(byte[] data, int dataPositionTo) {
            try {
                return this.SendData(data, 0, dataPositionTo);
            } catch (Exception ex) {
            }
            return false;
        }

        /**
         * Send data to client socket within a data range
         * 
         * @param data Data that going to send
         * @param dataPositionFrom data position from that going to start sending data
         * @param dataPositionTo number of bytes to send
         * @return true if success, false for failed
         */
        public boolean SendData(byte[] data, int dataPositionFrom, int dataPositionTo) {
            try {
                if (_UDPServer != null && _UDPSocket != null) {
                    return _UDPServer.SendData(Arrays.copyOfRange(data, dataPositionFrom, dataPositionFrom + dataPositionTo), _UDPSocket._Address, _UDPSocket._Port);
                }

                if (_TCPSocket != null && _TCPSocket.isConnected()) {
                    OutputStream os = _TCPSocket.getOutputStream();

                    os.write(data, dataPositionFrom, dataPositionTo);
                    os.flush();

                    return true;
                }
            } catch (Exception ex) {
            }

            return false;
        }
    }

    public abstract static class ICommandProcessor {
        protected ArrayList<Object> _BindObjects = new ArrayList<Object>();

        protected void Bind(Object object) {
            _BindObjects.add(object);
        }

        public abstract String ProcessCommand(JSONObject json_params, String uniqueID);
    }

}

/*
 * Supplies SSL sockets built by the platform's default HTTPS factory, reconfigured so TLSv1.2 and
 * TLSv1.3 are enabled when the socket supports them. The constructor first asks ProviderInstaller
 * to update the security provider and then keeps the default factory as delegate. Every
 * createSocket overload gets a socket from delegate and passes it through wrap. wrap hands each
 * SSLSocket to TlsEnforcingSocket, whose constructor rewrites the socket's cipher suites and
 * protocols once, before the caller can handshake. From then on, calls go through the forwarding
 * methods of DelegatingSslSocket.
 */
package app.crashreport;

import com.peldevan.MyApplication;

import com.google.android.gms.security.ProviderInstaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that forwards every call to the platform's default HTTPS factory. Each
 * SSLSocket it returns is wrapped so that TLSv1.2 and TLSv1.3 (where supported) join the protocols
 * the provider enables, and the factory's default cipher suites are enabled. Sockets that are not
 * SSLSocket instances are returned unchanged.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Set once in the constructor, after the provider install attempt. All socket creation and
     * cipher lists of this factory come from it.
     */
    public final SSLSocketFactory delegate;

    /**
     * Each override below passes its call straight to socket. Only overridden methods reach the
     * wrapped socket, so giving callers access to another SSLSocket method means adding another
     * forwarding override here.
     */
    public class DelegatingSslSocket extends SSLSocket {
        public final SSLSocket socket;

        /**
         * Stores the socket without changing it; reconfiguration is left to TlsEnforcingSocket.
         */
        public DelegatingSslSocket(SSLSocket sSLSocket) {
            this.socket = sSLSocket;
        }

        @Override
        public void addHandshakeCompletedListener(HandshakeCompletedListener handshakeCompletedListener) {
            this.socket.addHandshakeCompletedListener(handshakeCompletedListener);
        }

        @Override
        public void bind(SocketAddress socketAddress) throws IOException {
            this.socket.bind(socketAddress);
        }

        /**
         * Closing the wrapper closes the wrapped socket, which owns the connection and its
         * streams.
         */
        @Override
        public synchronized void close() throws IOException {
            this.socket.close();
        }

        @Override
        public void connect(SocketAddress socketAddress) throws IOException {
            this.socket.connect(socketAddress);
        }

        /**
         * timeout is in milliseconds, and 0 means wait without limit.
         */
        @Override
        public void connect(SocketAddress socketAddress, int timeout) throws IOException {
            this.socket.connect(socketAddress, timeout);
        }

        @Override
        public boolean equals(Object object) {
            return this.socket.equals(object);
        }

        @Override
        public SocketChannel getChannel() {
            return this.socket.getChannel();
        }

        @Override
        public boolean getEnableSessionCreation() {
            return this.socket.getEnableSessionCreation();
        }

        @Override
        public String[] getEnabledCipherSuites() {
            // Returns the suites TlsEnforcingSocket set from the factory defaults, unless a caller
            // has replaced them since.
            return this.socket.getEnabledCipherSuites();
        }

        @Override
        public String[] getEnabledProtocols() {
            // After TlsEnforcingSocket construction this includes TLSv1.2 and TLSv1.3 where
            // supported, unless setEnabledProtocols has replaced the list since.
            return this.socket.getEnabledProtocols();
        }

        @Override
        public InetAddress getInetAddress() {
            return this.socket.getInetAddress();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Reading or writing these streams starts the handshake on first use if startHandshake
            // was not called, using the protocols enabled at that moment.
            return this.socket.getInputStream();
        }

        @Override
        public boolean getKeepAlive() throws SocketException {
            return this.socket.getKeepAlive();
        }

        @Override
        public InetAddress getLocalAddress() {
            return this.socket.getLocalAddress();
        }

        @Override
        public int getLocalPort() {
            return this.socket.getLocalPort();
        }

        @Override
        public SocketAddress getLocalSocketAddress() {
            return this.socket.getLocalSocketAddress();
        }

        @Override
        public boolean getNeedClientAuth() {
            return this.socket.getNeedClientAuth();
        }

        @Override
        public boolean getOOBInline() throws SocketException {
            return this.socket.getOOBInline();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return this.socket.getOutputStream();
        }

        @Override
        public int getPort() {
            return this.socket.getPort();
        }

        @Override
        public synchronized int getReceiveBufferSize() throws SocketException {
            return this.socket.getReceiveBufferSize();
        }

        @Override
        public SocketAddress getRemoteSocketAddress() {
            return this.socket.getRemoteSocketAddress();
        }

        @Override
        public boolean getReuseAddress() throws SocketException {
            return this.socket.getReuseAddress();
        }

        @Override
        public synchronized int getSendBufferSize() throws SocketException {
            return this.socket.getSendBufferSize();
        }

        @Override
        public SSLSession getSession() {
            // On an SSLSocket this starts the handshake, and waits for it, if none has completed
            // yet.
            return this.socket.getSession();
        }

        @Override
        public int getSoLinger() throws SocketException {
            return this.socket.getSoLinger();
        }

        @Override
        public synchronized int getSoTimeout() throws SocketException {
            return this.socket.getSoTimeout();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return this.socket.getSupportedCipherSuites();
        }

        @Override
        public String[] getSupportedProtocols() {
            // Gives the same list TlsEnforcingSocket filters, so a protocol missing here is never
            // enabled by it.
            return this.socket.getSupportedProtocols();
        }

        @Override
        public boolean getTcpNoDelay() throws SocketException {
            return this.socket.getTcpNoDelay();
        }

        @Override
        public int getTrafficClass() throws SocketException {
            return this.socket.getTrafficClass();
        }

        @Override
        public boolean getUseClientMode() {
            return this.socket.getUseClientMode();
        }

        @Override
        public boolean getWantClientAuth() {
            return this.socket.getWantClientAuth();
        }

        @Override
        public boolean isBound() {
            return this.socket.isBound();
        }

        @Override
        public boolean isClosed() {
            return this.socket.isClosed();
        }

        @Override
        public boolean isConnected() {
            return this.socket.isConnected();
        }

        @Override
        public boolean isInputShutdown() {
            return this.socket.isInputShutdown();
        }

        @Override
        public boolean isOutputShutdown() {
            return this.socket.isOutputShutdown();
        }

        @Override
        public void removeHandshakeCompletedListener(HandshakeCompletedListener handshakeCompletedListener) {
            this.socket.removeHandshakeCompletedListener(handshakeCompletedListener);
        }

        @Override
        public void sendUrgentData(int data) throws IOException {
            this.socket.sendUrgentData(data);
        }

        @Override
        public void setEnableSessionCreation(boolean flag) {
            this.socket.setEnableSessionCreation(flag);
        }

        @Override
        public void setEnabledCipherSuites(String[] stringArray) {
            // Replaces the whole enabled list, so a later caller can undo the suites chosen in
            // TlsEnforcingSocket.
            this.socket.setEnabledCipherSuites(stringArray);
        }

        @Override
        public void setEnabledProtocols(String[] stringArray) {
            // Replaces the whole enabled list, so a caller that narrows it can remove TLSv1.2 or
            // TLSv1.3 again.
            this.socket.setEnabledProtocols(stringArray);
        }

        @Override
        public void setKeepAlive(boolean on) throws SocketException {
            this.socket.setKeepAlive(on);
        }

        @Override
        public void setNeedClientAuth(boolean need) {
            this.socket.setNeedClientAuth(need);
        }

        @Override
        public void setOOBInline(boolean on) throws SocketException {
            this.socket.setOOBInline(on);
        }

        @Override
        public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
            this.socket.setPerformancePreferences(connectionTime, latency, bandwidth);
        }

        @Override
        public synchronized void setReceiveBufferSize(int size) throws SocketException {
            this.socket.setReceiveBufferSize(size);
        }

        @Override
        public void setReuseAddress(boolean on) throws SocketException {
            this.socket.setReuseAddress(on);
        }

        @Override
        public synchronized void setSendBufferSize(int size) throws SocketException {
            this.socket.setSendBufferSize(size);
        }

        @Override
        public void setSoLinger(boolean on, int linger) throws SocketException {
            this.socket.setSoLinger(on, linger);
        }

        @Override
        public synchronized void setSoTimeout(int timeout) throws SocketException {
            // Read timeout in milliseconds on the wrapped socket; 0 waits indefinitely.
            this.socket.setSoTimeout(timeout);
        }

        @Override
        public void setTcpNoDelay(boolean on) throws SocketException {
            this.socket.setTcpNoDelay(on);
        }

        @Override
        public void setTrafficClass(int tc) throws SocketException {
            this.socket.setTrafficClass(tc);
        }

        @Override
        public void setUseClientMode(boolean mode) {
            // Must be set before the handshake begins; the wrapped socket rejects a change
            // afterwards.
            this.socket.setUseClientMode(mode);
        }

        @Override
        public void setWantClientAuth(boolean want) {
            this.socket.setWantClientAuth(want);
        }

        @Override
        public void shutdownInput() throws IOException {
            this.socket.shutdownInput();
        }

        @Override
        public void shutdownOutput() throws IOException {
            this.socket.shutdownOutput();
        }

        @Override
        public void startHandshake() throws IOException {
            // Handshakes with the protocols and suites enabled now, so any setEnabled calls must
            // come first.
            this.socket.startHandshake();
        }

        @Override
        public String toString() {
            // Log and debug output describe the wrapped socket, not the wrapper.
            return this.socket.toString();
        }
    }

    /**
     * Changes the wrapped socket only in its constructor; after that it behaves exactly like
     * DelegatingSslSocket.
     */
    public class TlsEnforcingSocket extends DelegatingSslSocket {
        public TlsEnforcingSocket(SSLSocketFactory sSLSocketFactory, SSLSocket sSLSocket) {
            super(sSLSocket);
            // Replaces the socket's enabled suites with the given factory's defaults. wrap passes
            // delegate, whose defaults are the ones getDefaultCipherSuites of this factory
            // returns.
            sSLSocket.setEnabledCipherSuites(sSLSocketFactory.getDefaultCipherSuites());
            // Adds TLSv1.2 and TLSv1.3 where the socket supports them; any other protocol the
            // provider leaves disabled stays disabled.
            List<String> enabled = Arrays.asList(sSLSocket.getEnabledProtocols());
            // The result keeps the order of getSupportedProtocols and holds only supported
            // protocols. For example, supported [TLSv1, TLSv1.1, TLSv1.2] with only TLSv1 enabled
            // becomes [TLSv1, TLSv1.2].
            List<String> protocols = new ArrayList<>();
            for (String protocol : sSLSocket.getSupportedProtocols()) {
                if (enabled.contains(protocol) || protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) protocols.add(protocol);
            }
            sSLSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }
    }

    /**
     * installIfNeeded runs synchronously on the constructing thread. Any Exception it throws is
     * ignored, so construction still succeeds with the existing provider.
     */
    public TlsSocketFactory() {
        try {
            ProviderInstaller.installIfNeeded(MyApplication.getContext());
        } catch (Exception exception) {
            // Catch failures silently
        }
        this.delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    /**
     * A null socket fails instanceof and comes back as null. Each SSLSocket gets its own new
     * wrapper, so its configuration is rewritten once per created socket.
     */
    public final Socket wrap(Socket socket) {
        return socket instanceof SSLSocket ? new TlsEnforcingSocket(this.delegate, (SSLSocket)socket) : socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing connection; autoClose decides whether closing the TLS socket
        // also closes the underlying one.
        return this.wrap(this.delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Forwarded, so this factory reports the same defaults TlsEnforcingSocket applies to each
        // socket.
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // The delegate connects the socket here, but the TLS handshake has not run yet, which is
        // why wrap can still change its protocols.
        return this.wrap(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        // Also binds the local side to localHost and localPort before the socket is wrapped.
        return this.wrap(this.delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        // Same as the host-name form but takes an already resolved address.
        return this.wrap(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        // Address form of the bound overload; the connected socket is wrapped before any
        // handshake.
        return this.wrap(this.delegate.createSocket(address, port, localAddress, localPort));
    }
}

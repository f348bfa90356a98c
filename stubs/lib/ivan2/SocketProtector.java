// Stand-in for the callback type of the native VPN engine library ivan2 through which the engine
// asks the app to keep one of its sockets (by file descriptor) out of the tunnel.
package ivan2;

public interface SocketProtector {
    void protectSocks(long fd);
}

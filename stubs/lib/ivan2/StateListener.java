// Stand-in for the callback type of the native VPN engine library ivan2 through which the engine
// reports its connection state (2 connected, 4 disconnected) with a code and a message.
package ivan2;

public interface StateListener {
    void updateConnect(long state, long code, String msg);
}

// Stand-in for the result callback of the native ping library: one call per pinged ip with a
// quality from 0 (unreachable) to 100.
package ping;

public interface Result {
    void onResult(String ip, long ping);
}

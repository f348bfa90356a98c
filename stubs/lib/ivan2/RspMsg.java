// Stand-in for the reply type of the native VPN engine library ivan2: code (0 = success),
// message and a JSON data text.
package ivan2;

public class RspMsg {
    private final long code;
    private final String msg;
    private final String data;

    public RspMsg(long code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public long getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RspMsg{code=" + code + ", msg=" + msg + ", data=" + data + "}";
    }
}

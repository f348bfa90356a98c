// Stand-in for the config type of the native VPN engine library ivan2 (a gomobile binding):
// holds the connection settings that Ivan2.setConfig hands to the engine.
package ivan2;

public class Config {
    private String serverAddr;
    private String username;
    private String password;
    private String deviceSystem;
    private String deviceSn;
    private String oem;
    private boolean debug;

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setDeviceSystem(String deviceSystem) {
        this.deviceSystem = deviceSystem;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public void setOem(String oem) {
        this.oem = oem;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean getDebug() {
        return debug;
    }
}

/*
 * Lifecycle of a tunnel backend: attach supplies config, service and callback before start2, stop
 * or restart.
 */
package proxy.vpn;

import com.proxy.ivan.IvanService;

public interface ProxyBackend {

	public void attach(ProxyConfig config, IvanService service, StateCallback callback);
	
	public void start2();
	
	public void stop();
	
	public void restart();
	
}

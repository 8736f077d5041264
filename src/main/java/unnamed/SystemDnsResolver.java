/*
 * DnsResolver that passes lookups to InetAddress.getAllByName, which throws UnknownHostException
 * when a name cannot be resolved. INSTANCE is a shared resolver.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SystemDnsResolver implements DnsResolver {
	public static final SystemDnsResolver INSTANCE = new SystemDnsResolver();

	@Override
	public InetAddress[] resolve(String hostname) throws UnknownHostException {
		return InetAddress.getAllByName(hostname);
	}
}

// Stand-in for the host's IPv4 address value: the dotted text, e.g. "192.168.1.10".
package no.dravivio.im.common;

public class IPAddress {

	private final String address;

	public IPAddress(String address) {
		this.address = address;
	}

	public String toString() {
		return address;
	}
}

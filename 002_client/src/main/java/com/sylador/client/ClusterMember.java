package com.sylador.client;

import java.net.UnknownHostException;

public final class ClusterMember {
	
	//cluster member's address
	private String address;
	//cluster member's address as a byte array 
	private byte[] addressBytes;
	//cluster member's port
	private int port;
	
	private String rawAddress;
	
	private int weight = 100;
	
	/**
	 * Accepts "[weight ]host[:port]". The weight must be 0 to 100 and defaults to 100. A
	 * non-numeric weight throws NumberFormatException.
	 */
	public ClusterMember(String address, boolean encryption) throws UnknownHostException {
		this.rawAddress = address;
		int x = address.indexOf(' ');
		if (x != -1) {
			this.weight = Integer.valueOf(address.substring(0, x));
			if (weight < 0 || weight > 100) {
				throw new UnknownHostException("the weigth of a cluster member must be between 0 and 100, weigth: " + weight);
			}
			address = address.substring(x + 1);
		}
		int posSquareBracket = address.indexOf(']');
		int posColon = address.lastIndexOf(':');
        String host;
        int port;
        // The last colon counts as the port separator only if it follows any ']' and is not the
        // final character. "[::1]:8800" gives port 8800, while "[::1]" and "host:" keep the whole
        // string as host.
        if (posColon != -1 && posColon + 1 < address.length() && posColon >= posSquareBracket) {
            host = address.substring(0, posColon);
            port = Integer.parseInt(address.substring(posColon + 1));
        } else {
            host = address;
            // Without a port, 443 is used when encrypted and 80 otherwise.
            if (encryption)
                port = 443;
            else
                port = 80;
        }
        if (port < 0 || port > 65535)
            throw new UnknownHostException("invalid port number");
        if (host.equals(""))
            throw new UnknownHostException("cluster member with null address");
        if (host.equals("*"))
            throw new UnknownHostException("wildcard address (*) cannot be used to define a cluster member");
        this.address = host;
        // Uses the platform default charset.
        this.addressBytes = this.address.getBytes();
        this.port = port;
	}
	
	/**
     * @return the weight of this cluster member
     */
    public int getWeight() {
        return weight;
    }

	public int getPort() {
		return port;
	}
	
	public String getHost() {
		return address;
	}
	
	public byte[] getAddressBytes() {
		return addressBytes;
	}
	
	/**
     * Checks whether the provided cluster member is equal to this cluster member.
     *
     * ClusterMembers are equal if they have the same host and port.
     *
     * @param member
     *            the cluster member to compare
     * @return <code>true</code> if the provided cluster member has the same host and port
     */
    public boolean isSameMember(ClusterMember member) {
        return this.address.equals(member.address) && this.port == member.port;
    }
    
    public String getRawAddress() {
    	return this.rawAddress;
    }
    	
    public byte[] getHostPortBytes() {
    	return (this.address + ":" + this.port).getBytes();
    }
    
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	builder.append("[");
    	builder.append("host=").append(address);
    	builder.append(", port=").append(port);
    	builder.append("]");
    	return builder.toString();
    }
}

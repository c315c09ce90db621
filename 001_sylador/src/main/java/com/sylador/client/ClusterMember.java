package com.sylador.client;

public final class ClusterMember {
    /**
     * Holds the string exactly as it was passed in, with the weight prefix and scheme still
     * included; parsing works on the local parameter instead.
     */
    private String address;

    /**
     * Selection weight from 0 to 100; it stays 100 when the address has no weight prefix.
     */
    private int weight = 100;

    private int port;

    private String host;

    private byte[] hostBytes;

    private ConnectionConfig.TransportType transport;

    private boolean encryption;

    private String path = "/WebSocketConnection";

    public ClusterMember(String address, boolean usePrimaryAddressEncryptionSetting, ConnectionConfig.TransportType primaryAddressTransport) {
        this.address = address;
        this.encryption = usePrimaryAddressEncryptionSetting;
        this.transport = primaryAddressTransport;

        // set the default path
        if (encryption) {
            if (this.transport == ConnectionConfig.TransportType.HTTP) {
                this.path = "/";
            } else {
                this.path = "/WebSocketConnection-Secure";
            }
        } else {
            if (this.transport == ConnectionConfig.TransportType.HTTP) {
                this.path = "/";
            }
        }

        int pos;

        if ((pos = address.indexOf(' ')) != -1) {
           this.weight = Integer.parseInt(address.substring(0, pos));

            if (this.weight < 0 || this.weight > 100) {
                throw new RuntimeException("the weight of a cluster member must be between 0 and 100, weight: " + this.weight);
            }

           address = address.substring(pos + 1);
        }

        if ((pos = address.indexOf("://")) != -1) {
            String protocol = address.substring(0, pos);

            switch (protocol) {
                case "ws":
                    this.transport = ConnectionConfig.TransportType.WEBSOCKET;
                    this.path = "/WebSocketConnection";
                    this.encryption = false;
                    break;
                case "wss":
                    this.transport = ConnectionConfig.TransportType.WEBSOCKET;
                    this.path = "/WebSocketConnection-Secure";
                    this.encryption = true;
                    break;
                case "https":
                    this.transport = ConnectionConfig.TransportType.HTTP;
                    this.path = "/";
                    this.encryption = true;
                    break;
                case "http":
                    this.transport = ConnectionConfig.TransportType.HTTP;
                    this.path = "/";
                    this.encryption = false;
                    break;
                default:
                    throw new RuntimeException("invalid protocol scheme for URL:" + this.address);
            }
            address = address.substring(pos + 3);
        }

        // The path begins at the first '/' that remains once the scheme is stripped, leading slash
        // included. A lone trailing '/' gives "/".
        if ((pos = address.indexOf("/")) != -1) {
            this.path = address.substring(pos);
            address = address.substring(0, pos);
        }

        String host;
        int port = 80;

        // The last ':' counts as a port separator only when it comes after any ']'. So
        // "[::1]:9000" gives host "[::1]" and port 9000, while "[::1]" keeps the whole text as the
        // host.
        int ipv6 = address.indexOf(']');
        if ((pos = address.lastIndexOf(':')) != -1 && pos + 1 < address.length() && pos >= ipv6) {
           host = address.substring(0, pos);
           port = Integer.parseInt(address.substring(pos + 1));
        } else {
           host = address;
           if (encryption) {
               port = 443;
           }
        }

        if (port < 0 || port > 65535) {
            throw new RuntimeException("invalid port number");
        }

        if (host.equals("")) {
            throw new RuntimeException("cluster member with null address");
        }

        if (host.equals("*")) {
            throw new RuntimeException("wildcard address (*) cannot be used to define a cluster member");
        }

        this.host = host;
        // String.getBytes encodes with the platform default charset.
        this.hostBytes = this.host.getBytes();
        this.port = port;
    }

    public int getWeight() {
        return weight;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public byte[] getHostBytes() {
        return hostBytes;
    }

    public String getAddress() {
        return address;
    }

    public ConnectionConfig.TransportType getTransport() {
        return transport;
    }

    public String getPath() {
        return path;
    }

    public boolean isEncryption() {
        return encryption;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("host=").append(this.host);
        sb.append(", port=").append(this.port);
        sb.append(", transport=").append(this.transport);
        sb.append(", encryption=").append(this.encryption);
        sb.append(", path=").append(this.path);
        sb.append("]");

        return sb.toString();
    }
}

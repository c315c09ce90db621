package com.sylador.client;

import java.util.Map;

/**
 * Encode methods build a MessageBuffer from a cluster member and HTTP headers.
 */
public interface MessageHandler {

    public MessageBuffer encodeMessage(ClusterMember clusterMember, Map<String, String> httpHeaders);

    public void dispatch(MessageBuffer buffer);

    public MessageBuffer encodeRequest(ClusterMember clusterMember, Map<String, String> httpHeaders);
}

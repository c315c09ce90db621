package com.sylador.client;

import java.util.Map;

/**
 * Encode methods build a MessageBuffer from a member and metadata.
 */
public interface MessageHandler {

    public MessageBuffer encodeMessage(ClusterMember clientID, Map<String, String> metadata);

    public void dispatch(MessageBuffer buffer);

    public MessageBuffer encodeRequest(ClusterMember clientID, Map<String, String> metadata);
}

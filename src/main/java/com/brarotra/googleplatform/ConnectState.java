/*
 * Connection states of the Google client, as reported by GoogleConnector.getGoogleConnectState.
 */
package com.brarotra.googleplatform;

public enum ConnectState
{
    disconnected,
    connecting,
    connected,
    connectLost
}

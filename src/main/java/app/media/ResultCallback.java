/*
 * Callback taking a ClientInfo and a ResultPayload through onDone.
 */
package app.media;

public interface ResultCallback {

    void onDone(ClientInfo itemHost, ResultPayload executorResult);
}

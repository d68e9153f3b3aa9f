/*
 * Callback taking a ClientInfo, a ResultPayload and a list through onLoaded.
 */
package app.media;

import java.util.List;

public interface ListCallback {

    void onLoaded(ClientInfo fragment, ResultPayload result, List parent);
}

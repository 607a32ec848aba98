/*
 * Contract for receivers of a portal result, matched by callback token.
 */
package portal.api;

import helper.PortalHelper;

public interface PortalHandler {

	void deliverResult(PortalHelper portalHelper);

	String getCallbackToken();
	
}

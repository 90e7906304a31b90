/*
 * Callbacks through which VPNService reports a filtered server list, a non-expired account, or a
 * request error.
 */
package com.lorrilio.freegate;

import org.json.JSONArray;
import org.json.JSONObject;

public interface  VPNServiceDelegate{

    void vpnServer_didGetVPNServerList(VPNService vpnService,JSONArray vpnlist);

    void vpnServer_didGetVPN(VPNService vpnService,JSONObject vpnobj);

    void vpnServer_errorMessage(VPNService vpnService,String msg);
}

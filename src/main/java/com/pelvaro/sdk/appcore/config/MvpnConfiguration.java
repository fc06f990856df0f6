/*
 * Holds a tunnel configuration and converts it to and from JSON. The configuration covers routes,
 * DNS suffixes, split-tunnel and split-DNS values, a timeout, a user agent, a gateway address and
 * a list of long pairs. The string constructor and CREATOR parse a JSON document, and toJSONObject
 * writes the same keys back, so the two must stay in step for a stored configuration to
 * round-trip. Both constructors end in ensureLists, so a new or parsed instance has non-null
 * lists, but the list setters accept null and toString allows for that.
 */
package com.pelvaro.sdk.appcore.config;

import android.util.Pair;

import com.pelvaro.sdk.appcore.session.ClientInfo;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MvpnConfiguration implements ExtJsonObject.IObjectWriter {

    private static final Logger logger = Logger.getLogger("MVPNConfiguration");
    /**
     * Decodes the stored bytes with the platform default charset and parses them through the
     * string constructor, so malformed JSON surfaces as a JSONException.
     */
    public static final ExtJsonObject.IObjectCreator<MvpnConfiguration> CREATOR = bytes -> new MvpnConfiguration(new String(bytes));

    private List<String> routeList;
    private List<String> suffixList;
    private int splitTunnelFlags;
    private int splitDns;
    private int forcedTimeOut;
    private String userAgent;
    private String gatewayIp;
    private int gatewayPort;
    /**
     * Read from and written to the "pairList" key; toString reports only how many pairs there are.
     */
    private List<Pair<Long, Long>> pairList;
    private ClientInfo clientInfo;

    public MvpnConfiguration() {
        ensureLists();
    }

    /**
     * JSON keys differ from the field names in case ("splitDNS", "gatewayIP") and in one name
     * ("splitTunnel" for splitTunnelFlags), and any list the opt readers leave null is replaced by
     * ensureLists.
     */
    public MvpnConfiguration(String jsonString) throws JSONException {
        final ExtJsonObject json = new ExtJsonObject(jsonString);

        routeList = json.optArrayListString("routeList");
        suffixList = json.optArrayListString("suffixList");
        splitTunnelFlags = json.optInt("splitTunnel");
        splitDns = json.optInt("splitDNS");
        forcedTimeOut = json.optInt("forcedTimeOut");
        userAgent = json.optString("userAgent");
        gatewayIp = json.optString("gatewayIP");
        gatewayPort = json.optInt("gatewayPort");
        pairList = json.optListPairLongLong("pairList");

        ensureLists();
    }

    /**
     * Replaces only null lists with empty ones and leaves parsed or set lists untouched; the list
     * setters do not call it, so they can still store null.
     */
    private void ensureLists() {
        if (routeList == null) {
            routeList = new ArrayList<>();
        }
        if (suffixList == null) {
            suffixList = new ArrayList<>();
        }
        if (pairList == null) {
            pairList = new ArrayList<>();
        }
    }

    public void setForcedTimeOut(final int forcedTimeOut) {
        this.forcedTimeOut = forcedTimeOut;
    }

    public void setGatewayIp(final String gatewayIp) {
        this.gatewayIp = gatewayIp;
    }

    public void setPairList(final List<Pair<Long, Long>> pairList) {
        this.pairList = pairList;
    }

    public List<String> getRouteList() {
        return routeList;
    }

    public void setClientInfo(final ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public void setGatewayPort(final int gatewayPort) {
        this.gatewayPort = gatewayPort;
    }

    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    public void setRouteList(List<String> routeList) {
        this.routeList = routeList;
    }

    public List<String> getSuffixList() {
        return suffixList;
    }

    public void setSplitDns(final int splitDns) {
        this.splitDns = splitDns;
    }

    public void setSuffixList(List<String> suffixList) {
        this.suffixList = suffixList;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setSplitTunnelFlags(final int splitTunnelFlags) {
        this.splitTunnelFlags = splitTunnelFlags;
    }

    /**
     * Masks bit 17 (0x20000) of the split-tunnel value; for flags 0x60000 both this and
     * isSplitTunnelBit18Set return true, and for 0x40000 only the bit-18 check does.
     */
    public boolean isSplitTunnelBit17Set() {
        return (splitTunnelFlags & 0x20000) != 0;
    }

    public boolean isSplitTunnelBit18Set() {
        return (splitTunnelFlags & 0x40000) != 0;
    }

    /**
     * Writes the same keys the string constructor reads, so renaming a key here without renaming
     * it there breaks reading back saved configurations.
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        final ExtJsonObject json = new ExtJsonObject();

        json.putListString("routeList", routeList);
        json.putListString("suffixList", suffixList);
        json.put("splitTunnel", splitTunnelFlags);
        json.put("splitDNS", splitDns);
        json.put("forcedTimeOut", forcedTimeOut);
        json.putListPairLongLong("pairList", pairList);
        json.put("userAgent", userAgent);
        json.put("gatewayIP", gatewayIp);
        json.put("gatewayPort", gatewayPort);

        return json;
    }

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append("MVPNConfig: ").append('\n');
		// Printed in hex without a prefix, so flags 0x20000 appear as "20000".
		sb.append("splitTunnel: ").append(String.format("%x", splitTunnelFlags)).append('\n');
		sb.append("splitDns: ").append(splitDns).append('\n');
		sb.append("userAgent: ").append(userAgent).append('\n');
		sb.append("gatewayIP: ").append(gatewayIp).append('\n');
		sb.append("gatewayPort: ").append(gatewayPort).append('\n');
		sb.append("forcedTimeOut: ").append(forcedTimeOut).append('\n');

		if (routeList == null) {
			sb.append("routeList: null").append('\n');
		} else {
			sb.append("routeList: ").append('\n');
			for (String route : routeList) {
				sb.append("  ").append(route).append('\n');
			}
		}

		if (suffixList == null) {
			sb.append("suffixList: null").append('\n');
		} else {
			sb.append("suffixList: ").append('\n');
			for (String suffix : suffixList) {
				sb.append("  ").append(suffix).append('\n');
			}
		}

		// Only the size is shown, so three pairs print "pairList: 3 pairs", with no trailing
		// newline.
		if (pairList == null) {
			sb.append("pairList: null");
		} else {
			sb.append("pairList: ").
					append(pairList.size()).
					append(" pairs");
		}

		return sb.toString();
	}
}

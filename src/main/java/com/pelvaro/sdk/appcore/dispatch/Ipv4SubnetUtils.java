package com.pelvaro.sdk.appcore.dispatch;

import org.apache.commons.net.util.SubnetUtils;

/**
 * An IPv4 route (an address, or CIDR "a.b.c.d/n") as a subnet, over commons-net's SubnetUtils. A
 * plain address is the /32 route. With convertNetmaskToBitCount, a dotted netmask after the slash
 * ("a.b.c.d/255.255.0.0") is taken too.
 */
public class Ipv4SubnetUtils {

    private final SubnetUtils subnet;

    public Ipv4SubnetUtils(String route, boolean convertNetmaskToBitCount) {
        int slash = route.indexOf('/');
        if (slash < 0) {
            subnet = new SubnetUtils(route + "/32");
        } else if (convertNetmaskToBitCount && route.indexOf('.', slash) > 0) {
            subnet = new SubnetUtils(route.substring(0, slash), route.substring(slash + 1));
        } else {
            subnet = new SubnetUtils(route);
        }
    }

    public void setInclusiveHostCount(boolean inclusiveHostCount) {
        subnet.setInclusiveHostCount(inclusiveHostCount);
    }

    public SubnetUtils.SubnetInfo getSubnetInfo() {
        return subnet.getInfo();
    }
}

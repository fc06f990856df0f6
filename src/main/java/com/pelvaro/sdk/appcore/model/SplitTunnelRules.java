package com.pelvaro.sdk.appcore.model;

import android.text.TextUtils;

import com.pelvaro.sdk.appcore.dispatch.Ipv4SubnetUtils;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Decides per host whether traffic goes through the tunnel. The exclusion lists are checked first
 * and win in every mode. The split tunnel mode is consulted only if no exclusion matched.
 */
public class SplitTunnelRules {

    protected static final Pattern IPV4_PATTERN = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
    protected static final Pattern IPV4_CIDR_PATTERN = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}/(\\d{1,3})");
    // IPv6
    private static final Pattern IPV6_FULL_PATTERN       = Pattern.compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");
    private static final Pattern IPV6_COMPRESSED_PATTERN  = Pattern.compile("^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$");


    // Any domain endpoints found in this list will NOT be tunneled
    private List<String> tunnelExcludeDomainList;

    // In reverse mode, any domain found in this list will NOT be tunneled
    private List<String> xmsReverseExcludedDomainList;

    // Any IP addresses contained in this list will NOT be tunneled
    private List<String> tunnelExcludeIpList;

    // Any domain endpoints found in this list will NOT be tunneled
    private List<String> internalTunnelExcludeDomainList;

    // Endpoints matched against this list depending on the split tunnel mode
    private List<String> nsIntranetAppList;

    // IP addresses matched against this list depending on the split tunnel mode
    private List<String> nsIntranetIpList;

    // Any background service found in this list will NOT be tunneled
    private List<String> xmsBackgroundServices;

    // The mode for split tunneling
    private SplitTunnelMode splitTunnelMode;

    // Whether this configuration is valid
    private Boolean valid;

    private static Logger logger = Logger.getLogger("SplitTunnelRules");

    /**
     * The tunnel configuration modes.
     */
    public enum SplitTunnelMode {
        OFF,         // All traffic is tunneled.
        /**
         * Only hosts matching the intranet application or intranet IP lists are tunneled.
         */
        ON,
        /**
         * Hosts matching the reverse exclusion, intranet application or intranet IP lists are not
         * tunneled. Everything else is.
         */
        REVERSE;

        /**
         * Case-sensitive match on the constant name. Null or unrecognized input gives OFF.
         */
        public static SplitTunnelMode fromString(String value) {
            for (SplitTunnelMode mode : SplitTunnelMode.values()) {
                if (mode.name().equals(value)) {
                    return mode;
                }
            }
            // set OFF tunnel mode if no match is found.
            return OFF;
        }
    }

    /**
     * Creates a SplitTunnelRules from a TunnelConfiguration
     *
     * @param tunnelConfiguration A TunnelConfiguration object containing the split tunnel configuration
     */
    public SplitTunnelRules(TunnelConfiguration tunnelConfiguration) {
        // With no configuration every list stays null and the mode is ON. ON then matches nothing,
        // so shouldTunnel returns false for every non-empty host.
        if (tunnelConfiguration != null) {
            nsIntranetIpList = tunnelConfiguration.getNsIntranetIpList();
            // Only this list is filtered down to IPv4 entries. nsIntranetIpList is kept as given,
            // but isIpInRoutes skips its non-IPv4 entries anyway.
            tunnelExcludeIpList = filterIpv4Routes(tunnelConfiguration.getTunnelExcludeIpList());
            xmsReverseExcludedDomainList = tunnelConfiguration.getXmsReverseExcludedDomainList();
            tunnelExcludeDomainList = tunnelConfiguration.getTunnelExcludeDomainList();
            nsIntranetAppList = tunnelConfiguration.getNsIntranetAppList();
            xmsBackgroundServices = tunnelConfiguration.getXmsBackgroundServices();
            internalTunnelExcludeDomainList = tunnelConfiguration.getInternalTunnelExcludeDomainList();
            // A null mode falls back to OFF, so splitTunnelMode is never null once the constructor
            // returns.
            if (tunnelConfiguration.getNsSplitTunnelMode() == null) {
                logger.warning("Invalid tunnel mode received from TunnelConfig. SplitTunnel mode is off");
                splitTunnelMode = SplitTunnelMode.OFF;
            } else {
                splitTunnelMode = tunnelConfiguration.getNsSplitTunnelMode();
            }
            valid = true;
        } else {
            valid = true;
            splitTunnelMode = SplitTunnelMode.ON;
        }
    }

    /**
     * Checks if a host belongs to a particular domain
     *
     * @param host A lower case URI or IP address to check
     * @param domain The domain to use for matching
     * @return True if the end point matches the domain
     */
    private static boolean matchesDomain(String host, String domain) {
        boolean matched = false;
        // A wildcard is accepted only as the first character. "*.corp.com" passes, while
        // "a.*.corp.com" is rejected and matches nothing.
        boolean invalidDomainFormat = domain.lastIndexOf("*") > 0;
        if (invalidDomainFormat) {
            logger.error(domain + " in invalid domain");
            return false;
        }
        // match against lower case
        String domainSuffix = domain.toLowerCase(Locale.ROOT);
        // Both "*.corp.com" and "corp.com" become the suffix ".corp.com". Either form matches
        // "a.corp.com" but not "mycorp.com". Only the non-wildcard form also matches "corp.com"
        // itself, through equalsIgnoreCase.
        domainSuffix = domainSuffix.replace("*", "");

        domainSuffix = domainSuffix.startsWith(".") ? domainSuffix : "." + domainSuffix;

        // Only the domain is lowercased for the suffix test, so host must already be lower case.
        if (host.equalsIgnoreCase(domain) || host.endsWith(domainSuffix)) {
            matched = true;
        }
        return matched;
    }

    /**
     * Returns true if an IP is in a routes list
     * @param routes The routes to match
     * @param ip An IP to match
     * @param convertNetmaskToBitCount Passed on to the subnet utility for each route.
     * @return <code>true</code> if the <code>ip</code> is contained in the range<br>
     *         <code>false</code> otherwise
     */
    private boolean isIpInRoutes(List<String> routes, String ip, boolean convertNetmaskToBitCount) {
        // only IPv4 addresses are checked
        if(isIpv4Address(ip)) {
            for(String route : routes) {
                if(isIpv4Address(route)) {
                    Ipv4SubnetUtils range = new Ipv4SubnetUtils(route, convertNetmaskToBitCount);
                    range.setInclusiveHostCount(true);

                    if (range.getSubnetInfo().isInRange(ip)) {
                        logger.info(ip + "is in range");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the launch
     * is allowed to be tunnelled in a split mode
     *
     * @param gateway A gateway to match
     */
    private boolean shouldTunnelSplitTunnelOff(String gateway) {
        /* There are no modifications necessary due to split tunnels in this mode */
        return true;
    }

    private boolean shouldTunnelSplitTunnelOn(String gateway) {
        logger.debug1("check shouldTunnelSplitTunnelOn for + " + gateway);

        // Returns true only on a domain or IP match. With both lists null or empty, every host is
        // left untunneled.
        String gatewayLower = gateway.toLowerCase(Locale.ROOT);

        if (nsIntranetAppList != null) {
            for (String network : nsIntranetAppList) {

                if (network == null) {
                    continue;
                }

                logger.debug1("check " + gatewayLower + " match " + network);

                if (matchesDomain(gatewayLower, network)) {
                    logger.debug1(gatewayLower + " matches to " + network + ", tunnel on");
                    return true;
                }
            }
        }

        if (nsIntranetIpList != null && !nsIntranetIpList.isEmpty() && isIpv4Address(gatewayLower)) {
            if (isIpInRoutes(nsIntranetIpList, gatewayLower, false)) {
                return true;
            }
        }
        logger.debug1(gatewayLower + " dose not match, tunnel off");
        return false;
    }


    /**
     * Reverse mode: hosts in the reverse exclusion list, the intranet application list
     * or the intranet IP list are NOT tunneled, everything else is tunneled.
     *
     * @param gateway A gateway to match
     * @return <code>true</code> if the gateway should be tunneled
     */
    private boolean shouldTunnelSplitTunnelReverse(String gateway) {
        logger.debug1("check shouldTunnelSplitTunnelReverse for + " + gateway);
        String gatewayLower = gateway.toLowerCase(Locale.ROOT);
        // Reverse exclusions apply only to hosts containing a dot. Entries are compared literally,
        // without the wildcard handling of matchesDomain. Example: "corp.com" excludes "corp.com"
        // and "a.corp.com" but not "mycorp.com".
        if (xmsReverseExcludedDomainList != null && gatewayLower.contains(".")) {
            for (String temp : xmsReverseExcludedDomainList) {
                if (temp == null) {
                    continue;
                }
                String exclusion = temp.toLowerCase(Locale.ROOT);
                if (gatewayLower.equals(exclusion) || gatewayLower.endsWith("." + exclusion)) {
                    return false;
                }
            }
        }
        if (nsIntranetAppList != null) {
            for (String network : nsIntranetAppList) {

                if (network == null) {
                    continue;
                }

                logger.debug1("check " + gatewayLower + " match " + network);

                if (matchesDomain(gatewayLower, network)) {
                    logger.debug1(gatewayLower + " matches to " + network + ", tunnel off");
                    return false;
                }
            }
        }

        // Hosts inside an intranet IP route are kept out of the tunnel in this mode, the opposite
        // of ON.
        if (nsIntranetIpList != null && !nsIntranetIpList.isEmpty() && isIpv4Address(gatewayLower)) {
            if (isIpInRoutes(nsIntranetIpList, gatewayLower, false)) {
                return false;
            }
        }
        logger.debug1(gatewayLower + " dose not match, tunnel on");
        return true;
    }

    /**
     * Null or empty input returns null, not an empty list, so callers must null-check the result.
     */
    protected List<String> filterIpv4Routes(List<String> routes) {
        List<String> ipv4Routes = null;
        if(null != routes && !routes.isEmpty()) {
            ipv4Routes = new ArrayList<>(routes.size());
            for (String route : routes) {
                if (isIpv4Address(route)) {
                    ipv4Routes.add(route);
                }
            }
            logger.detail("Filtered routes with only IPv4 : " + ipv4Routes);
        }
        return ipv4Routes;
    }
    // Validate ipv4 address with regular expression
    protected boolean isIpv4Address(final String ipAddress) {
        // Accepts either a plain address or a CIDR block. A null argument throws
        // NullPointerException from Pattern.matcher.
        return IPV4_PATTERN.matcher(ipAddress).matches() ||
                IPV4_CIDR_PATTERN.matcher(ipAddress).matches();
    }


    /**
     * Checks to see if an application with the specified host can be tunneled and applies
     * the split tunnel rules to it
     *
     * @param host_name The host name or IP address to check
     * @return True if the host should be tunneled
     */
    public boolean shouldTunnel(String host_name) {
        logger.enter("shouldTunnel", host_name);
        boolean result = true;
        if (!valid) {
            logger.error("Invalid tunnel mode received from Secure Hub. No traffic will be tunneled.");
            result = false;
        } else if (!TextUtils.isEmpty(host_name)) {
            String host_name_lower = host_name.toLowerCase(Locale.ROOT);

            // Exclusions are tested before the mode, so they override even OFF, where every other
            // host is tunneled.
            if (tunnelExcludeIpList != null && !tunnelExcludeIpList.isEmpty()) {
                if (isIpv4Address(host_name_lower) && isIpInRoutes(tunnelExcludeIpList, host_name_lower, false)) {
                    //host is in excluded IP ranges, do nothing return false
                    logger.exit("shouldTunnel: IP for " + host_name_lower + " in default exclusion list", false);
                    return false;
                }
            }
            if(host_name_lower.equalsIgnoreCase("127.0.0.1/8")
                    || (IPV4_PATTERN.matcher(host_name_lower).matches() && host_name_lower.startsWith("127."))) {
                //host is local host loop address, should not go through gateway
                logger.exit("shouldTunnel: Host " + host_name_lower + " is in localhost domain" , false);
                return false;
            }
            // Exclude domains found in the tunnel exclude domain list
            if (tunnelExcludeDomainList != null && !tunnelExcludeDomainList.isEmpty()) {
                for (String network : tunnelExcludeDomainList) {
                    if (network == null) {
                        continue;
                    }

                    if (matchesDomain(host_name_lower, network)) {
                        //host is in excluded domains, do nothing return false
                        logger.exit("shouldTunnel: Host " + host_name_lower + " is in TunnelExcludeDomainList" , false);
                        return false;
                    }
                }
            }
            if (internalTunnelExcludeDomainList != null && !internalTunnelExcludeDomainList.isEmpty()) {
                for (String network : internalTunnelExcludeDomainList) {
                    if (network == null) {
                        continue;
                    }
                    if (matchesDomain(host_name_lower, network)) {
                        //host is in excluded domains, do nothing return false
                        logger.exit("shouldTunnel: Host " + host_name_lower + " is in internal exclusion list" , false);

                        return false;
                    }
                }
            }

            // Background services use an exact, case-insensitive host comparison, not the domain
            // suffix matching used by the lists above.
            if (xmsBackgroundServices != null && !xmsBackgroundServices.isEmpty()) {
                // if host is in background service list, return false
                for (String service : xmsBackgroundServices) {
                    if (service == null) {
                        continue;
                    }
                    if (host_name_lower.equalsIgnoreCase(service)) {
                        logger.exit("shouldTunnel: Host " + host_name_lower + " is in background services exclusion list" , false);
                        return false;
                    }
                }
            }
            // The switch has no default. It relies on the constructor never leaving
            // splitTunnelMode null.
            switch (splitTunnelMode) {
                case OFF:
                    result = shouldTunnelSplitTunnelOff(host_name_lower);
                    break;
                case REVERSE:
                    result = shouldTunnelSplitTunnelReverse(host_name_lower);
                    break;
                case ON:
                    result = shouldTunnelSplitTunnelOn(host_name_lower);
                    break;
            }
        } else {
            logger.warning("Internal error - invalid host");
            result = false;
        }

        logger.exit("shouldTunnel: Using split tunnel mode - " + splitTunnelMode, result);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" \n *** SplitTunnel Configuration: ***");
        stringBuilder.append(" \n NetScaler Intranet Application resource list: ").append(nsIntranetAppList);
        stringBuilder.append(" \n NetScaler Intranet IP list: ").append(nsIntranetIpList);
        stringBuilder.append(" \n NetScaler Split Tunnel Mode: ").append(splitTunnelMode);
        stringBuilder.append(" \n XMS TUNNEL_EXCLUDE_DOMAINS list: ").append(tunnelExcludeDomainList);
        stringBuilder.append(" \n XMS Reverse Exclusion list: ").append(xmsReverseExcludedDomainList);
        stringBuilder.append(" \n MDX TUNNEL_EXCLUDE_DEFAULTS list: ").append(tunnelExcludeIpList);
        return stringBuilder.toString();
    }
}

package com.pelvaro.browser.bookmark;

import com.pelvaro.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits an address into scheme, auth info, host, port, path and anchor. On failure getState()
 * returns STATE_ERROR; for null input every String field stays null.
 */
public class WebAddress {

	public static final String TAG = "WebAddress";
	public static final int STATE_ERROR = 0;
	public static final int STATE_SUCCESS = 1;
	private int mState = STATE_SUCCESS;
	private String mScheme;
	private String mHost;
	private int mPort;
	private String mPath;
	private String mAuthInfo;
	private String mAnchor;

	@interface ErrorState {}
	/**
	 * These numbers must follow the order of the capturing groups in sAddressPattern; every other
	 * group is non-capturing.
	 */
	static final int MATCH_GROUP_SCHEME = 1;

	static final int MATCH_GROUP_AUTHORITY = 2;
	static final int MATCH_GROUP_HOST = 3;
	static final int MATCH_GROUP_PORT = 4;
	static final int MATCH_GROUP_PATH = 5;
	static final int MATCH_GROUP_ANCHOR = 6;
	// REGEX is a 6 part regular expression.
	// Scheme: http://, https:// or file://
	// Username Password
	// If present, they are of the pattern expressed by the regular expression
	// [-A-Za-z0-9$_.+!*'(),;?&=]+(?:\\:[-A-Za-z0-9$_.+!*'(),;?&=]+)?)@
	// Host: alphanumeric and unicode characters which can contain the symbol [.],
	// or a bracketed IPv6 address
	// e.g.: someurl.com, ws.xyz.com etc are valid domain names
	// Port: digits after a colon
	// Path: everything up to '#'
	// Anchor: the rest
	static Pattern sAddressPattern = Pattern.compile(
			"(?:(http|https|file)\\:\\/\\/)?(?:([-A-Za-z0-9$_.+!*'(),;?&=]+" +
					"(?:\\:[-A-Za-z0-9$_.+!*'(),;?&=]+)?)@)?([a-zA-Z0-9\u00A0-\uD7FF\uF900-\uFDCF" +
					"\uFDF0-\uFFEF%_-]" +
					"[a-zA-Z0-9\u00A0-\uD7FF\uF900-\uFDCF\uFDF0-\uFFEF%_\\.-]*|" +
					"\\[[0-9a-fA-F:\\.]+\\])?(?:\\:([0-9]*))?(\\/?[^#]*)?(.*)"
			, Pattern.CASE_INSENSITIVE);


	/**
	 * Creates a new WebAddress object. The protocol defaults to "http://" if
	 * none is specified.
	 *
	 * @param address The String to use for the WebAddress
	 */
	public WebAddress(String address) {
		if (address == null) {
			Log.e(TAG, "Null address received!");
			this.mState = STATE_ERROR;
			return;
		}
		this.mScheme = "";
		this.mHost = "";
		this.mPort = -1;
		this.mPath = "/";
		this.mAuthInfo = "";
		this.mAnchor = "";

		// Every group is optional and the path group takes anything but '#', so most strings
		// match. For example "a b" gives host "a" and path "/ b".
		Matcher mAddressMatcher = sAddressPattern.matcher(address);
		if (mAddressMatcher.matches()) {
			String urlScheme = mAddressMatcher.group(MATCH_GROUP_SCHEME);

			if(urlScheme != null) {
				// Locale.ROOT keeps case mapping independent of the device language.
				this.mScheme = urlScheme.toLowerCase(Locale.ROOT);
			}

			String newAuthority = mAddressMatcher.group(MATCH_GROUP_AUTHORITY);
			if(newAuthority != null) {
				this.mAuthInfo = newAuthority;
			}

			String newHost = mAddressMatcher.group(MATCH_GROUP_HOST);
			if(newHost != null) {
				this.mHost = newHost;
			}

			String newPort = mAddressMatcher.group(MATCH_GROUP_PORT);
			if(newPort != null && newPort.length() > 0) {
				try {
					// A long run of digits such as "99999999999" overflows int. It sets
					// STATE_ERROR, and path and anchor keep their defaults.
					mPort = Integer.parseInt(newPort);
				} catch (NumberFormatException integerException) {
					Log.e(TAG, "NumberFormatException received : " + integerException.getMessage());
					mState = STATE_ERROR;
					return;
				}
			}

			String newPath = mAddressMatcher.group(MATCH_GROUP_PATH);
			if(newPath != null && newPath.length() > 0) {
				// "host:8080abc" gives port 8080 and path "abc", stored as "/abc".
				if(newPath.charAt(0) != '/') {
					newPath = "/" + newPath;
				}
				mPath = newPath;
			}

			// The anchor keeps its leading '#', because the path group stops just before it.
			String newAnchor = mAddressMatcher.group(MATCH_GROUP_ANCHOR);
			if(newAnchor != null && newAnchor.length() > 0) {
				mAnchor = newAnchor;
			}

			// port 443 without a scheme means https;
			// 		without a port, default to 443 for https and 80 otherwise
			if (mPort == 443 && mScheme.equals("")) {
				mScheme = "https";
			} else if (mPort == -1) {
				mPort = mScheme.equals("https") ? 443 : 80; // Set the default port
			}
			if(mScheme.equals("")) {
				mScheme = "http";
			}

		} else {
			Log.e(TAG, "Url does not match expected pattern");
			mState = STATE_ERROR;
		}
	}

	/**
	 * returns The mScheme + mAuthInfo + mHost + non-default port + path + anchor in
	 * String form.
	 */
	@Override
	public String toString() {
		String portString = "";
		// The port is printed only when it differs from the default for http or https. For any
		// other scheme it is never printed; for example http on 443 gives ":443".
		if (((mPort != 443) && mScheme.equals("https"))
				|| (mPort != 80) && mScheme.equals("http")) {
			portString = ":" + Integer.toString(mPort);
		}

		// "@" is added only when auth info is present.
		String authString = (mAuthInfo.length() > 0) ? mAuthInfo + "@" : "";

		return mScheme + "://" + authString + mHost + portString + mPath + mAnchor;
	}

	/**
	 * Sets the mScheme for this WebAddress
	 *
	 * @param scheme The new mScheme of this WebAddress
	 */
	public void setScheme(String scheme) {
		this.mScheme = scheme;
	}

	/**
	 * Gets the mScheme for this WebAddress
	 *
	 * @return Returns the mScheme of this WebAddress
	 */
	public String getScheme() {
		return mScheme;
	}

	/**
	 * Sets the mHost for this WebAddress
	 *
	 * @param host The new mHost of this WebAddress
	 */
	public void setHost(String host) {
		this.mHost = host;
	}

	/**
	 * Gets the mHost for this WebAddress
	 *
	 * @return Returns the mHost of this WebAddress
	 */
	public String getHost() {
		return mHost;
	}

	/**
	 * Sets the port for this WebAddress
	 *
	 * @param port The new port of this WebAddress
	 */
	public void setPort(int port) {
		this.mPort = port;
	}

	/**
	 * Gets the port for this WebAddress
	 *
	 * @return Returns the port of this WebAddress
	 */
	public int getPort() {
		return mPort;
	}

	/**
	 * Sets the path for this WebAddress
	 *
	 * @param path The new path of this WebAddress
	 */
	public void setPath(String path) {
		mPath = path;
	}

	/**
	 * Gets the path for this WebAddress
	 *
	 * @return Returns the path of this WebAddress
	 */
	public String getPath() {
		return mPath;
	}

	/**
	 * Sets the authInfo for this WebAddress
	 *
	 * @param authInfo The new authInfo of this WebAddress
	 */
	public void setAuthInfo(String authInfo) {
		this.mAuthInfo = authInfo;
	}

	/**
	 * Gets the authInfo for this WebAddress
	 *
	 * @return Returns the authInfo of this WebAddress
	 */
	public String getAuthInfo() {
		return mAuthInfo;
	}

	/**
	 * Sets the Anchor for this WebAddress
	 *
	 * @param anchor The new anchor of this WebAddress
	 */
	public void setAnchor(String anchor) {
		this.mAnchor = anchor;
	}

	/**
	 * Gets the anchor for this WebAddress
	 *
	 * @return Returns the anchor of this WebAddress
	 */
	public String getAnchor() {
		return mAnchor;
	}

	/**
	 * Gets the state of this WebAddress
	 *
	 * @return Returns the state of this WebAddress
	 */
	public int getState() {
		return mState;
	}
	
	/**
	 * Lowercases only the host and scheme and leaves the rest as given. A string that does not
	 * match is returned unchanged.
	 */
	public static String sanitizeUrl(String url){
		Matcher mAddressMatcher = sAddressPattern.matcher(url);
		if(mAddressMatcher.matches()){
			String host = mAddressMatcher.group(MATCH_GROUP_HOST);
			if(host != null) {
				// The host is quoted on both sides, since it can hold '.', '%', brackets or other
				// regex characters.
				url = url.replaceFirst(Pattern.quote(host),
						Matcher.quoteReplacement(host.toLowerCase(Locale.ROOT)));
			}

			String scheme = mAddressMatcher.group(MATCH_GROUP_SCHEME);
			if(scheme != null) {
				// The scheme group can only be http, https or file in some letter case, so it
				// needs no quoting as a regex.
				url = url.replaceFirst(scheme, scheme.toLowerCase(Locale.ROOT));
			}
		}
		return url;
	}
}

package com.pelvaro.sdk.apputils.model;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * MAM policies parsed from their XML text: every element that holds only text is a policy, its
 * name the element's name and its value the text, e.g. {@code <SecurityGroup>sales</SecurityGroup>}.
 */
public class Policies {

	private final Map<String, String> values = new HashMap<>();
	private String text;

	/**
	 * Adds the policies of the given text; null or text that does not parse adds nothing.
	 */
	public void parse(String policiesText) {
		if (policiesText == null || policiesText.isEmpty()) {
			return;
		}
		text = policiesText;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(policiesText));
			String name = null;
			StringBuilder value = new StringBuilder();
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					name = parser.getName();
					value.setLength(0);
				} else if (event == XmlPullParser.TEXT && name != null) {
					value.append(parser.getText());
				} else if (event == XmlPullParser.END_TAG) {
					if (name != null && name.equals(parser.getName())) {
						values.put(name, value.toString().trim());
					}
					name = null;
				}
			}
		} catch (XmlPullParserException | IOException e) {
			// keeps what was read before the error
		}
	}

	/** Null when the policy is not set. */
	public String getPolicyValue(String name) {
		return values.get(name);
	}

	/** The text the policies were parsed from. */
	@Override
	public String toString() {
		return text;
	}
}

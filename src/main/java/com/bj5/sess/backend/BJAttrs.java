package com.bj5.sess.backend;

import java.util.Map;
import java.util.TreeMap;

public class BJAttrs {
	public final static String KEY_REDUNDANCY_HASH="rh";

	public final static String ATTR_SEP = ":";

	/** returns a Map of attrs, or null
	 *
	 * An attribute is a string of the form name, separator, value
	 *
	 * @param attrs input array from which to parse attrs
	 * @return a Map of attrs, or null if nothing found.
	 */
	public static Map<String,String> parseAttrs(String[] attrs) {
			if (attrs == null ||  attrs.length == 0)
				return null;

			Map<String, String> map = new TreeMap<String, String>();
			for (int i=0; i<attrs.length; i++) {
				String attr = attrs[i];
				if (attr==null || attr.length() == 0)
					continue;
				int index = attr.indexOf(ATTR_SEP);
				// index > 0 skips entries with no separator or an empty name. Only the first ':'
				// splits, so "a:b:c" gives name "a" and value "b:c".
				if (index > 0) {
					String key = attr.substring(0, index);  //name
					String value = attr.substring(index+ATTR_SEP.length());  //value
					// A later entry with the same name replaces the earlier value.
					map.put(key, value);
				}
			}

			if (map.isEmpty())
				return null;
			else
				return map;
		}


}

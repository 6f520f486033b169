package com.bj5.ib.setup;

abstract class TextFilter {
	abstract protected String filter(String in);
	
	//  Makes a copy of the string, removing all ISO control characters and a specific character.
	//  Returns the original string if no changes could be made.
	static protected String cleaned(String in, char c) {
		
		if (in==null || in.length()==0) { 
			return in; 
		}
		int len = in.length();
		StringBuilder o = new StringBuilder(len);
		for (int k=0;k<len;k++) {
			char ch = in.charAt(k);
			if (ch!=c && !Character.isISOControl(ch)) {
				o.append(ch);
			}
		}
		// Equal length means nothing was removed, so the same instance comes back and callers can
		// detect "unchanged" by identity.
		if (o.length()==len) { 
			return in;
		} else {
			return o.toString();
		}
	}

}

/*
 * Reads JSON leniently on top of org.json's JSONTokener. nextValue builds JsonObjectParser and
 * JsonArrayParser instead of the stock types, so calling new JsonParser(text).nextValue() yields
 * objects that report their keys in insertion order. Unquoted scalars become Boolean,
 * JSONObject.NULL, Integer, Long, Double or plain strings. The object form also accepts '=' or
 * '=>' after keys and ';' between pairs.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParser extends JSONTokener {

	public JsonParser(String json) {
		super(json);
	}

	@Override
	public Object nextValue() throws JSONException {
		// nextClean skips whitespace and returns the first significant character.
		char c = this.nextClean();
		String string;

		switch (c) {
		case '"':
		case '\'':
			return this.nextString(c);
		case '{':
			// The brace is pushed back because the object constructor reads the opening character
			// itself.
			this.back();
			return new JsonObjectParser(this);
		case '[':
		case '(':
			this.back();
			return new JsonArrayParser(this);
		}

		/*
		 * Handle unquoted text. This could be the values true, false, or null,
		 * or it can be a number. An implementation (such as this one) is allowed
		 * to also accept non-standard forms.
		 *
		 * Accumulate characters until we reach the end of the text or a
		 * formatting character.
		 */

		StringBuffer sb = new StringBuffer();
		// Collects characters up to a control character or any delimiter; for example, reading 12
		// in {a: 12, b: 3} stops at the ','.
		while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
			sb.append(c);
			c = this.next();
		}
		// The delimiter is put back so the enclosing object or array parser can see it.
		this.back();

		string = sb.toString().trim();
		if ("".equals(string)) {
			throw this.syntaxError("Missing value.");
		}
		if (string.equalsIgnoreCase("true")) {
			return Boolean.TRUE;
		}
		if (string.equalsIgnoreCase("false")) {
			return Boolean.FALSE;
		}
		if (string.equalsIgnoreCase("null")) {
			return JSONObject.NULL;
		}

		/*
		 * Numbers: a leading 0 means octal, 0x means hex; otherwise try
		 * Integer, Long and Double in turn, falling back to the raw text.
		 */

		char b = string.charAt(0);
		if ((b >= '0' && b <= '9') || b == '.' || b == '-' || b == '+') {
			// With a leading zero, "0x1F" gives 31 and "017" gives octal 15. If that fails,
			// decimal parsing follows, so "09" gives Integer 9 and "0.5" gives Double 0.5.
			if (b == '0') {
				if (string.length() > 2 && (string.charAt(1) == 'x' || string.charAt(1) == 'X')) {
					try {
						return new Integer(Integer.parseInt(string.substring(2), 16));
					} catch (Exception ignore) {
					}
				} else {
					try {
						return new Integer(Integer.parseInt(string, 8));
					} catch (Exception ignore) {
					}
				}
			}
			// Values are tried in widening order: "3000000000" overflows Integer and becomes a
			// Long, "1e3" becomes Double 1000.0, and a lone "-" is returned as text.
			try {
				return new Integer(string);
			} catch (Exception e) {
				try {
					return new Long(string);
				} catch (Exception f) {
					try {
						return new Double(string);
					} catch (Exception g) {
						return string;
					}
				}
			}
		}
		// Any other unquoted text, such as abc, is returned as a String.
		return string;
	}

	public static class JsonObjectParser extends JSONObject {
		/**
		 * Records the order in which keys were first inserted; names and keys read from this list.
		 */
		ArrayList<String> keyOrder=new ArrayList<String>();
		
		public JsonObjectParser(JsonParser parser) throws JSONException {
			super();
			char c;
			String key;

			if (parser.nextClean() != '{') {
				throw parser.syntaxError("A JSONObject text must begin with '{'");
			}
			for (;;) {
				c = parser.nextClean();
				switch (c) {
				// nextClean returns 0 at the end of the input.
				case 0:
					throw parser.syntaxError("A JSONObject text must end with '}'");
				case '}':
					return;
				default:
					parser.back();
					// Keys are read with nextValue, so unquoted keys are accepted and a numeric
					// key such as 1 becomes "1".
					key = parser.nextValue().toString();
				}

				/*
				 * The key is followed by ':'. We will also tolerate '=' or '=>'.
				 */

				c = parser.nextClean();
				// After '=', a following '>' is consumed; if none follows, the character read is
				// pushed back.
				if (c == '=') {
					if (parser.next() != '>') {
						parser.back();
					}
				} else if (c != ':') {
					throw parser.syntaxError("Expected a ':' after a key");
				}
				// This goes through the overridden put, so the key's position is recorded.
				put(key, parser.nextValue());

				/*
				 * Pairs are separated by ','. We will also tolerate ';'.
				 */

				switch (parser.nextClean()) {
				case ';':
				case ',':
					// A trailing separator before '}' is accepted, as in {"a":1,}.
					if (parser.nextClean() == '}') {
						return;
					}
					parser.back();
					break;
				case '}':
					return;
				default:
					throw parser.syntaxError("Expected a ',' or '}'");
				}
			}
			
		}

	    @Override
	    public JSONArray names() {
	        JSONArray ja = new JSONArray();
	        for(String key:keyOrder){
	        	ja.put(key);
	        }
	        return ja;
	    }	
	    
	    @Override
	    public JSONObject put(String key, Object value) throws JSONException {
	    	// Putting a key that already exists keeps its original position.
	    	if(!this.has(key)) keyOrder.add(key);
	    	return super.put(key, value);
	    }
	    
	    @Override
	    public Object remove(String key) {
	    	keyOrder.remove(key);
	    	return super.remove(key);
	    }
	    
	    @Override
	    public Iterator<String> keys() {
	        return keyOrder.iterator();
	    }
	}
	
	public static class JsonArrayParser extends JSONArray {
		public JsonArrayParser(JsonParser parser) throws JSONException {
			if (parser.nextClean() != '[') {
				throw parser.syntaxError("A JSONArray text must start with '['");
			}

			// An empty array "[]" returns at once.
			if (parser.nextClean() != ']') {
				parser.back();
				for (;;) {
					// A comma where a value is expected adds nothing, so [1,,2] yields two
					// elements.
					if (parser.nextClean() == ',') {
						parser.back();
					} else {
						parser.back();
						put(parser.nextValue());
					}
					switch (parser.nextClean()) {
					case ',':
					case ';':
						// A trailing separator before ']' is accepted.
						if (parser.nextClean() == ']') {
							return;
						}
						parser.back();
						break;
					case ']':
						return;
					default:
						throw parser.syntaxError("Expected a ',' or ']'");
					}
				}
			}			
		}
	}
	
}

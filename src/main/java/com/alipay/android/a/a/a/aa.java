/*
 * Describes an HTTP request with a URL in a, a header list, a body in b, and string parameters in
 * a map. The content type defaults to form-urlencoded. equals compares the URL, the body bytes and
 * the "id" parameter, while hashCode uses only the URL and id, so equal requests still hash alike.
 */
package com.alipay.android.a.a.a;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public final class aa extends af {

	byte[] b;

	boolean e;

	private Map<String, String> h;

	ArrayList<Header> d;

	String c;

	String a;

	public aa(String url) {
		this.a = url;
		d = new ArrayList<Header>();
		h = new HashMap<String, String>();
		c = "application/x-www-form-urlencoded";
	}

	public final String a(String key) {
		return h == null ? null : h.get(key);
	}

	/**
	 * put param
	 */
	public final void a(String key, String value) {
		// Recreates the map when it is null so a parameter can still be stored.
		if (h == null) {
			h = new HashMap<String, String>();
		}
		h.put(key, value);
	}

	public final void a(Header header){
		d.add(header);
	}


	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// Requires the exact same class rather than using instanceof.
		if (getClass() != obj.getClass()) {
			return false;
		}

		aa req = (aa) obj;
		// Two objects are equal only when the contents of b, a and the "id" parameter match, with
		// null matching null.
		if (this.b == null) {
			if (req.b != null) {
				return false;
			}
		} else if (!Arrays.equals(this.b, req.b)) {
			return false;
		}
		if (!TextUtils.equals(a("id"), req.a("id"))) {
			return false;
		}

		if (this.a == null) {
			if (req.a != null) {
				return false;
			}
		} else if (!this.a.equals(req.a)) {
			return false;
		}

		return true;
	}

	@Override
	public final int hashCode() {
		// Leaves out b, which equals still allows because equal requests get the same hash. With
		// no id and a null URL the result is 31 * 1 + 0 = 31. With an id it starts from 31 plus
		// the id's hash.
		int prime = 31;
		int result = 1;
		if (h != null && h.containsKey("id")) {
			result = prime + this.h.get("id").hashCode();
		}
		result = prime * result + (this.a == null ? 0 : this.a.hashCode());
		return result;
	}

	/**
	 * 简单的url和httpheader
	 */
	@Override
	public final String toString() {
		// The body and the parameters are left out of this text.
		return String.format("Url : %s,HttpHeader: %s", a, d);
	}

}

/*
 * Stores a z listener, a mode, a name and a byte array, the last in field e inherited from ag.
 */
package com.alipay.android.a.a.a;

public final class ab extends ag {
	z d;

	private int g;

	private String h;

	String c;

	long a;

	long b;

	public ab(z listener, int mode, String name, byte[] data) {
		super();

		this.d = listener;
		this.g = mode;
		this.h = name;
		this.e = data;
	}

}

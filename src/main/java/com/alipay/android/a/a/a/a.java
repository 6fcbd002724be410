/*
 * Abstract base that keeps a reflected Method together with five accompanying values, which the
 * constructor stores unchanged for subclasses.
 */
package com.alipay.android.a.a.a;

import java.lang.reflect.Method;

public abstract class a implements b {

	protected Method a;

	protected int d;

	protected String c;

	protected byte[] b;

	protected String e;

	protected boolean f;

	public a(Method method, int type, String name, byte[] data,String extra,boolean flag) {
		this.a = method;
		this.d = type;
		this.c = name;
		this.b = data;
		this.e =extra;
		this.f = flag;
	}

}

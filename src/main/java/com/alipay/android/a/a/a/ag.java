package com.alipay.android.a.a.a;

/** Base of a response; e holds its body. */
public abstract class ag {

	protected byte[] e;
}

package com.alipay.android.a.a.a;

/** Base of an outgoing request. */
public abstract class af {
}

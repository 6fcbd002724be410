package com.alipay.android.a.a.a;

/** Listener handed to a response. */
public interface z {
}

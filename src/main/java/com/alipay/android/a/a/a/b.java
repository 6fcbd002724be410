package com.alipay.android.a.a.a;

/** Common type of the request descriptors. */
public interface b {
}

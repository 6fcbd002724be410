/* Stand-in for the MiPush SDK (a push service, not served by any registry): result codes. */
package com.xiaomi.mipush.sdk;

public class ErrorCode {

    public static final long SUCCESS = 0;
}

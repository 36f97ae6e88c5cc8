// Stand-in for com.appnext.core.AppnextAdRequest of the Appnext SDK (native ads API), which is not served here.
// The request carries nothing the stand-in uses.
package com.appnext.core;

public class AppnextAdRequest {
}

// Stand-in for com.facebook.ads.Ad of the Facebook Audience Network SDK 4.x, which is not served here
// (the served 5.x has another API). Only the type is used.
package com.facebook.ads;

public interface Ad {
}

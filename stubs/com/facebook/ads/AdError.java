// Stand-in for the Audience Network SDK (an ad service that is not served): only what the app calls.
package com.facebook.ads;

public class AdError {
}

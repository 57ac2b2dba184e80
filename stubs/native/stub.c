/* Stand-in for the native libraries the SDK loads (crypto_1_0_0, ssl_1_0_0, nativehumming, ccs):
 * the maker's builds cannot be had. Built empty into each of them so that System.loadLibrary
 * succeeds; the SIP stack itself is the Java stand-in in stubs/java/org/pjsip/pjsua2. */

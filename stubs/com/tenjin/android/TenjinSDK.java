// Stand-in for the Tenjin attribution SDK (an attribution service, not rebuilt). The traceback SDK only probes
// that the class is present, so it has no members.
package com.tenjin.android;

public class TenjinSDK {
}

// Stand-in for Adjust's attribution record (an attribution service, not rebuilt). The stand-in Adjust never
// returns one, so it holds no fields.
package com.adjust.sdk;

public class AdjustAttribution {
}

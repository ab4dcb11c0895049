// Stand-in for the ad SDK's AdRequest: the ad service can't be had here, so a request carries nothing.
package com.google.ads;

public class AdRequest {
}

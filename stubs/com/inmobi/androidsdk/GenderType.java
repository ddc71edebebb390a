// Stand-in for the InMobi SDK's gender attribute.
package com.inmobi.androidsdk;

public enum GenderType { G_None }

// Stand-in for the InMobi SDK's ethnicity attribute.
package com.inmobi.androidsdk;

public enum EthnicityType { Eth_None }

// Stand-in for the InMobi SDK's education attribute.
package com.inmobi.androidsdk;

public enum EducationType { Edu_None }

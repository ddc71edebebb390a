// Stand-in for the old AdMob SDK's ad type, passed to AdListener callbacks.
package com.google.ads;

public interface Ad {
}

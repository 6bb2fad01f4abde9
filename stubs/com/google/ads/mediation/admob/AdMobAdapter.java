// Stand-in for the AdMob mediation adapter class (play-services-ads is not served): the app names it
// only as the key of its network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter
{
}

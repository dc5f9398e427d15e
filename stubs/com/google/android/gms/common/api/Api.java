/*
 * Stand-in for Google Play services' Api (play-services-base): one API a GoogleApiClient is
 * built with, such as LocationServices.API.
 */
package com.google.android.gms.common.api;

public final class Api {
}

package com.facebook;

/** Stand-in for the Facebook SDK 3.x TokenCachingStrategy: the stand-in Session caches no token. */
public abstract class TokenCachingStrategy {
}

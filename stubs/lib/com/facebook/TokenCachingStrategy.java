// Stand-in for the Facebook SDK 3.x TokenCachingStrategy: the stand-in Session caches no token.
package com.facebook;

public abstract class TokenCachingStrategy {
}

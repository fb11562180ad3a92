package com.welvirex.lagurohani;

/**
 * The cache request a screen keeps while its AudioCacheService connection is pending. The screens
 * only drop it when that connection is lost; nothing is kept in it yet.
 */
public class CacheConnectionHolder {
}

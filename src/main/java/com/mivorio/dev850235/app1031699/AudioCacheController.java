package com.mivorio.dev850235.app1031699;

/**
 * Marker for the cache service handed out through ServiceBinder; nothing is called through it.
 */
interface AudioCacheController {
}

package com.mivorio.dev850235.app1031699;

/**
 * Status of a playlist manager's last step. The names are stored in the managers' preferences and
 * sent in their broadcasts, so they must not be renamed.
 */
enum PlaylistStatus {
    /**
     * Each step has a busy state followed by its done, error or cancelled state.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

/*
 * Four retry outcomes as plain constants with no fields or behavior.
 */
package app.retry;

public enum RetryAction {REFRESH_NOW, STORE_AND_RETRY, STOP_AND_WIPE, RETRY_BACKOFF}

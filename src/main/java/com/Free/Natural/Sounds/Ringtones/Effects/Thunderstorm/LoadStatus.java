package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

/**
 * What the playlist manager last did with a playlist, as kept in its preferences.
 */
public enum LoadStatus {
	/**
	 * Stored by name, so renaming or removing a constant makes readStatus throw on an old stored
	 * value.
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

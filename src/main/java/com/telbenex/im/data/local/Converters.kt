package com.telbenex.im.data.local

/**
 * Named by @TypeConverters on TelbenexDatabase. Every column is text or an integer, so no DAO
 * needs a converter (each getRequiredConverters() is empty) and the class holds none.
 */
class Converters

/*
 * Converts server time strings to milliseconds. parseIso8601 reads a UTC timestamp with
 * millisecond precision into epoch millis. parseLifeTime reads a [days.]HH:mm:ss[.fff] duration
 * into its length in millis and returns -1 when the text does not match.
 */
package com.pelvaro.authmanagerlite.data.xml

import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.regex.Pattern

class DateTimeParser {
    private val iso8601Formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private val utcZone: TimeZone = TimeZone.getTimeZone("UTC")
    /**
     * The dots are unescaped, so any single character may separate days from hours and seconds
     * from millis. Hours run 00–23, and the fraction must be exactly three digits.
     */
    private val lifetimePattern  = Pattern.compile("((\\d*).)?(2[0-3]|[01][0-9]):([0-5][0-9]):([0-5][0-9])(.([0-9][0-9][0-9]))?")

    init {
        iso8601Formatter.timeZone = utcZone
    }

    fun parseIso8601(input: String): Long {
        // The 'Z' is a literal, so the zone comes only from the UTC setting in init. Unparseable
        // input throws ParseException.
        return iso8601Formatter.parse(input).time
    }

    fun parseLifeTime(lifeTime: String): Long {
        val matcher = lifetimePattern.matcher(lifeTime)

        // matches needs the whole string to fit, so an empty or partial value returns the -1
        // sentinel.
        if (!matcher.matches()) {
            return invalidValue
        }

        var totalLifeTimeInMilliSec: Long = 0
        val dayIndex = 2
        val hourIndex = 3
        val minuteIndex = 4
        val secondIndex = 5
        val milliSecondIndex = 7

        //Parsing day
        val dayOfMonth = matcher.group(dayIndex)?.toInt() ?: 0
        // Example: "1.02:30:15.250" gives 86,400,000 + 7,200,000 + 1,800,000 + 15,000 + 250 =
        // 95,415,250 ms. The 24L literal keeps each product in Long.
        totalLifeTimeInMilliSec += dayOfMonth * 24L * 60 * 60 * 1000

        //Parsing hours
        val numberOfHours = matcher.group(hourIndex)?.toInt() ?: 0
        totalLifeTimeInMilliSec += numberOfHours * 60L * 60 * 1000

        //Parsing minutes
        val numberOfMin = matcher.group(minuteIndex)?.toInt() ?: 0
        totalLifeTimeInMilliSec += numberOfMin * 60L * 1000

        //Parsing seconds
        val numberOfSec: Int = matcher.group(secondIndex)?.toInt() ?: 0
        totalLifeTimeInMilliSec += numberOfSec * 1000L

        //Parsing milli seconds
        val fraction = matcher.group(milliSecondIndex)

        if(fraction != null) {
            val numberOfMilliSec = fraction.toInt()
            totalLifeTimeInMilliSec += numberOfMilliSec
        }

        return totalLifeTimeInMilliSec
    }

    companion object {
        /**
         * Exposes the sentinel so callers can compare against it without knowing that it is -1.
         */
        fun getInvalidValue(): Long = invalidValue
        private val invalidValue: Long = -1
    }
}

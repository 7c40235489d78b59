/*
 * Converts between millisecond durations and text: one function formats a length as a zero-padded
 * clock string, the other parses an ISO 8601 duration into milliseconds; they share no state.
 */
@file:JvmName("DurationUtils")

package app.util2

import java.util.regex.Pattern

/**
 * Splits the length into days, hours, minutes and seconds, rounds up when 480 ms or more remain,
 * then prints DD:HH:MM:SS with days, HH:MM:SS with hours, else MM:SS.
 */
fun formatDuration(lengthMs: Long): String {
	var minA: Long = lengthMs
	val days: Long = minA / (1000 * 60 * 60 * 24)
    minA -= days * (1000 * 60 * 60 * 24)
    var hrs: Long = minA / (1000 * 60 * 60)
    minA -= hrs * (1000 * 60 * 60)
    var min: Long = minA / (1000 * 60)
    minA -= min * (1000 * 60)
    var sec: Long = minA / (1000)
    minA -= sec * (1000)

    // Example: 3,599,600 ms gives 59 min 59 s with 600 ms left, which rounds to 60 s, and both
    // carries make it 01:00:00.
    if (minA >= 480) sec += 1
    if (sec == 60L) {
        sec = 0 // carry the rounded-up second into the minutes
        min++
    }
    if (min == 60L) {
        min = 0 // carry the rounded-up hour of minutes into the hours
        hrs++
    }

    val strB = StringBuilder()
    if (days > 0) {
        strB.append(String.format("%02d:", days))
    }
    if (days > 0 || hrs > 0) {
        strB.append(String.format("%02d:", hrs))
    }
    strB.append(String.format("%02d:", min))
    strB.append(String.format("%02d", sec))

    return strB.toString()
}

/*
 * Parses an ISO 8601 duration such as PT1H2M3S and returns it in milliseconds; returns 0 for other input.
 */
fun parseIsoDuration(duration: String): Long {
    try {
        if (!duration.startsWith("P", true) && !duration.startsWith("T", true)) return 0

        val m = Pattern.compile("[\\d\\.,]+").matcher(duration)

        var seconds = 0f
        var isTime = false
        while (m.find()) {
            val group = m.group()

            var time = group.toFloat()
            val content1 = duration.substring(m.start() - 1, m.start())
            // A number that ends the string has no designator after it, so this substring throws
            // and the catch returns 0; a comma inside a number fails toFloat the same way.
            val content2 = duration.substring(m.end(), m.end() + 1)

            // Once a T precedes a number, later M values count as minutes: PT1H2M3S gives 3600 +
            // 120 + 3 = 3723 s, so 3,723,000 ms.
            if (content1.equals("T", true)) isTime = true
            if (content2.equals("Y", true))
                time = time * 365f * 86400f
            else if (content2.equals("M", true))
            // watch out for month and minute ambiguity
                if (!isTime) {
                    time = time * 30f * 86400f
                } else {
                    time = time * 60f
                }
            else if (content2.equals("W", true))
                time = time * 7f * 86400f
            else if (content2.equals("D", true))
                time *= 24f * 60f * 60f
            else if (content2.equals("H", true))
                time *= 60f * 60f
            else if (!content2.equals("S", true)) continue

            seconds += time
        }

        return (seconds * 1000).toLong()
    } catch (ex: Exception) {
        return 0
    }
}

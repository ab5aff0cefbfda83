/*
 * Turns typed activation codes into one form, the prefix plus up to six digits, and checks them
 * against it; isComplete and digitsOnly both go through normalize first.
 */
package br.com.sybenor.agent

object ActivationCodeHelper {
    const val PREFIX = "CV-"
    const val DIGIT_COUNT = 6

    fun normalize(raw: String): String {
        val upper = raw.trim().uppercase().replace(" ", "")
        val withoutPrefix = when {
            upper.startsWith(PREFIX) -> upper.removePrefix(PREFIX)
            upper.startsWith("CV") -> upper.removePrefix("CV").trimStart('-')
            else -> upper
        }
        // Example: " cv 12a345678" becomes "CV12A345678", loses "CV", keeps digits "12345678",
        // takes "123456" and returns "CV-123456".
        val digits = withoutPrefix.filter { it.isDigit() }.take(DIGIT_COUNT)
        return PREFIX + digits
    }

    fun isComplete(raw: String): Boolean {
        val normalized = normalize(raw)
        return normalized.matches(Regex("^$PREFIX\\d{$DIGIT_COUNT}$"))
    }

    fun digitsOnly(raw: String): String = normalize(raw).removePrefix(PREFIX)
}

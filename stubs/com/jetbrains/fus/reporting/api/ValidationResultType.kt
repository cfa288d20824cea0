// Stand-in for the host platform: results of validating a usage-statistics value, written from this project's callers.
package com.jetbrains.fus.reporting.api

/** [description] is what gets reported in place of a value that was not accepted. */
enum class ValidationResultType(val description: String) {
    ACCEPTED("accepted"),
    THIRD_PARTY("third.party"),
    REJECTED("validation.rejected"),
}

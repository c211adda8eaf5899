/*
 * Declares a property annotation whose flags and optional field name describe the checks and side
 * effects tied to one command constant; every flag is off by default.
 */
package by.calrimex.titan.fiscalservice.providers

@Target(AnnotationTarget.PROPERTY)
annotation class CheckCommandOn (
    val checkOpenedShift: Boolean = false,
    val checkCashInField: String = "",
    val checkClosedShift: Boolean = false,
    val checkBlockedStatus: Boolean = false,
    val checkFreeSpace: Boolean = false,
    val lockSKO: Boolean = false,
    val check24hours: Boolean = false,
    val check7days: Boolean = false,
    val verifyCertifacte: Boolean = false,
    val notifyOnSuccess: Boolean = false,
)

/*
 * Checks, by reflection over the companion object of Commands, whether a command name maps to a
 * CMD_ property that carries a CheckCommandOn annotation, and returns that annotation.
 */
package by.calrimex.titan.fiscalservice.extensions

import by.calrimex.titan.fiscalservice.providers.CheckCommandOn
import by.calrimex.titan.fiscalservice.providers.Commands
import java.util.NoSuchElementException
import kotlin.jvm.annotationClass
import kotlin.reflect.full.companionObject
import kotlin.reflect.full.memberProperties

private fun findCommandAnnotation(cmd: String): Annotation? {
    @Suppress("SENSELESS_COMPARISON")
    if (Commands::class.companionObject == null) return null
    // The name is upper-cased and prefixed, so "print" looks up CMD_PRINT. first throws
    // NoSuchElementException when no property or annotation matches, and both callers turn that
    // into false or null.
    val member = Commands::class.companionObject!!.memberProperties.first { it.name == "CMD_" + cmd.uppercase() }
    return member.annotations.first { it.annotationClass == CheckCommandOn::class }
}

/** Есть ли у команды CMD_<имя> аннотация CheckCommandOn */
fun String.isCheckableCommand(): Boolean {
    return try {
        findCommandAnnotation(this) != null
    } catch (e: NoSuchElementException) {
        false
    }
}

fun String.getCommandMeta(): CheckCommandOn? {
    return try {
        findCommandAnnotation(this) as CheckCommandOn
    } catch (e: NoSuchElementException) {
        null
    }
}

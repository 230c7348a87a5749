package core

/** The result of a step that gives nothing back but must say that it has finished. */
object VoidResult

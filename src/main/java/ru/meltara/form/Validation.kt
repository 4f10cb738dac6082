package ru.meltara.form

/** Identifies a form field; [wireId] is its stable string key. */
interface FieldKey {
    val wireId: String
}

sealed class FieldError {
    /** The value is missing or does not have the required form. */
    data object Required : FieldError()
}

/** A rule for a field value; null means the value passes. */
fun interface Validator<in T> {
    fun validate(value: T?): FieldError?
}

/** Text must not be blank. */
object Required : Validator<String> {
    override fun validate(value: String?): FieldError? = if (value.isNullOrBlank()) FieldError.Required else null
}

/** A value of any type must be present. */
class RequiredNotNull : Validator<Any> {
    override fun validate(value: Any?): FieldError? = if (value == null) FieldError.Required else null
}

/** Text must have exactly [length] characters. */
class ExactLength(private val length: Int) : Validator<String> {
    override fun validate(value: String?): FieldError? = if (value?.length == length) null else FieldError.Required
}

/**
 * An error is shown once its field was touched or a submit was attempted; a null error never is.
 */
fun FieldError?.shouldShowFieldError(touched: Boolean, hasAttemptedSubmit: Boolean): Boolean =
    this != null && (touched || hasAttemptedSubmit)

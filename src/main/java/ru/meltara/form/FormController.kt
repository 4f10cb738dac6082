package ru.meltara.form

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Typed reference to a field of a [FormController]. */
class FieldHandle<T> internal constructor(val key: FieldKey)

data class FieldState<T>(val value: T, val error: FieldError?, val touched: Boolean)

data class FormSnapshot(val visibleKeys: Set<FieldKey>, val hasAttemptedSubmit: Boolean)

/** Asks the screen to focus [key]; a new [generation] repeats the request for the same field. */
data class FocusSignal(val key: FieldKey, val generation: Int)

data class SubmitResult(val isValid: Boolean, val focusSignal: FocusSignal?)

/** Read access to field values while the visibility policy runs. */
interface FormContext {
    fun <T> valueOf(handle: FieldHandle<T>): T
}

/**
 * Holds the values of a form's fields and validates them against their rules. Hidden fields (not
 * in the visibility policy's set) have no error and are skipped on submit.
 */
class FormController private constructor(
    private val fields: LinkedHashMap<FieldKey, Slot>,
    private val visibilityPolicy: ((FormContext) -> Set<FieldKey>)?,
) {
    internal class Slot(var value: Any?, val rules: List<Validator<Nothing>>, var touched: Boolean = false)

    class Builder internal constructor() {
        internal val fields = LinkedHashMap<FieldKey, Slot>()

        /** Fields visible now; all fields when unset. */
        var visibilityPolicy: ((FormContext) -> Set<FieldKey>)? = null

        fun <T> field(key: FieldKey, initial: T, rules: List<Validator<T & Any>>): FieldHandle<T> {
            fields[key] = Slot(initial, rules)
            return FieldHandle(key)
        }
    }

    private var hasAttemptedSubmit = false
    private var focusGeneration = 0
    private val context = object : FormContext {
        @Suppress("UNCHECKED_CAST")
        override fun <T> valueOf(handle: FieldHandle<T>): T = fields.getValue(handle.key).value as T
    }
    private val _snapshot = MutableStateFlow(FormSnapshot(fields.keys.toSet(), false))
    val snapshot: StateFlow<FormSnapshot> = _snapshot.asStateFlow()

    fun <T> onChange(handle: FieldHandle<T>, value: T) {
        fields.getValue(handle.key).value = value
        publish()
    }

    fun <T> onBlur(handle: FieldHandle<T>) {
        fields.getValue(handle.key).touched = true
        publish()
    }

    /** Marks the field touched and tells whether the user may move on from it. */
    fun <T> proceed(handle: FieldHandle<T>): Boolean {
        onBlur(handle)
        return errorOf(handle.key, visibleKeys()) == null
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> stateOf(handle: FieldHandle<T>): FieldState<T> {
        val slot = fields.getValue(handle.key)
        return FieldState(slot.value as T, errorOf(handle.key, visibleKeys()), slot.touched)
    }

    /** Marks a submit attempt; the first invalid visible field, in declaration order, gets focus. */
    fun validateForSubmit(): SubmitResult {
        hasAttemptedSubmit = true
        val visible = visibleKeys()
        val firstInvalid = fields.keys.firstOrNull { errorOf(it, visible) != null }
        publish()
        return SubmitResult(firstInvalid == null, firstInvalid?.let { FocusSignal(it, ++focusGeneration) })
    }

    private fun visibleKeys(): Set<FieldKey> = visibilityPolicy?.invoke(context) ?: fields.keys.toSet()

    @Suppress("UNCHECKED_CAST")
    private fun errorOf(key: FieldKey, visible: Set<FieldKey>): FieldError? {
        if (key !in visible) return null
        val slot = fields.getValue(key)
        return slot.rules.firstNotNullOfOrNull { (it as Validator<Any?>).validate(slot.value) }
    }

    private fun publish() {
        _snapshot.value = FormSnapshot(visibleKeys(), hasAttemptedSubmit)
    }

    companion object {
        fun build(block: Builder.() -> Unit): FormController {
            val builder = Builder().apply(block)
            return FormController(builder.fields, builder.visibilityPolicy)
        }
    }
}

/*
 * Exercises FormController through three fields set up in its build block: a required name, a year
 * that must be exactly four characters, and a nullable note that must be non-null. Tests drive it
 * with onChange, read per-field state with stateOf, and call validateForSubmit, which returns
 * validity and a focus signal naming the invalid field. The note's visibility comes from a policy
 * lambda that reads the mutable noteVisible flag, so a test can flip visibility between calls
 * without rebuilding the form.
 */
package ru.meltara.form

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FormControllerTest {
    private enum class Key : FieldKey {
        Name, Year, Note;

        override val wireId: String get() = name
    }

    private lateinit var name: FieldHandle<String>
    private lateinit var year: FieldHandle<String>
    private lateinit var note: FieldHandle<String?>
    private var noteVisible = false
    /**
     * The lateinit handles are assigned inside the build block, so they are declared above form
     * and read only after it is constructed.
     */
    private val form = FormController.build {
        name = field(Key.Name, "", listOf(Required))
        year = field(Key.Year, "", listOf(ExactLength(4)))
        note = field<String?>(Key.Note, null, listOf(RequiredNotNull()))
        visibilityPolicy = { if (noteVisible) Key.entries.toSet() else setOf(Key.Name, Key.Year) }
    }

    @Test
    fun requiredAndExactLengthRules() {
        // A whitespace-only name counts as missing, and a three-character year fails
        // ExactLength(4), yet both report FieldError.Required.
        form.onChange(name, "  ")
        form.onChange(year, "199")
        assertEquals(FieldError.Required, form.stateOf(name).error)
        assertEquals(FieldError.Required, form.stateOf(year).error)

        form.onChange(name, "Aigul")
        form.onChange(year, "1999")
        assertNull(form.stateOf(name).error)
        assertTrue(form.validateForSubmit().isValid)
    }

    @Test
    fun hiddenFieldsAreNotValidated() {
        form.onChange(name, "Aigul")
        form.onChange(year, "2020")
        assertTrue(form.validateForSubmit().isValid)
        // While hidden, the note is skipped by validation, so its error stays null even though its
        // value is null.
        assertNull(form.stateOf(note).error)

        noteVisible = true
        val result = form.validateForSubmit()
        assertFalse(result.isValid)
        assertEquals(Key.Note, result.focusSignal?.key)
    }

    @Test
    fun firstInvalidFieldGetsTheFocusSignalEachSubmit() {
        form.onChange(name, "Aigul")
        val first = form.validateForSubmit().focusSignal!!
        val second = form.validateForSubmit().focusSignal!!
        assertEquals(Key.Year, first.key)
        assertEquals(Key.Year, second.key)
        // Each submit yields a larger generation even when the key repeats, so two submits failing
        // on the same field still produce distinct signals.
        assertTrue(second.generation > first.generation)
        assertTrue(form.snapshot.value.hasAttemptedSubmit)
    }

    @Test
    fun errorsShowAfterTouchOrSubmitAttempt() {
        val error = form.stateOf(name).error
        assertFalse(error.shouldShowFieldError(form.stateOf(name).touched, form.snapshot.value.hasAttemptedSubmit))
        // proceed returns false for the still-empty name and leaves it touched, which is why the
        // next check shows the error without a submit attempt.
        assertFalse(form.proceed(name))
        assertTrue(error.shouldShowFieldError(form.stateOf(name).touched, false))
        // A null error is never shown, whatever the flags.
        assertFalse(null.shouldShowFieldError(touched = true, hasAttemptedSubmit = true))
    }
}

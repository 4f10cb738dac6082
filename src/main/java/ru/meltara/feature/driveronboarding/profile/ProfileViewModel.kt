/*
 * Drives the profile step of driver onboarding. A FormController holds the first name, last name
 * and photo reference; each user action updates the form, then publishForm and readUiState rebuild
 * ProfileUiState from it. A picked photo is uploaded and its returned reference replaces the form
 * value, with rollback on failure, and a saved asset photo is fetched for preview at start. Submit
 * validates, saves the trimmed profile and reports the outcome as one-shot ProfileEvent values on
 * a separate flow. While loading or photoUploading is set, photo selection, photo removal and
 * submit are refused.
 */
package ru.meltara.feature.driveronboarding.profile

import com.aspan.ui.UiRes
import com.aspan.ui.feedback_fill_required

import org.jetbrains.compose.resources.StringResource

import ru.meltara.form.FieldError
import ru.meltara.form.shouldShowFieldError
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.aspan.ui.components.feedback.ButtonUnavailable
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.feedback_photo_pick_failed
import com.aspan.ui.feedback_photo_upload_failed
import com.aspan.ui.feedback_request_in_progress
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.DriverProfile
import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.repository.WorkerMediaKind
import ru.meltara.domain.usecase.GetDriverProfileUseCase
import ru.meltara.domain.usecase.GetWorkerMediaUseCase
import ru.meltara.domain.usecase.SaveDriverProfileUseCase
import ru.meltara.domain.usecase.UploadWorkerMediaUseCase
import ru.meltara.form.FieldHandle
import ru.meltara.form.FocusSignal
import ru.meltara.form.FormController
import ru.meltara.form.Required

/**
 * Ошибка «заполните обязательное поле», если ошибку поля пора показывать, иначе null.
 */
internal fun FieldError?.toRequiredRes(
    touched: Boolean,
    hasAttemptedSubmit: Boolean,
): StringResource? =
    if (shouldShowFieldError(touched, hasAttemptedSubmit)) UiRes.string.feedback_fill_required else null

class ProfileViewModel(
    private val getProfile: GetDriverProfileUseCase,
    private val saveProfile: SaveDriverProfileUseCase,
    private val uploadMedia: UploadWorkerMediaUseCase,
    private val getMedia: GetWorkerMediaUseCase,
) : ViewModel() {

    /** Форма профиля: имя и фамилия обязательны, фото проверяется отдельным правилом. */
    private val form = FormController.build {
        // The build block assigns the lateinit handles declared below. readUiState reads them, so
        // the _uiState initializer has to stay after this property.
        firstNameField = field(ProfileField.FirstName, "", listOf(Required))
        lastNameField = field(ProfileField.LastName, "", listOf(Required))
        // Фото — ref (не пусто ⟺ заполнено), проверка только на наличие.
        photoField = field<String?>(ProfileField.Photo, null, listOf(ProfilePhotoRequired))
    }

    private lateinit var firstNameField: FieldHandle<String>
    private lateinit var lastNameField: FieldHandle<String>
    private lateinit var photoField: FieldHandle<String?>

    /** Локальный preview фото — байты и epoch-версия, растущая при каждой смене preview. */
    private var photoPreviewBytes: ByteArray? = null
    private var photoPreviewEpoch: Long = 0L

    /** Job загрузки фото — cancel при повторном выборе. */
    private var uploadJob: Job? = null
    private var blurPublishJob: Job? = null

    /**
     * The first state comes from the freshly built form, with loading, photoUploading and
     * focusSignal at their defaults.
     */
    private val _uiState = MutableStateFlow(readUiState())
    val state: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    /**
     * Emitting never suspends: up to 8 unconsumed events are buffered, and past that the oldest is
     * dropped. With no collector subscribed, an event is not kept for a later one.
     */
    private val _events = MutableSharedFlow<ProfileEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<ProfileEvent> = _events.asSharedFlow()

    init {
        // Префилл формы сохранённым профилем и подгрузка превью сохранённого фото.
        viewModelScope.launch {
            // A null profile leaves the empty defaults. Otherwise the form is filled and the state
            // published first, so the fields show before the stored photo preview is requested.
            getProfile()?.let { profile ->
                form.onChange(firstNameField, profile.firstName)
                form.onChange(lastNameField, profile.lastName)
                form.onChange(photoField, profile.photoUri)
                photoPreviewBytes = null
                publishForm()
                loadPersistedPhoto(profile.photoUri)
            }
        }
    }

    /** Ввод текста сбрасывает one-shot сигнал фокуса. */
    fun onFirstNameChange(value: String) {
        form.onChange(firstNameField, value)
        publishForm(clearFocusSignal = true)
    }

    fun onLastNameChange(value: String) {
        form.onChange(lastNameField, value)
        publishForm(clearFocusSignal = true)
    }

    /** Blur меняет touched; публикация состояния откладывается на два yield. */
    fun onFirstNameBlur() {
        form.onBlur(firstNameField)
        scheduleBlurPublish()
    }

    fun onLastNameBlur() {
        form.onBlur(lastNameField)
        scheduleBlurPublish()
    }

    private fun scheduleBlurPublish() {
        // Cancelling the previous job merges a burst of blur and proceed calls into one publish.
        // The two yields give other coroutines on the dispatcher a chance to run before the form
        // is read.
        blurPublishJob?.cancel()
        blurPublishJob = viewModelScope.launch {
            yield()
            yield()
            publishForm()
        }
    }

    /** Переход с поля имени; возвращает результат form.proceed. */
    fun proceedFirstName(): Boolean {
        // The result goes back to the caller at once, while the state that reflects it arrives
        // later through the deferred publish.
        val ok = form.proceed(firstNameField)
        scheduleBlurPublish()
        return ok
    }

    /** Переход с поля фамилии; возвращает результат form.proceed. */
    fun proceedLastName(): Boolean {
        val ok = form.proceed(lastNameField)
        scheduleBlurPublish()
        return ok
    }

    // ==================== Фото ====================

    /** Выбранное фото грузим как Profile-медиа, полученный ref кладём в форму. */
    fun onPhotoSelected(bytes: ByteArray, contentType: String) {
        // Refused while a save or any photo request is running, including the preview fetch
        // started in init.
        if (_uiState.value.loading || _uiState.value.photoUploading) return
        uploadJob?.cancel()
        // The current reference and preview are captured so a failed upload can put them back.
        val previousRef = form.stateOf(photoField).value
        val previousPreview = photoPreviewBytes
        // Пока идёт загрузка, повторный выбор, удаление и onContinue игнорируются (photoUploading).
        publishForm(photoUploading = true)
        uploadJob = viewModelScope.launch {
            uploadMedia(WorkerMediaKind.Profile, contentType, bytes)
                .onSuccess { mediaRef ->
                    form.onChange(photoField, mediaRef)
                    setPreview(bytes)
                    publishForm(photoUploading = false)
                }
                .onFailure {
                    // Restores the reference and bytes captured before the upload started.
                    form.onChange(photoField, previousRef)
                    photoPreviewBytes = previousPreview
                    publishForm(photoUploading = false)
                    // Ошибка загрузки — откат к прежнему фото и снекбар.
                    _events.emit(ProfileEvent.Notice(SnackbarType.Error, UiRes.string.feedback_photo_upload_failed))
                }
        }
    }

    /** Снятие фото: ref и preview сбрасываются. */
    fun onPhotoRemove() {
        if (_uiState.value.loading || _uiState.value.photoUploading) return
        // The reset goes through setPreview, which bumps the epoch, so the cleared preview is
        // published even though the bytes become null.
        form.onChange(photoField, null)
        setPreview(null)
        publishForm()
    }

    /** Отмена выбора фото — молчим (пользователь сам закрыл). */
    fun onPhotoPickCancelled() = Unit

    /** Ошибка выбора фото — Warning-нотис. */
    fun onPhotoPickFailed() {
        // emit is a suspending call, so it runs in a coroutine. The event buffer lets it return
        // without waiting for a collector.
        viewModelScope.launch {
            _events.emit(ProfileEvent.Notice(SnackbarType.Warning, UiRes.string.feedback_photo_pick_failed))
        }
    }

    // ==================== Submit ====================

    fun onContinue() {
        if (_uiState.value.loading || _uiState.value.photoUploading) return
        val res = form.validateForSubmit()
        // Публикуем до выхода по невалидной форме, чтобы сигнал фокуса попал в state.
        publishForm(focusSignal = res.focusSignal)
        if (!res.isValid) return

        // Names are trimmed only for saving. The form keeps the untrimmed text, so a value with
        // surrounding spaces is saved without them while the field still shows them.
        val first = form.stateOf(firstNameField).value.trim()
        val last = form.stateOf(lastNameField).value.trim()
        val photoUri = form.stateOf(photoField).value
        // loading is set before the launch so the guards in onContinue and the photo handlers
        // reject calls until the save finishes.
        publishForm(loading = true)
        viewModelScope.launch {
            saveProfile(DriverProfile(firstName = first, lastName = last, photoUri = photoUri))
                .onSuccess { saved ->
                    publishForm(loading = false)
                    // requiresResubmit from the saved profile is passed through unchanged for the
                    // collector.
                    _events.emit(ProfileEvent.Saved(requiresResubmit = saved.requiresResubmit))
                }
                .onFailure { cause ->
                    val failure = cause.asAppFailure()
                    // При конфликте версий перезаполняем форму актуальным профилем.
                    if (failure is AppFailure.ConcurrentUpdate) {
                        // The refill publishes while loading is still true, and the next
                        // publishForm clears it. If the refetch returns null, the form keeps the
                        // values that failed to save.
                        getProfile()?.let { profile ->
                            form.onChange(firstNameField, profile.firstName)
                            form.onChange(lastNameField, profile.lastName)
                            form.onChange(photoField, profile.photoUri)
                            photoPreviewBytes = null
                            publishForm()
                        }
                    }
                    publishForm(loading = false)
                    // Failed is emitted for every failure, a version conflict included, after any
                    // refill.
                    _events.emit(ProfileEvent.Failed(failure))
                }
        }
    }

    /** Тап по неактивной кнопке Continue (loading/disabled). */
    fun onUnavailable(reason: ButtonUnavailable) {
        viewModelScope.launch {
            // Disabled reruns onContinue, whose own guard does nothing while a save or photo
            // request is running.
            when (reason) {
                // Запрос в процессе — инфо-нотис.
                ButtonUnavailable.Loading -> _events.emit(
                    ProfileEvent.Notice(SnackbarType.Info, UiRes.string.feedback_request_in_progress),
                )
                // Кнопка неактивна — повторяем onContinue, чтобы показать ошибки полей и фокус.
                ButtonUnavailable.Disabled -> onContinue()
            }
        }
    }

    // ==================== Внутреннее ====================

    private fun setPreview(bytes: ByteArray?) {
        // Every preview change goes through here so the epoch grows with it. For example, epoch 3
        // becomes 4, and the new state differs from the old one even if both byte arrays hold the
        // same content.
        photoPreviewBytes = bytes
        photoPreviewEpoch += 1
    }

    /** Загружает preview для ref вида media://asset/ и применяет его, только если ref всё ещё в форме. */
    private suspend fun loadPersistedPhoto(mediaRef: String?) {
        val ref = mediaRef?.takeIf { it.startsWith("media://asset/") } ?: return
        // photoUploading is raised for the fetch, so photo changes and submit are refused until it
        // ends.
        publishForm(photoUploading = true)
        getMedia(ref).onSuccess { bytes ->
            if (form.stateOf(photoField).value == ref) {
                setPreview(bytes)
            }
        }
        // Reset on failure as well, because a failed fetch only skips the onSuccess block.
        publishForm(photoUploading = false)
    }

    /** null-дефолты = «оставить текущее»; [clearFocusSignal] закрывает жизненный цикл one-shot. */
    private fun publishForm(
        focusSignal: FocusSignal? = null,
        loading: Boolean? = null,
        photoUploading: Boolean? = null,
        clearFocusSignal: Boolean = false,
    ) {
        // Each call rebuilds the whole state from the form, and flags not passed keep their
        // current values. For example, publishForm(loading = true) leaves photoUploading as it is.
        val current = _uiState.value
        _uiState.value = readUiState(
            loading = loading ?: current.loading,
            photoUploading = photoUploading ?: current.photoUploading,
            focusSignal = when {
                // Clearing wins over a new signal, and a new signal wins over the current one.
                clearFocusSignal -> null
                focusSignal != null -> focusSignal
                else -> current.focusSignal
            },
        )
    }

    private fun readUiState(
        loading: Boolean = false,
        photoUploading: Boolean = false,
        focusSignal: FocusSignal? = null,
    ): ProfileUiState {
        // An error text appears only when shouldShowFieldError allows it for the field's touched
        // flag and the form's submit attempt. Whatever the error kind, the text shown is the
        // fill-required string.
        val snapshot = form.snapshot.value
        val first = form.stateOf(firstNameField)
        val last = form.stateOf(lastNameField)
        val photo = form.stateOf(photoField)
        val submitAttempted = snapshot.hasAttemptedSubmit
        return ProfileUiState(
            firstName = first.value,
            lastName = last.value,
            photoUri = photo.value,
            photoPreviewBytes = photoPreviewBytes,
            photoPreviewEpoch = photoPreviewEpoch,
            loading = loading,
            photoUploading = photoUploading,
            firstNameError = first.error.toRequiredRes(first.touched, submitAttempted),
            lastNameError = last.error.toRequiredRes(last.touched, submitAttempted),
            photoError = photo.error.toRequiredRes(photo.touched, submitAttempted),
            focusSignal = focusSignal,
        )
    }
}

/*
 * Shows the intro carousel and records that it was seen before handing control back.
 * OnboardingScreenAssembler joins the view model's finish to the coordinator's
 * onOnboardingFinished. The pure screen gets only an onFinish callback. The pager, the page dots
 * and the primary button all read the same pager state, so the label, the dots and the skip button
 * change together as the page changes.
 */
package ru.meltara.feature.auth.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.aspan.ui.UiRes
import com.aspan.ui.auth_onboarding_next
import com.aspan.ui.auth_onboarding_skip
import com.aspan.ui.auth_onboarding_start
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.button.TertiaryButton
import com.aspan.ui.components.text.Text
import com.aspan.ui.layout.Screen
import com.aspan.ui.theme.AspanTheme
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import ru.meltara.domain.usecase.MarkOnboardingSeenUseCase
import ru.meltara.feature.auth.AuthScreenInputModel

/** Remembers that the intro was seen, so the next start goes straight to the phone screen. */
internal class OnboardingViewModel(private val markSeen: MarkOnboardingSeenUseCase) : ViewModel() {
    /**
     * The coordinator's callback runs only after the mark call has settled, whatever its result.
     */
    fun finish(onDone: () -> Unit) {
        viewModelScope.launch {
            // runCatching stops a failed mark from blocking the driver; onDone runs in either
            // case.
            runCatching { markSeen() }
            onDone()
        }
    }
}

@Composable
fun OnboardingScreenAssembler(input: AuthScreenInputModel) {
    val viewModel = koinViewModel<OnboardingViewModel>()
    OnboardingScreen(input, onFinish = { viewModel.finish(input.coordinator::onOnboardingFinished) })
}

/** The intro carousel: swipe or "next" through the pages; "start" or "skip" leaves it. */
@Composable
internal fun OnboardingScreen(input: AuthScreenInputModel, onFinish: () -> Unit) {
    // The page count is read through a lambda, so the pager follows input.pages.size.
    val pager = rememberPagerState { input.pages.size }
    val scope = rememberCoroutineScope()
    // With three pages, the last page has index 2. On that page the primary button reads "start"
    // and the skip button is hidden.
    val last = pager.currentPage == input.pages.lastIndex
    Screen(
        bottomBar = {
            Column(verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm)) {
                PrimaryButton(
                    text = stringResource(if (last) UiRes.string.auth_onboarding_start else UiRes.string.auth_onboarding_next),
                    onClick = { if (last) onFinish() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Skip calls the same onFinish as start, so leaving early also marks the intro as
                // seen.
                if (!last) TertiaryButton(stringResource(UiRes.string.auth_onboarding_skip), onFinish, Modifier.fillMaxWidth())
            }
        },
    ) {
        Text(stringResource(input.appTitle), Modifier.fillMaxWidth(), style = AspanTheme.typography.title.copy(textAlign = TextAlign.Center))
        // weight(1f) lets the pager take whatever height the title, dots and spacer leave free.
        HorizontalPager(pager, Modifier.weight(1f).fillMaxWidth()) { index ->
            val page = input.pages[index]
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon has no content description because the page title text beside it
                // carries the meaning.
                Icon(page.icon, contentDescription = null, tint = AspanTheme.colors.brand, modifier = Modifier.size(96.dp))
                Text(stringResource(page.title), style = AspanTheme.typography.title.copy(textAlign = TextAlign.Center))
                Text(
                    stringResource(page.text),
                    style = AspanTheme.typography.body.copy(textAlign = TextAlign.Center),
                    color = AspanTheme.colors.secondaryText,
                )
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm, Alignment.CenterHorizontally)) {
            // Draws one 8 dp circle for each page and colors it with the brand color only when its
            // index equals the current page.
            input.pages.indices.forEach { i ->
                val color = if (i == pager.currentPage) AspanTheme.colors.brand else AspanTheme.colors.border
                Spacer(Modifier.size(8.dp).clip(CircleShape).background(color))
            }
        }
        Spacer(Modifier.height(AspanTheme.spacing.md))
    }
}
